/*
 * Shows a list of City objects as one-line rows, each with the city's name. setData keeps the
 * caller's list by reference and attaches the inner adapter, which reads that list on every count
 * and row call, so data must be set before the list is laid out. clearData empties the caller's
 * list in place and reattaches the adapter so the view redraws empty.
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

import com.taltarel.data.City;
import com.taltarel.kdsearch.R;

import java.util.ArrayList;

public class CityList extends ListView {
	private ListAdapter listAdapter;
	private ArrayList<City> mData;
	private Context mContext;
	private String titleStr;
	
	public CityList(Context context) {
		this(context, null);
	}

	public CityList(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * mContext is set before the adapter is built because the adapter's inflater field is
	 * initialized from it during construction.
	 */
	void init(Context context) {
		mContext = context;
		listAdapter = new ListAdapter();
	}

	public void setData(ArrayList<City> listData) {
		mData = listData;
		initList();
	}

	public void clearData() {
		if (mData != null) {
			mData.clear();
			initList();
		}
	}

	public City getItem(int position) {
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

		public City getItem(int position) {
			return mData.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Reset on every row so a position past the end of the list shows "-" rather than the
			// previous row's name.
			titleStr ="-";
			
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.city_child_item, null);

				holder.title = (TextView) convertView.findViewById(R.id.title);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			try {
				City city = getItem(position);
				titleStr = city.name;
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}

			holder.title.setText(titleStr);

			return convertView;
		}
	}

	public final class ViewHolder {
		public TextView title;
	}
}
