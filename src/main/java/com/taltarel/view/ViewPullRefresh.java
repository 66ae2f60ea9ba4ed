/*
 * A vertical container that adds a hidden header above, and a hidden footer below, the single
 * AdapterView declared inside it, turning vertical drags at the list's ends into refresh requests.
 * track, fed by both intercept and touch events, picks a drag direction once the finger passes the
 * touch slop. pull then reveals the header or footer with a negative margin as the finger moves.
 * On lift, release either hides the view or starts a refresh and calls the listener. The caller
 * ends a refresh with the matching complete method, which also allows pulling again.
 */
package com.taltarel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltarel.kdsearch.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 下拉刷新、上拉加载的列表容器：XML 里只放一个列表，头尾由这里加入，平时隐藏。
 */
public class ViewPullRefresh extends LinearLayout {

	public interface RefreshListener {
		void onHeaderRefresh();

		void onFooterRefresh();
	}

	private static final int NONE = 0;
	private static final int HEADER = 1;
	private static final int FOOTER = 2;

	private View mHeader;
	private View mFooter;
	private AdapterView<?> mList;
	private RefreshListener mListener;
	/**
	 * Distance in pixels a finger must travel before a drag counts, taken from the system.
	 */
	private int mSlop;
	/**
	 * 60dp in pixels, e.g. 90 at density 1.5. It serves as the release threshold when a header or
	 * footer has no measurable height.
	 */
	private int mMinPull;
	private float mDownX;
	private float mDownY;
	//当前拉动的是头还是尾
	private int mMode = NONE;
	//正在刷新时不再响应拉动
	private boolean mRefreshing;

	public ViewPullRefresh(Context context) {
		this(context, null);
	}

	public ViewPullRefresh(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mMinPull = (int) (60 * getResources().getDisplayMetrics().density);
		// The header is added in the constructor so it comes first. The footer waits for
		// onFinishInflate so it lands after the XML children.
		mHeader = part(R.layout.list_header);
		addView(mHeader, 0);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		for (int i = 0; i < getChildCount(); i++) {
			// If several AdapterViews are present, the last one is the list used.
			if (getChildAt(i) instanceof AdapterView) {
				mList = (AdapterView<?>) getChildAt(i);
				// The list takes the space left, so a shown header or footer squeezes it.
				LayoutParams lp = (LayoutParams) mList.getLayoutParams();
				// This cast relies on the list being a direct child of this LinearLayout, so its
				// params are LinearLayout ones.
				lp.height = 0;
				lp.weight = 1;
			}
		}
		mFooter = part(R.layout.list_footer);
		addView(mFooter);
	}

	//头尾：占满宽度，平时隐藏
	private View part(int layout) {
		// Inflated without a parent, so the root's layout params are dropped and replaced below.
		View v = LayoutInflater.from(getContext()).inflate(layout, null);
		v.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		v.setVisibility(GONE);
		return v;
	}

	public void setOnRefreshListener(RefreshListener listener) {
		mListener = listener;
	}

	public void onHeaderRefreshComplete() {
		complete(mHeader, R.id.refresh_list_header_last_update,
				R.string.app_list_header_refresh_last_update);
	}

	public void onFooterRefreshComplete() {
		complete(mFooter, R.id.refresh_list_footer_last_update,
				R.string.app_list_footer_refresh_last_update);
	}

	private void complete(View v, int id, int label) {
		// Clearing the flag allows new pulls again. The last-update line then shows its label
		// followed by the current date and minute.
		mRefreshing = false;
		hide(v);
		((TextView) v.findViewById(id)).setText(getResources().getString(label)
				+ new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		// Returning true once a pull is detected takes the rest of the gesture away from the list,
		// which then receives ACTION_CANCEL.
		return track(e);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		track(e);
		// Always true, so after interception the moves and the final up keep arriving here.
		return true;
	}

	/**
	 * 跟踪手势：在列表顶端下拉或底端上拉时接管触摸，返回是否接管。
	 */
	private boolean track(MotionEvent e) {
		// Measured from the down point on every event; on ACTION_DOWN itself the value is stale
		// and unused.
		float dy = e.getRawY() - mDownY;
		// The mode before this event, needed on lift after mMode has been cleared.
		int mode = mMode;
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = e.getRawX();
			mDownY = e.getRawY();
			mMode = NONE;
			return false;
		case MotionEvent.ACTION_MOVE:
			// The direction is fixed once per gesture: mostly vertical and beyond the slop,
			// downward at the top for the header or upward at the bottom for the footer. For
			// example, with slop 16, a move of 20px down and 5px sideways at the top picks HEADER.
			if (mMode == NONE && !mRefreshing && Math.abs(dy) > mSlop
					&& Math.abs(dy) > Math.abs(e.getRawX() - mDownX)) {
				if (dy > 0 && atTop())
					mMode = HEADER;
				else if (dy < 0 && atBottom())
					mMode = FOOTER;
			}
			if (mMode != NONE)
				pull(Math.abs(dy));
			return mMode != NONE;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mMode = NONE;
			if (mode != NONE)
				release(mode == HEADER ? mHeader : mFooter, Math.abs(dy));
			return mode != NONE;
		}
		// Other actions, such as a second pointer, keep the current answer.
		return mMode != NONE;
	}

	private boolean atTop() {
		if (mList == null)
			return false;
		View first = mList.getChildAt(0);
		// An empty list, or one with no laid-out children, counts as being at the top and likewise
		// at the bottom, so both pulls work on it.
		return mList.getCount() == 0 || first == null
				|| (mList.getFirstVisiblePosition() == 0 && first.getTop() >= mList
						.getPaddingTop());
	}

	private boolean atBottom() {
		if (mList == null)
			return false;
		View last = mList.getChildAt(mList.getChildCount() - 1);
		return mList.getCount() == 0 || last == null
				|| (mList.getLastVisiblePosition() == mList.getCount() - 1 && last
						.getBottom() <= mList.getHeight());
	}

	//拉过头尾的高度（为 0 时取 60dp）即松开刷新
	private int threshold(View v) {
		int h = v.getHeight();
		if (h == 0) {
			// A hidden view has height 0, so it is measured unconstrained to find its natural
			// height.
			v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			h = v.getMeasuredHeight();
		}
		return h > 0 ? h : mMinPull;
	}

	private void pull(float d) {
		boolean header = mMode == HEADER;
		View v = header ? mHeader : mFooter;
		int h = threshold(v);
		boolean past = d >= h;
		//随手指露出：负边距把未拉出的部分藏在边外
		LayoutParams lp = (LayoutParams) v.getLayoutParams();
		// A 120px header with a 50px drag gives margin -70, leaving 50px visible. From 120px on
		// the margin stays 0, so the view never stretches further.
		int margin = Math.min(0, (int) d - h);
		if (header)
			lp.topMargin = margin;
		else
			lp.bottomMargin = margin;
		v.setLayoutParams(lp);
		v.setVisibility(VISIBLE);
		// Past the threshold the text switches to the release hint and the arrow turns 180
		// degrees.
		show(v, header ? (past ? R.string.app_list_header_refresh_up
				: R.string.app_list_header_refresh_down)
				: (past ? R.string.app_list_footer_refresh_down
						: R.string.app_list_footer_refresh_up), past ? 180 : 0);
	}

	private void release(View v, float d) {
		// Only the final distance counts, so a pull that went past the threshold and came back
		// short is simply hidden.
		if (d < threshold(v)) {
			hide(v);
			return;
		}
		// Set before calling the listener, so pulls stay blocked until the matching complete call.
		mRefreshing = true;
		LayoutParams lp = (LayoutParams) v.getLayoutParams();
		// Both margins reset so the view shows at full height while the refresh runs.
		lp.topMargin = 0;
		lp.bottomMargin = 0;
		v.setLayoutParams(lp);
		v.setVisibility(VISIBLE);
		if (v == mHeader) {
			show(v, R.string.app_list_header_refreshing, -1);
			if (mListener != null)
				mListener.onHeaderRefresh();
		} else {
			show(v, R.string.app_list_footer_refreshing, -1);
			if (mListener != null)
				mListener.onFooterRefresh();
		}
	}

	private void hide(View v) {
		v.setVisibility(GONE);
		// Text and arrow are reset so the next pull starts from the pull hint.
		show(v, v == mHeader ? R.string.app_list_header_refresh_down
				: R.string.app_list_footer_refresh_up, 0);
	}

	//设置提示文字与箭头方向，rotation 为 -1 时隐藏箭头（刷新中）
	private void show(View v, int text, int rotation) {
		boolean header = v == mHeader;
		((TextView) v.findViewById(header ? R.id.refresh_list_header_text
				: R.id.refresh_list_footer_text)).setText(text);
		ImageView image = (ImageView) v.findViewById(header ? R.id.refresh_list_header_image
				: R.id.refresh_list_footer_image);
		image.setVisibility(rotation < 0 ? INVISIBLE : VISIBLE);
		// max turns -1 into 0, so the hidden arrow is upright when it is next shown.
		image.setRotation(Math.max(0, rotation));
	}
}
