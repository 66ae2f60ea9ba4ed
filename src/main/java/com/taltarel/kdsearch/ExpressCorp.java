/*
 * Shows courier companies from the local database and refreshes them from the server. onCreate
 * fills the list from stored rows if any exist, then fetches the server list when a network is
 * available. onSuccess merges that list row by row and reloads the view from the database, so the
 * screen always shows what is stored. A tapped row is handed back to the caller as the activity
 * result before the screen closes.
 */
package com.taltarel.kdsearch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.taltarel.data.Corp;
import com.taltarel.data.DBManager;
import com.taltarel.http.AnyncHandler;
import com.taltarel.http.AsyncClient;
import com.taltarel.utils.NetHelper;
import com.taltarel.widget.CorpList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Courier company picker. The list is kept in track_express: the stored list shows at once, and
 * the server's list adds new companies and updates those whose version went up. A tap returns
 * expcode and expname.
 */
public class ExpressCorp extends Activity {

	private CorpList corpList;
	private DBManager mDBManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.express_corp);
		((TextView) findViewById(R.id.act_summary)).setText("选择快递公司");

		corpList = (CorpList) findViewById(R.id.corp_list);
		corpList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The company code and display name go back under expcode and expname, with
				// RESULT_OK.
				Corp row = corpList.getItem(position);
				Intent intent = new Intent();
				intent.putExtra("expcode", row.code);
				intent.putExtra("expname", row.textname);
				setResult(RESULT_OK, intent);
				closewin();
			}
		});

		mDBManager = new DBManager(this);
		// With an empty table nothing is shown until a server reply has been merged.
		if (mDBManager.countCorp() > 0) {
			showStored();
		}
		// Without a network only the stored rows stay on screen, with a toast.
		if (NetHelper.getNetworkState(this) == NetHelper.NETWORN_NONE) {
			Toast.makeText(this, "请检查网络...", Toast.LENGTH_SHORT).show();
		} else {
			AsyncClient.get(BaseApplication.mDomain + "/express-android-corp.php", mHandlerListener);
		}
	}

	private void showStored() {
		try {
			corpList.clearData();
			// A read error is only printed, leaving the list cleared.
			corpList.setData(mDBManager.queryCorp());
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	AnyncHandler.HandlerListener mHandlerListener = new AnyncHandler.HandlerListener() {

		@Override
		public void onStart() {
		}

		@Override
		public void onFinish() {
		}

		@Override
		public void onSuccess(String content) {
			try {
				JSONObject json = (JSONObject) new JSONTokener(content).nextValue();
				// Any message other than "ok" is ignored silently, keeping the stored list as it
				// is.
				if (!"ok".equals(json.getString("message"))) {
					return;
				}
				JSONArray results = json.getJSONArray("results");
				for (int i = 0; i < results.length(); i++) {
					JSONObject row = results.getJSONObject(i);
					Corp corp = new Corp();
					corp.expid = row.getInt("id");
					corp.charfix = row.getString("charfix");
					corp.code = row.getString("code");
					corp.spellname = row.getString("spellname");
					corp.textname = row.getString("textname");
					corp.servtel = row.getString("servtel");
					corp.version = row.getInt("version");
					// A non-null _id marks a known company. An unknown id is inserted, and a known
					// one is replaced only when the server's version is higher: stored 3 against
					// server 4 updates, while 3 against 3 is skipped.
					Corp stored = mDBManager.findCorp(corp.expid);
					if (stored._id == null) {
						mDBManager.addCorp(corp);
					} else if (corp.version > stored.version) {
						corp._id = stored._id;
						mDBManager.updateCorp(corp);
					}
				}
				// Reloads from the database rather than from the reply, so the list shows the
				// merged set, including stored companies the server no longer sends.
				showStored();
			} catch (Throwable e) {
				// A malformed reply, a missing field or a database error stops the merge midway.
				// Rows written before the error stay stored.
				onFailure(e, "数据获取失败");
			}
		}

		@Override
		public void onFailure(Throwable error, String content) {
			Toast.makeText(ExpressCorp.this, content, Toast.LENGTH_SHORT).show();
		}
	};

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
