/*
 * Lets the user build a parcel lookup, made of a carrier code, a carrier name and a tracking
 * number, and opens ExpressExec with those three values as extras. The carrier comes back from
 * ExpressCorp under request code 2, and a scanned code comes back from MainCapture under request
 * code 1. Saved trackers are read from DBManager into listData and shown in a pull-to-refresh
 * list. The list is reloaded on every resume and after each pull. Tapping a row opens one reused
 * popup whose buttons either query that tracker again or delete it. On creation the screen also
 * sets up the push notification layout and starts the push service.
 */
package com.taltarel.kdsearch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pushservice.CustomPushNotificationBuilder;
import com.baidu.android.pushservice.PushManager;
import com.taltarel.data.DBManager;
import com.taltarel.data.Tracker;
import com.taltarel.utils.NetHelper;
import com.taltarel.utils.PushHelper;
import com.taltarel.utils.StringHelper;
import com.taltarel.view.ViewPullRefresh;
import com.taltarel.widget.TrackerList;

import java.util.ArrayList;

@SuppressLint("ShowToast")
public class ExpressIndex extends Activity implements ViewPullRefresh.RefreshListener {

	/**
	 * Bundle keys for the three text fields, written in onSaveInstanceState and read back in
	 * onRestoreInstanceState.
	 */
	private static final String TEXT_ENTRY_EXPCODE = "TEXT_ENTRY_EXPCODE";
	private static final String TEXT_ENTRY_EXPNAME = "TEXT_ENTRY_EXPNAME";
	private static final String TEXT_ENTRY_POSTID = "TEXT_ENTRY_POSTID";
	private ViewPullRefresh listBox;
	/**
	 * Bound in onCreate; the result and restore callbacks write through them.
	 */
	private TextView expcode;
	private TextView expname;
	private EditText postid;
	private Button gobtn;
	private TrackerList historyList;
	/**
	 * getData replaces this list wholesale. The delete handler removes rows by the position that
	 * was tapped, so its order must match what historyList shows.
	 */
	private ArrayList<Tracker> listData = new ArrayList<Tracker>();
	private DBManager mDBManager;

	/**
	 * Built on the first row tap and reused after that. The four dialog views below are bound at
	 * the same moment and are null until then.
	 */
	private PopupWindow mPopupWindow;
	private Button positiveButton;
	private Button negativeButton;
	private Button dlgclose;
	private TextView _message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.express_index);

		TextView summary = (TextView) findViewById(R.id.act_summary);
		summary.setText("快递跟踪");

		expcode = (TextView) findViewById(R.id.expcode);
		expname = (TextView) findViewById(R.id.expname);
		postid = (EditText) findViewById(R.id.postid);
		gobtn = (Button) findViewById(R.id.gobtn);
		gobtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The network check runs before any field check, so no other message appears while
				// offline.
				if (NetHelper.getNetworkState(ExpressIndex.this) == NetHelper.NETWORN_NONE) {
					Toast.makeText(ExpressIndex.this, "请检查网络...",
							Toast.LENGTH_SHORT).show();
					return;
				} else {
					String _expcode = expcode.getText().toString();
					String _expname = expname.getText().toString();
					String _postid = postid.getText().toString();

					// Both carrier fields must be non-empty before the tracking number is checked,
					// so an empty form asks for the carrier first.
					if (_expcode.equals("") || _expname.equals("")) {
						Toast.makeText(ExpressIndex.this, "请选择快递公司",
								Toast.LENGTH_SHORT).show();
					} else if (_postid.equals("")) {
						Toast.makeText(ExpressIndex.this, "请输入快递单号",
								Toast.LENGTH_SHORT).show();
					} else {
						Intent intent = new Intent(ExpressIndex.this,
								ExpressExec.class);
						intent.putExtra("String_expcode", _expcode);
						intent.putExtra("String_expname", _expname);
						intent.putExtra("String_postid", _postid);
						startActivity(intent);
						// The transition is applied through the parent activity, since this screen
						// runs inside MainHome's tab host.
						ExpressIndex.this.getParent()
								.overridePendingTransition(R.anim.left_in,
										R.anim.left_out);
					}
				}
			}
		});

		listBox = (ViewPullRefresh) findViewById(R.id.history_list_box);
		listBox.setOnRefreshListener(this);

		historyList = (TrackerList) findViewById(R.id.history_list);
		mDBManager = new DBManager(this);

		historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					Tracker row = historyList.getItem(position);

					showWin(view, row, position);
				} catch (Throwable e) {
					mPopupWindow.dismiss();
				}
			}
		});

		// 推送
		CustomPushNotificationBuilder cBuilder = new CustomPushNotificationBuilder(
				this.getApplicationContext(), R.layout.notification_push,
				R.id.notification_icon, R.id.notification_title,
				R.id.notification_text);
		// The notification is removed when tapped, and it alerts with the default vibration and
		// sound.
		cBuilder.setNotificationFlags(Notification.FLAG_AUTO_CANCEL); // 设置通知栏的标记
		cBuilder.setNotificationDefaults(Notification.DEFAULT_VIBRATE
				| Notification.DEFAULT_SOUND); // 铃声和振动提醒
		cBuilder.setStatusbarIcon(this.getApplicationContext()
				.getApplicationInfo().icon); // 设置顶部状态栏小图标
		cBuilder.setLayoutDrawable(R.drawable.push_notification_icon); // 通知栏样式设置为下面的ID
		// Registers this layout with the push manager under builder id 1.
		PushManager.setNotificationBuilder(this.getApplicationContext(), 1, cBuilder);

		startPush();
	}

	private void startPush() {
		// 未绑定时启动推送：已登录用 access token，否则用 api key
		if (!PushHelper.hasBind(this)) {
			if (PushHelper.hasLogin(this)) {
				PushManager.startWork(getApplicationContext(),
						1,
						PushHelper.getAccessToken(this));
			} else {
				PushManager.startWork(getApplicationContext(),
						0,
						"YOUR_BAIDU_PUSH_API_KEY");
			}
		}
	}

	private void showWin(View view, Tracker row, int position)
			throws Throwable {
		// After this call mPopupWindow and its buttons are never null: an existing popup is only
		// dismissed, and a missing one is built.
		getPopupWindowInstance();
		mPopupWindow.setAnimationStyle(R.style.dialog_show_style);

		// Row values are copied into finals because the click listeners below use them after this
		// method returns.
		final Integer _id = row._id;
		final String _expcode = row.expcode;
		final String _expname = row.expname;
		final String _postid = row.trackno;
		String _tracking = row.tracking;
		String _remark = row.remark;
		String msg = "";

		// The remark is shown in parentheses only when it is neither null nor empty. For example,
		// name "N", number "123" and remark "home" give "N 123(home)", followed by the status
		// line.
		if (!"".equals(_remark) && _remark != null) {
			msg = _expname + " " + _postid + "(" + _remark + ")" + "\n状态:"
					+ _tracking;
		} else {
			msg = _expname + " " + _postid + "\n状态:" + _tracking;
		}
		_message.setText(msg);

		dlgclose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
			}
		});

		// 查询
		positiveButton.setText("查询");
		// The listeners are replaced on every tap, so the reused buttons always act on the row
		// that was tapped last.
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				mPopupWindow.dismiss();
				Intent intent = new Intent(ExpressIndex.this,
						ExpressExec.class);
				intent.putExtra("String_expcode", _expcode);
				intent.putExtra("String_expname", _expname);
				intent.putExtra("String_postid", _postid);
				startActivity(intent);
				ExpressIndex.this.getParent().overridePendingTransition(
						R.anim.left_in, R.anim.left_out);
			}
		});

		// 删除
		negativeButton.setText("删除");
		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();

				// If the database delete throws, the method returns before touching listData, so
				// the list still matches the database.
				try {
					mDBManager.deleteTracker(_id);
				} catch (Throwable e) {
					return;
				}

				// Removes the tapped index from the in-memory list and pushes the list back to the
				// view, without reading the database again.
				listData.remove(position);
				historyList.setData(listData);// 重新触发加载
			}
		});

		mPopupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);

	}

	private void getPopupWindowInstance() {
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
		} else {
			initPopuptWindow();
		}
	}

	private void initPopuptWindow() {
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupWindow = inflater.inflate(R.layout.dialog, null);
		dlgclose = (Button) popupWindow.findViewById(R.id.dlg_close);
		positiveButton = (Button) popupWindow
				.findViewById(R.id.positiveButton);
		negativeButton = (Button) popupWindow
				.findViewById(R.id.negativeButton);
		_message = (TextView) popupWindow.findViewById(R.id.message);

		// The popup is full-screen and focusable. The background drawable together with
		// outside-touchable lets a touch outside the content dismiss it.
		mPopupWindow = new PopupWindow(popupWindow,
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT, true);

		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setFocusable(true);
	}

	public void btnTest(View view) {
		expcode.setText("SF");
		expname.setText("顺丰快递");
		postid.setText("102601403068");
	}

	public void btnUser(View view) {
		Intent intent = new Intent(this, MainUser.class);
		startActivity(intent);
		this.getParent().overridePendingTransition(R.anim.left_in,
				R.anim.left_out);
	}

	public void btnRecommend(View view) {
		Intent intent = new Intent(this, MainHotSoft.class);
		startActivity(intent);
		this.getParent().overridePendingTransition(R.anim.left_in,
				R.anim.left_out);
	}

	public void btnComp(View view) {
		Intent intent = new Intent(this, ExpressCorp.class);
		// Request code 2 is read in onActivityResult to fill the carrier code and name.
		startActivityForResult(intent, 2);
		this.getParent().overridePendingTransition(R.anim.left_in,
				R.anim.left_out);
	}

	public void startCapture(View view) {
		Intent intent = new Intent(this, MainCapture.class);
		// Request code 1 is read in onActivityResult to fill the fields from the scanned text.
		startActivityForResult(intent, 1);
		this.getParent().overridePendingTransition(R.anim.left_in,
				R.anim.left_out);
	}

	/**
	 * Stores the current fields as a new tracker only when findTracker returns a row with a null
	 * _id for this carrier and number. That keeps out duplicates of the same carrier and number. A
	 * new row starts with the "not yet queried" status, an empty remark, ischeck 0 and status 1.
	 * Any failure is printed and swallowed.
	 */
	private void scan_save() {
		try {
			String _expcode = expcode.getText().toString();
			String _expname = expname.getText().toString();
			String _postid = postid.getText().toString();

			Tracker row = mDBManager.findTracker(_expcode, _postid);

			if (row._id == null) {
				// 添加
				Tracker _row = new Tracker();
				_row.expcode=_expcode;
				_row.expname=_expname;
				_row.trackno=_postid;
				_row.tracking="未查询";
				_row.trackinfo="";
				_row.ischeck=0;
				_row.status=1;
				_row.dateline=StringHelper.dateToStr(null);
				_row.remark="";

				mDBManager.addTracker(_row);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					String postcode = extras.getString("postid");

					// A scan with no underscore fills only the tracking number. Exactly four parts
					// led by "action" fill all three fields and save the tracker. For example,
					// "action_C_N_123" sets code "C", name "N" and number "123". Any other shape
					// puts the whole text in the number field.
					String[] parts = postcode.split("_");// 拆分
					if (parts.length == 1) {
						postid.setText(postcode);
					} else if (parts.length == 4 && "action".equals(parts[0])) {
						// action_[快递公司代码]_[快递公司名称]_[单号]

						expcode.setText(parts[1]);

						expname.setText(parts[2]);
						postid.setText(parts[3]);
						scan_save();

					} else {
						postid.setText(postcode);
					}
				}
				// A non-OK result from either known request does nothing. The error toast is shown
				// only for request codes other than 1 and 2.
				return;
			}
		}

		else if (requestCode == 2) {
			if (resultCode == Activity.RESULT_OK) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					expcode.setText(extras.getString("expcode"));
					expname.setText(extras.getString("expname"));
				}
				return;
			}
		} else {
			Toast.makeText(this, "异常!", Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	public void onFooterRefresh() {
		// The reload runs on the UI thread one second after the pull, and only then is the footer
		// indicator released.
		listBox.postDelayed(new Runnable() {

			@Override
			public void run() {
				getData();
				historyList.setData(listData);
				listBox.onFooterRefreshComplete();
			}

		}, 1000);
	}

	@Override
	public void onHeaderRefresh() {
		listBox.postDelayed(new Runnable() {

			@Override
			public void run() {
				// Same reload as the footer pull, ending the header indicator instead.
				getData();
				historyList.setData(listData);

				listBox.onHeaderRefreshComplete();
			}

		}, 1000);

	}

	private void getData() {
		try {
			// If the query throws, listData keeps its previous contents.
			listData = mDBManager.queryTracker();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString(TEXT_ENTRY_EXPCODE, expcode.getText().toString());
		outState.putString(TEXT_ENTRY_EXPNAME, expname.getText().toString());
		outState.putString(TEXT_ENTRY_POSTID, postid.getText().toString());
		// The field texts are put into the bundle before the superclass call.
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Each field is restored only if its key is present, so a missing key leaves the text set
		// during onCreate.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(TEXT_ENTRY_EXPCODE)) {
				expcode.setText(savedInstanceState
						.getString(TEXT_ENTRY_EXPCODE));
			}
			if (savedInstanceState.containsKey(TEXT_ENTRY_EXPNAME)) {
				expname.setText(savedInstanceState
						.getString(TEXT_ENTRY_EXPNAME));
			}

			if (savedInstanceState.containsKey(TEXT_ENTRY_POSTID)) {
				postid.setText(savedInstanceState.getString(TEXT_ENTRY_POSTID));
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 继承了Activity的onKeyDown方法
		super.onKeyDown(keyCode, event);
		return false;
	}

	@Override
	public void onResume() {
		// Reloading on each resume shows trackers added while another screen was in front, such as
		// those saved after a scan.
		getData();
		historyList.setData(listData);// 刷新历史记录

		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The database helper is closed here, so no reload may run after this point.
		mDBManager.close();
		super.onDestroy();
	}
}
