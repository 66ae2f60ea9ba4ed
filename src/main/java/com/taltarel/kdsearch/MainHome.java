/*
 * Hosts four tabs, each starting its own activity: tracking (ExpressIndex), outlets, network and
 * more. A radio group under the tabs switches them by tag. When created it checks for an app
 * update. The back key must be pressed twice within two seconds to quit. The options menu offers
 * quit and an about screen.
 */
package com.taltarel.kdsearch;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.Toast;

import com.taltarel.utils.UpgradeHelper;

public class MainHome extends TabActivity implements RadioGroup.OnCheckedChangeListener {
	private long mExitTime = 0;
	private RadioGroup mainTab;
	private TabHost mTabHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_home);

		mainTab = (RadioGroup) findViewById(R.id.main_tab);
		mainTab.setOnCheckedChangeListener(this);

		mTabHost = getTabHost();
		mTabHost.addTab(mTabHost
				.newTabSpec("tab1")
				.setIndicator("快递", getResources().getDrawable(R.drawable.bb_1))
				.setContent(new Intent(this, ExpressIndex.class)));
		mTabHost.addTab(mTabHost
				.newTabSpec("tab2")
				.setIndicator("网点", getResources().getDrawable(R.drawable.bb_2))
				.setContent(new Intent(this, NetworksIndex.class)));
		mTabHost.addTab(mTabHost
				.newTabSpec("tab3")
				.setIndicator("网络", getResources().getDrawable(R.drawable.bb_3))
				.setContent(new Intent(this, StartNetIndex.class)));
		mTabHost.addTab(mTabHost
				.newTabSpec("tab4")
				.setIndicator("更多", getResources().getDrawable(R.drawable.bb_4))
				.setContent(new Intent(this, SettingsIndex.class)));

		// Selects the first radio button, so the bar and the first tab start in step.
		mainTab.check(R.id.radio_button1);
		
		// 检查更新
		UpgradeHelper apkUpdate = new UpgradeHelper(MainHome.this);
		apkUpdate.checkUpdate(false);

	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Each radio id maps to one tab tag, and ids not listed here change nothing.
		if (checkedId == R.id.radio_button1) {
			this.mTabHost.setCurrentTabByTag("tab1");
		} else if (checkedId == R.id.radio_button2) {
			this.mTabHost.setCurrentTabByTag("tab2");
		} else if (checkedId == R.id.radio_button3) {
			this.mTabHost.setCurrentTabByTag("tab3");
		} else if (checkedId == R.id.radio_button4) {
			this.mTabHost.setCurrentTabByTag("tab4");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 两秒内连按两次返回键退出
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// mExitTime starts at 0, so the first press always shows the toast. For example, a
			// press at t records t, and a second press at t+1500 quits because 1500 is not over
			// 2000. A second press at t+2500 shows the toast again and records the new time.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(this, "再按一次退出应用", Toast.LENGTH_SHORT).show();

				mExitTime = System.currentTimeMillis();

			} else {
				finish();
				System.exit(0);
			}
		}
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Both items are in group 1, and their ids 1 and 2 are the values tested in
		// onOptionsItemSelected.
		menu.add(1, 1, 0, "退出");
		menu.add(1, 2, 1, "关于");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getGroupId() == 1) {
			// Id 1 quits the whole process, as a double back press does, and id 2 opens the about
			// screen with a fade.
			if (item.getItemId() == 1) {
				finish();
				System.exit(0);
			} else if (item.getItemId() == 2) {
				Intent intent = new Intent(this, SettingsAbout.class);
				startActivity(intent);

				// 各Activity的动画转换
				overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);
			}
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
