/*
 * Shows the user-centre screen, where the user turns push notifications on or off and signs in.
 * The login result is expected to arrive through onNewIntent with an access token, which is stored
 * via PushHelper and then used to fetch the user's name over HTTP. The push toggle starts or stops
 * the push service, and the confirmed bind state arrives later as a broadcast that
 * PushStateReceiver turns into a refresh of the button and labels. The receiver is registered only
 * while the activity is resumed, so changes made while paused are picked up by the checkBtnState
 * call in onResume.
 */
package com.taltarel.kdsearch;

import android.app.Activity;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.baidu.android.pushservice.CustomPushNotificationBuilder;
import com.baidu.android.pushservice.PushManager;
import com.baidu.android.pushservice.PushSettings;
import com.taltarel.http.AnyncHandler;
import com.taltarel.http.AsyncClient;
import com.taltarel.utils.NetHelper;
import com.taltarel.utils.PushHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class MainUser extends Activity {

	private final static boolean isDebug = false;
	private ToggleButton btnClouds;
	private TextView logintip, loginSummary;
	/**
	 * Set only after a login result arrives in onNewIntent; btnLogin uses it to decide whether
	 * cookies from that session are cleared before the login screen opens again.
	 */
	private boolean isLogin = false;
	private PushStateReceiver mPushStateReceiver = new PushStateReceiver();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_user);
		((TextView)findViewById(R.id.act_summary)).setText("用户中心");
		
		btnClouds = (ToggleButton) findViewById(R.id.btnClouds);
		logintip = (TextView) findViewById(R.id.login_tip);
		loginSummary = (TextView) findViewById(R.id.loginSummary);
		
		// Registers a custom notification layout under builder id 1, so push notifications use it
		// with auto-cancel, sound and vibration.
		CustomPushNotificationBuilder cBuilder = new CustomPushNotificationBuilder(
					getApplicationContext(), R.layout.notification_push,
					R.id.notification_icon, R.id.notification_title,
					R.id.notification_text);
		cBuilder.setNotificationFlags(Notification.FLAG_AUTO_CANCEL);
		cBuilder.setNotificationDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
		cBuilder.setStatusbarIcon(getApplicationContext().getApplicationInfo().icon);
		cBuilder.setLayoutDrawable(R.drawable.push_notification_icon);	
		PushManager.setNotificationBuilder(getApplicationContext(),1, cBuilder);
	}
	
	public void btnLogin(View view){			
		if(isLogin){
			// CookieSyncManager.getInstance throws unless createInstance has run, so this call
			// must come before the sync below.
			CookieSyncManager.createInstance(getApplicationContext());
		    CookieManager.getInstance().removeAllCookie();
		    CookieSyncManager.getInstance().sync();
		    isLogin = false;
		}
		
		Intent intent = new Intent(this, MainLogin.class);		
		startActivity(intent);
	}
	
	public void btnPush(View view) {
		
		// A ToggleButton flips itself on click, so with no network the button is reset from stored
		// state to undo that flip.
		if (NetHelper.getNetworkState(this) == NetHelper.NETWORN_NONE) {
			Toast.makeText(this, "请检查网络", Toast.LENGTH_SHORT).show();
			checkBtnState();
			return;
		}
		
		if (!PushHelper.hasBind(this)) {
			if(PushHelper.hasLogin(this)){
				// The second argument tells the push service which credential follows: 1 with the
				// stored access token when logged in, 0 with an API key otherwise.
				PushManager.startWork(getApplicationContext(),
						1, PushHelper.getAccessToken(this));
			}else{			
				PushManager.startWork(getApplicationContext(),
						0, "YOUR_BAIDU_PUSH_API_KEY");
			}
			PushSettings.enableDebugMode(getApplicationContext(), isDebug);
			// The button is checked at once; the confirmed state comes back later as an onBind
			// broadcast handled in PushStateReceiver.
			btnClouds.setChecked(true);
			
		} else {
			PushManager.stopWork(getApplicationContext());			
			btnClouds.setChecked(false);

			// Unbinding clears the stored flag directly, so the next press takes the bind branch.
			PushHelper.setBind(this, false);

		}
	}
	
	/**
	 * Rebuilds the toggle and login labels from what PushHelper has stored rather than from this
	 * activity's fields, so it stays correct after a pause.
	 */
	private void checkBtnState() {        
		if (PushHelper.hasBind(this)) {
			btnClouds.setChecked(true);

		} else {
			btnClouds.setChecked(false);
		}
		if(PushHelper.hasLogin(this)){
			logintip.setText("已登录");
			loginSummary.setText(PushHelper.getLoginUser(this));
		}
		
	}
		
	@Override
	protected void onNewIntent(Intent intent) {			
		String action = intent.getAction();
		
		// Any intent without this action is treated as a failed login.
		if ("com.taltarel.kdsearch.action.LOGIN".equals(action)) {
			String accessToken = intent.getStringExtra("access_token");			
			PushHelper.setLogin(this, true);
			PushHelper.setAccessToken(this, accessToken);
			isLogin = true;
			// The old name is cleared until the response to getUser fills it in.
			loginSummary.setText("");
            Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show();
            getUser(accessToken);
		
		}else{
			Toast.makeText(this, "登录失败", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Handles the user-info response: reads the uname field, stores it so checkBtnState can show
	 * it later, and shows it now; malformed JSON is only logged and a failed request leaves the
	 * label empty.
	 */
	AnyncHandler.HandlerListener mHandlerListener = new AnyncHandler.HandlerListener(){
		 @Override
		 public void onStart(){
		 }
		  @Override
		 public void onFinish(){
		 }
		  @Override
		 public void onSuccess(String result) {
			// 获取数据
			try {
				JSONObject jsonData = new JSONObject(result);
				String uname = jsonData.getString("uname");
				PushHelper.setLoginUser(MainUser.this, uname);
				loginSummary.setText(uname);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		 }
		 
		 @Override
		 public void onFailure(Throwable error, String content) {  
		 }
	};
	
	private void getUser(String accessToken) {
		// The token is appended to the query as is, and the request is sent as a POST with no body
		// parameters.
		String getUrl = "https://openapi.baidu.com/rest/2.0/passport/users/getLoggedInUser" + "?access_token=" + accessToken;
		
		AsyncClient.post(getUrl, null, mHandlerListener);

	}
	
	public void btnBack(View view){
		closewin();
	}
	
	private void closewin(){
		this.finish();
		// Called after finish so this exit animation replaces the default one.
		this.overridePendingTransition(R.anim.right_in, R.anim.right_out);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {       
			closewin();  		
            return true;
       } else {
           return super.onKeyDown(keyCode, event);
       }
	}
	
	class PushStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Each broadcast carries a type and a payload; onMessage shows the payload, while
			// onBind and onUnbind refresh the controls from stored state.
			String msgtype = intent.getStringExtra("msgtype").trim();
			String msgdata = intent.getStringExtra("msgdata").trim();
			if ("onMessage".equals(msgtype)) {
				Toast.makeText(MainUser.this,  msgdata, Toast.LENGTH_SHORT).show();
			} else if ("onBind".equals(msgtype)) {
				checkBtnState();
				Toast.makeText(getApplicationContext(), "推送打开",
						Toast.LENGTH_SHORT).show();
			} else if ("onUnbind".equals(msgtype)) {
				checkBtnState();
				Toast.makeText(getApplicationContext(), "推送关闭",
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	@Override
	public void onResume() {

		checkBtnState();
		// Registered here and removed in onPause, so the two calls must stay balanced;
		// unregistering a receiver that was never registered throws.
		registerReceiver(mPushStateReceiver, new IntentFilter(PushReceiver.ACTION_STATE));
		
		super.onResume();
	}
	
	@Override
	public void onPause() {
		unregisterReceiver(mPushStateReceiver);

		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
