/*
 * Lists Networks entries as rows of three texts: the title, the summary and the bddis value shown
 * in the bdjw view. The first setData call keeps the list by reference and attaches the adapter.
 * Later calls append to that list and notify the adapter, and clearData empties the list in place
 * and reattaches the adapter so the view redraws empty.
 */
package com.taltarel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taltarel.data.Networks;
import com.taltarel.kdsearch.R;

import java.util.ArrayList;

public class NetworksList extends ListView {
	private ListAdapter listAdapter;
	private ArrayList<Networks> mData;
	private Context mContext;
	private String _title;
	private String _summary;
	private String _bdjw;

	public NetworksList(Context context) {
		this(context, null);
	}

	public NetworksList(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * The context is stored before the adapter is built because the adapter's inflater field reads
	 * it during construction.
	 */
	void init(Context context) {
		mContext = context;
		listAdapter = new ListAdapter();
	}

	public void setData(ArrayList<Networks> listData) {
		if (mData == null) {
			mData = listData;
			initList();
		} else {
			// The append goes into the list passed on the first call, since that object was kept
			// rather than copied.
			mData.addAll(listData);   
			listAdapter.notifyDataSetChanged();
		}
	}

	public void clearData() {
		if (mData != null) {
			mData.clear();
			initList();
		}
	}

	public Networks getItem(int position) {
		return listAdapter.getItem(position);
	}

	public void initList() {
		setAdapter(listAdapter);
	}

	/*
	 * Adapter
	 */
	public class ListAdapter extends BaseAdapter {
		private LayoutInflater mInflater = LayoutInflater.from(mContext);

		public int getCount() {
			return mData.size();
		}

		public Networks getItem(int position) {
			return mData.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Converted views are reused; the holder stored as the view's tag saves three findViewById
		 * lookups on each recycled row.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.networks_child_item,
						null);

				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.summary = (TextView) convertView
						.findViewById(R.id.summary);
				holder.bdjw = (TextView) convertView.findViewById(R.id.bdjw);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			try {
				Networks outlet = getItem(position);
				_title = outlet.title;
				_summary = outlet.summary;
				_bdjw = outlet.bddis;
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}

			holder.title.setText(_title);
			holder.summary.setText(_summary);
			holder.bdjw.setText(_bdjw);
			return convertView;
		}
	}

	public final class ViewHolder {
		public TextView title;
		public TextView summary;
		public TextView bdjw;
	}
}
