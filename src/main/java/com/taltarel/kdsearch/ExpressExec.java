/*
 * Looks up one parcel's trace on the server and records it. onCreate reads the company code, name
 * and number from the intent extras and starts query. The listener shows a spinner while the
 * request runs and joins the returned entries into the displayed text. save then inserts or
 * updates the parcel's history row with the newest entry, the full trace, the ischeck flag and the
 * current time. The refresh button runs query again.
 */
package com.taltarel.kdsearch;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.taltarel.data.DBManager;
import com.taltarel.data.Tracker;
import com.taltarel.http.AnyncHandler;
import com.taltarel.http.AsyncClient;
import com.taltarel.utils.NetHelper;
import com.taltarel.utils.StringHelper;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Tracking result: queries the server with the company code and number (extras String_expcode,
 * String_expname, String_postid), shows the trace and keeps the parcel in the history.
 */
public class ExpressExec extends Activity {

	private TextView showresult;
	private ProgressBar refresh_progress;
	private ImageView refresh_ic;
	private DBManager mDBManager;
	private String mExpcode, mExpname, mPostid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.express_exec);
		((TextView) findViewById(R.id.act_summary)).setText("查询结果");

		Bundle extras = getIntent().getExtras();
		mExpcode = extras.getString("String_expcode");
		mExpname = extras.getString("String_expname");
		mPostid = extras.getString("String_postid");

		((TextView) findViewById(R.id.expressname)).setText(mExpname);
		((TextView) findViewById(R.id.postid)).setText(mPostid);
		showresult = (TextView) findViewById(R.id.showresult);
		refresh_progress = (ProgressBar) findViewById(R.id.btn_refresh_progress);
		refresh_ic = (ImageView) findViewById(R.id.btn_refresh_ic);

		mDBManager = new DBManager(this);
		query();
	}

	private void query() {
		if (NetHelper.getNetworkState(this) == NetHelper.NETWORN_NONE) {
			Toast.makeText(this, "请检查网络...", Toast.LENGTH_SHORT).show();
			return;
		}
		// Code and number are URL-encoded, so spaces or symbols in a number stay inside their own
		// parameter.
		String url = BaseApplication.mDomain + "/express-android-query.php?com="
				+ URLEncoder.encode(mExpcode) + "&nu=" + URLEncoder.encode(mPostid);
		AsyncClient.get(url, mHandlerListener);
	}

	AnyncHandler.HandlerListener mHandlerListener = new AnyncHandler.HandlerListener() {

		@Override
		public void onStart() {
			showresult.setText("正在查询...");
			// The refresh icon gives way to a spinner until onFinish swaps them back, after
			// success and failure alike.
			refresh_ic.setVisibility(View.GONE);
			refresh_progress.setVisibility(View.VISIBLE);
		}

		@Override
		public void onFinish() {
			refresh_progress.setVisibility(View.GONE);
			refresh_ic.setVisibility(View.VISIBLE);
		}

		@Override
		public void onSuccess(String content) {
			try {
				JSONObject json = (JSONObject) new JSONTokener(content).nextValue();
				String message = json.getString("message");
				JSONArray data = json.optJSONArray("data");
				// A message other than "ok", or a missing or empty data array, shows the server's
				// message text and saves nothing.
				if (!"ok".equals(message) || data == null || data.length() == 0) {
					showresult.setText(message);
					return;
				}
				// The server lists the trace newest first, so its first line is the latest state.
				StringBuilder trace = new StringBuilder();
				// Each entry becomes its time, a newline, its text and a blank line. trim drops
				// the final blank line, so two entries give "t1\nc1\n\nt2\nc2".
				for (int i = 0; i < data.length(); i++) {
					JSONObject row = data.getJSONObject(i);
					trace.append(row.getString("time")).append('\n')
							.append(row.getString("context")).append("\n\n");
				}
				// Kept as tracking, the one-line state stored beside the full trace.
				String tracking = data.getJSONObject(0).getString("context");
				showresult.setText(trace.toString().trim());
				// ischeck is 1 only when the reply's field is the string "1"; a missing field
				// saves 0.
				save(tracking, trace.toString().trim(), "1".equals(json.optString("ischeck")) ? 1 : 0);
			} catch (Throwable e) {
				// Parse and save errors both land here. If save throws, this message replaces the
				// trace already shown.
				onFailure(e, "数据获取失败");
			}
		}

		@Override
		public void onFailure(Throwable error, String content) {
			showresult.setText(content);
		}
	};

	/** Adds the parcel to track_history, or updates its row when it is there already. */
	private void save(String tracking, String trackinfo, int ischeck) throws Throwable {
		// The row is matched on company code and number together; a null _id marks a parcel not
		// yet stored.
		Tracker row = mDBManager.findTracker(mExpcode, mPostid);
		String now = StringHelper.dateToStr(null);
		if (row._id == null) {
			mDBManager.addTracker(new Tracker(mExpcode, mExpname, mPostid, tracking, trackinfo,
					ischeck, 1, now, ""));
		} else {
			// An update changes only the state, trace, ischeck and time. The company name and the
			// other stored fields keep their values.
			row.tracking = tracking;
			row.trackinfo = trackinfo;
			row.ischeck = ischeck;
			row.dateline = now;
			mDBManager.updateTracker(row);
		}
	}

	public void btnReScan(View view) {
		query();
	}

	public void btnBack(View view) {
		closewin();
	}

	private void closewin() {
		finish();
		overridePendingTransition(R.anim.right_in, R.anim.right_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closewin();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		mDBManager.close();
		super.onDestroy();
	}
}
