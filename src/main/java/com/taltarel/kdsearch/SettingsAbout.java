/*
 * Shows the about screen with a fixed title and the version name from BaseApplication; the back
 * button and the hardware Back key both close it through closewin with a slide animation.
 */
package com.taltarel.kdsearch;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

/**
 * 设置-关于
 */
public class SettingsAbout extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_about);
		
		TextView act_summary = ((TextView)findViewById(R.id.act_summary));
		act_summary.setText("关于应用");
	
		TextView settings_about_version = (TextView) findViewById(R.id.settings_about_version);
		settings_about_version.setText(BaseApplication.mVersionName);
		
		
	}
	
	public void btnReScan(View v){

	}

	public void btnBack(View v) {
		closewin();
	}

	/**
	 * 结束窗口
	 */
	private void closewin() {
		this.finish();
		// Called right after finish so that this exit uses the right-side slide animations instead
		// of the default transition.
		overridePendingTransition(R.anim.right_in, R.anim.right_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rs = false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: {
				// Returning true consumes Back, so the system's default handling does not finish
				// the activity a second time without the custom animation.
				rs = true;
				closewin();
			}
			break;
		default:
			rs = super.onKeyDown(keyCode, event);
		}
		return rs;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
