/*
 * Shows a titled screen for common apps. The back button and the back key both close it through
 * closewin, so it always leaves with a slide to the right.
 */
package com.taltarel.kdsearch;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

public class MainHotSoft extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_hotsoft);

		TextView summary = (TextView) findViewById(R.id.act_summary);
		summary.setText("常用软件");
	}

	public void btnReScan(View view) {

	}

	public void btnBack(View view) {
		closewin();
	}

	private void closewin() {
		finish();
		// 各Activity的动画转换
		overridePendingTransition(R.anim.right_in, R.anim.right_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming the back key here means closewin's slide transition replaces the default
		// closing animation.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closewin();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
