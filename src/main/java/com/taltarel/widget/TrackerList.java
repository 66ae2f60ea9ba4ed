/*
 * Lists Tracker records, each row showing a title, the tracking text and an icon whose drawable
 * state marks checked records. setData replaces the held list on every call and reattaches the
 * adapter, so pages do not add up here. The adapter reads the current list on each count and row
 * call, so data must be set before the view is laid out.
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

import com.taltarel.data.Tracker;
import com.taltarel.kdsearch.R;

import java.util.ArrayList;

public class TrackerList extends ListView {
	  /**
	   * Extra drawable state added to the icon for checked rows; STATE_NO adds none, so the
	   * drawable falls back to its default states.
	   */
	  private static final int[] STATE_CHECKED   = { R.attr.state_ischecked };
	    private static final int[] STATE_NO       = {};
	private ListAdapter listAdapter;
	private ArrayList<Tracker> mData;
	private Context mContext;
	private String title;
	private String summary;
	private Integer ischeck;

	public TrackerList(Context context) {
		this(context, null);
	}

	public TrackerList(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	void init(Context context) {
		mContext = context;
		listAdapter = new ListAdapter();
	}

	public void setData(ArrayList<Tracker> listData) {
		mData = listData;
		initList();
	}

	public void clearData() {
		if (mData != null) {
			mData.clear();
			initList();
		}
	}

	public Tracker getItem(int position) {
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

		public Tracker getItem(int position) {
			return mData.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Cleared on every row so a position past the end of the list shows empty texts rather
			// than another row's values.
			title = "";
			summary = "";
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = mInflater
						.inflate(R.layout.history_child_item, null);

				holder._title = (TextView) convertView.findViewById(R.id.title);
				holder._summary = (TextView) convertView
						.findViewById(R.id.summary);
				holder._ischeck = (ImageView) convertView
						.findViewById(R.id.isCheck);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			try {
				Tracker tracker = getItem(position);
				// The two parts are joined with no separator, e.g. expname "AB" and trackno "123"
				// give "AB123".
				title = tracker.expname + tracker.trackno;
				summary = tracker.tracking;
				ischeck = tracker.ischeck;
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}
			holder._title.setText(title);
			holder._summary.setText(summary);
			holder._ischeck.setImageResource(R.drawable.icon_ok);
			// Only a value of 1 selects the checked state. Passing true merges the extra state
			// with the view's own states rather than replacing them.
			if (1 == ischeck) {
				holder._ischeck.setImageState(STATE_CHECKED, true);
			} else {
				holder._ischeck.setImageState(STATE_NO, true);
			}
			return convertView;
		}
	}

	public final class ViewHolder {
		public TextView _title;
		public TextView _summary;
		public ImageView _ischeck;
	}
}
