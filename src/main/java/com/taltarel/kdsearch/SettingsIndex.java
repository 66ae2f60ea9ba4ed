/*
 * Shows the settings screen for this app. Its buttons open other screens, start an update check,
 * and turn push messages on or off through PushManager. onCreate registers a custom notification
 * layout with the push service under builder id 1. The push toggle's checked state is re-read from
 * PushHelper's stored bind flag whenever the screen resumes or the network is missing. Screen
 * transitions are set on the parent activity, because this activity is shown inside another one.
 */
package com.taltarel.kdsearch;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.baidu.android.pushservice.CustomPushNotificationBuilder;
import com.baidu.android.pushservice.PushManager;
import com.baidu.android.pushservice.PushSettings;
import com.taltarel.utils.NetHelper;
import com.taltarel.utils.PushHelper;
import com.taltarel.utils.UpgradeHelper;

public class SettingsIndex extends Activity {
	
	//UI Variable
	private ToggleButton btnClouds;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.settings_index);
        
        TextView act_summary = (TextView)findViewById(R.id.act_summary);
		act_summary.setText("更多管理");
		
		TextView settings_about_version = (TextView)findViewById(R.id.settings_about_version);
		settings_about_version.setText("当前版本: "+BaseApplication.mVersionName);
		
		//初始化
		btnClouds = (ToggleButton)findViewById(R.id.btnClouds);
		
        // The builder maps the notification_push layout's icon, title and text views so the push
        // service can fill them in.
        CustomPushNotificationBuilder cBuilder = new CustomPushNotificationBuilder(
        		getApplicationContext(),R.layout.notification_push, 
        		R.id.notification_icon, R.id.notification_title, R.id.notification_text);
        
        //通知栏样式定义
        // 指定定制的 Notification Layout
        // 指定定制的 Statusbar icon
        // 指定 Notification 的声音
        cBuilder.setNotificationFlags(Notification.FLAG_AUTO_CANCEL);
        // The notification plays the default sound and vibrates, and the auto-cancel flag set just
        // above removes it once it is tapped.
        cBuilder.setNotificationDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        cBuilder.setStatusbarIcon(
                this.getApplicationContext().getApplicationInfo().icon);
        cBuilder.setLayoutDrawable(R.drawable.push_notification_icon);
        
        //推送高级设置，通知栏样式设置为下面的ID
 		PushManager.setNotificationBuilder(getApplicationContext(), 1, cBuilder);
	}
	
	//快递推荐
	public void btnRecommend(View v){
		Intent intent = new Intent(SettingsIndex.this, MainHotSoft.class);
		startActivity(intent);
		// The transition is set through getParent(), so this method expects the activity to be
		// hosted inside a parent activity.
		this.getParent().overridePendingTransition(R.anim.left_in, R.anim.left_out);
	}
	
	//快递更新
	public void btnUpdate(View v){
		
		// With no network at all, no update check is started and only a toast is shown.
		if(NetHelper.getNetworkState(this) == NetHelper.NETWORN_NONE){
			Toast.makeText(this,"请检查网络...",Toast.LENGTH_SHORT).show();
		}else{
			
			// The update check needs the latest-version URL held by BaseApplication, so a null
			// value stops it here.
			if(BaseApplication.mServerLatestUrl == null){
				Toast.makeText(this,"参数错误...",Toast.LENGTH_SHORT).show();
			}else{
				//update check
				UpgradeHelper uhelper = new UpgradeHelper(this);
				// The update check is handed to UpgradeHelper with true as its argument.
				uhelper.checkUpdate(true);
			}
		}
	}
	
	//意见反馈
	public void btnFeedBack(View v){
		Intent intent = new Intent(SettingsIndex.this, SettingsSuggest.class);
		startActivity(intent);
		this.getParent().overridePendingTransition(R.anim.left_in, R.anim.left_out);
	}
	
	//关于
	public void btnAbout(View v){
		Intent intent = new Intent(SettingsIndex.this, SettingsAbout.class);
		startActivity(intent);
		this.getParent().overridePendingTransition(R.anim.left_in, R.anim.left_out);
	}
	
	//绑定与解绑
	public void btnPush(View v){
		// Without a network, the toggle is reset to the stored bind flag so that it does not show
		// a change that never took place.
		if(NetHelper.getNetworkState(this) == NetHelper.NETWORN_NONE){
			Toast.makeText(this,"请检查网络",Toast.LENGTH_SHORT).show();
			checkBtnState();
		}else if(!PushHelper.hasBind(this)){
			//bind 绑定
			if(PushHelper.hasLogin(this)){
				//百度绑定后推送（access token 方式）
				PushManager.startWork(getApplicationContext(),1,
						PushHelper.getAccessToken(this));
			}else{
				//匿名绑定后推送（api key 方式）
				PushManager.startWork(getApplicationContext(),0,
						"YOUR_BAIDU_PUSH_API_KEY");
			}
			// 关闭推送的调试模式
            PushSettings.enableDebugMode(getApplicationContext(), false);
            // The toggle is checked as soon as startWork is called, and the bind flag is not
            // written here; only the unbind branch below clears it.
            btnClouds.setChecked(true);
		}else{
			//unbind 解绑定
			PushManager.stopWork(getApplicationContext());
			btnClouds.setChecked(false);
			// The bind flag is cleared after stopWork, so the next tap takes the bind branch
			// again.
			PushHelper.setBind(this, false);
		}
	}
	
	//检查按钮状态
	private void checkBtnState(){
		if(PushHelper.hasBind(this)){
			btnClouds.setChecked(true);
        }else{
        	btnClouds.setChecked(false);
        }
	}
	
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
    {
		super.onKeyDown(keyCode, event);
    	// Returns false whatever super reported, so the key event is reported as not handled by
    	// this activity.
    	return false;
    }
	
	@Override
    public void onResume() {
		// Re-reads the bind flag on each resume so the toggle matches the push state after another
		// screen or branch has changed it.
		checkBtnState();
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
