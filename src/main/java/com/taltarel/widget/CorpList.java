/*
 * Lists Corp entries, each row with a remote logo image, the entry's display name and a line with
 * its service phone number. The first setData call adopts the caller's list and attaches the
 * adapter. Later calls append to that same list and notify the adapter, so pages add up until
 * clearData empties the list and reattaches the adapter. getItem forwards to the adapter, which
 * indexes the current list by position.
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

import com.taltarel.data.Corp;
import com.taltarel.image.SmartImageView;
import com.taltarel.kdsearch.BaseApplication;
import com.taltarel.kdsearch.R;

import java.util.ArrayList;

public class CorpList extends ListView {
	private ListAdapter listAdapter;
	private ArrayList<Corp> mData;
	private Context mContext;
	private String titleStr;
	private String summaryStr;
	private String logouri;

	public CorpList(Context context) {
		this(context, null);
	}

	public CorpList(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	void init(Context context) {
		mContext = context;
		listAdapter = new ListAdapter();
	}

	public void setData(ArrayList<Corp> listData) {
		// The first list is kept by reference, not copied, so later appends and clearData also
		// change the caller's list.
		if (mData == null) {
			mData = listData;
			initList();
		} else {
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

	public Corp getItem(int position) {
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

		public long getItemId(int position) {
			return position;
		}

		public Corp getItem(int position) {
			return mData.get(position);
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			// Defaults so a row whose position is out of range shows "-" for both texts.
			titleStr = "-";
			summaryStr = "-";

			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();

				// Rows reuse recycled views; the holder stored as the view's tag caches the three
				// child lookups, so findViewById runs only once per inflated row.
				convertView = mInflater.inflate(R.layout.corp_child_item, null);

				holder.logo = (SmartImageView) convertView
						.findViewById(R.id.signal);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.summary = (TextView) convertView
						.findViewById(R.id.summary);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			try {
				Corp corp = getItem(position);
				// The logo URL is derived from the spelling name, e.g. spellname "abc" gives
				// mDomain + "/assets/kuaidi/abc.gif".
				logouri = BaseApplication.mDomain + "/assets/kuaidi/"
						+ corp.spellname + ".gif";

				titleStr = corp.textname;
				summaryStr = "电话:" + corp.servtel;
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}
			holder.logo.setImageUrl(logouri, R.drawable.warn,
					R.drawable.progress_style);
			holder.title.setText(titleStr);
			holder.summary.setText(summaryStr);

			return convertView;
		}
	}

	public final class ViewHolder {
		public SmartImageView logo;
		public TextView title;
		public TextView summary;
	}
}
