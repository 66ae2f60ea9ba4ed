/*
 * Lists rows built from maps, each row showing a fixed signal icon with the map's "title" and
 * "summary" strings. The first setData call adopts the caller's list and attaches the adapter.
 * Later calls append to that list and notify the adapter, so rows add up until clearData empties
 * the list and reattaches the adapter.
 */
package com.taltarel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltarel.kdsearch.R;

import java.util.ArrayList;
import java.util.HashMap;

public class HotSoftList extends ListView {
	private ListAdapter listAdapter;
	private ArrayList<HashMap<String, Object>> mData;
	private Context mContext;
	
	public HotSoftList(Context context) {
		this(context, null);
	}

	public HotSoftList(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	void init(Context context) {
		mContext = context;
		listAdapter = new ListAdapter();  
	}

	/**
	 * The adapter is attached only after mData is assigned, because the adapter's getCount reads
	 * mData directly and would fail while it is still null.
	 */
	public void setData(ArrayList<HashMap<String, Object>> listData) {
		if(mData==null){
		mData = listData;
		initList();
		}else{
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

	public HashMap<String, Object> getItem(int position) {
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

		public HashMap<String, Object> getItem(int position) {
			return mData.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.wifi_child_item, null);

				holder.logo = (ImageView) convertView.findViewById(R.id.signal);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.summary = (TextView) convertView.findViewById(R.id.summary);

				convertView.setTag(holder);
			} else{
				holder = (ViewHolder) convertView.getTag();
			}
  
			// Every row gets the same icon; only the two texts vary. Both values are cast to
			// String, so a map holding another type under either key throws ClassCastException
			// when its row is drawn.
			holder.logo.setImageResource(R.drawable.wifi_signal);
			holder.title.setText( (String) mData.get(position).get("title"));
			holder.summary.setText((String) mData.get(position).get("summary"));
				
			return convertView;
		}
	}
   
	public final class ViewHolder {
		public ImageView logo;  
		public TextView title;
		public TextView summary;
	}
}
