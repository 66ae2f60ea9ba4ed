/*
 * Checks that the launcher intent resolves to MainHome and that MainHome builds four tabs with
 * ExpressIndex as tab1, parented to MainHome. It clicks the radio buttons in turn and checks each
 * tab's tag, page class and shown view. It then opens About through the options menu and presses
 * back once. StubServer is started first so that pages talking to the network find it.
 */
package com.taltarel.kdsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.RadioButton;
import android.widget.TabHost;

import com.taltarel.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainHomeTest {

	@Test
	public void launcherStartsFourTabsMenuAndBack() {
		StubServer.start();
		Activity app = Robolectric.buildActivity(Activity.class).get();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MainHome.class.getName(), launch.getComponent().getClassName());
		MainHome home = Robolectric.buildActivity(MainHome.class, launch).setup().get();

		TabHost host = home.getTabHost();
		assertEquals(4, host.getTabWidget().getTabCount());
		Activity tab1 = home.getLocalActivityManager().getActivity("tab1");
		assertTrue(tab1 instanceof ExpressIndex);
		assertSame(home, tab1.getParent());

		// The buttons run 2, 3, 4 and then 1, so the loop ends back on the first tab.
		int[] buttons = { R.id.radio_button2, R.id.radio_button3, R.id.radio_button4, R.id.radio_button1 };
		Class<?>[] pages = { NetworksIndex.class, StartNetIndex.class, SettingsIndex.class, ExpressIndex.class };
		for (int i = 0; i < buttons.length; i++) {
			((RadioButton) home.findViewById(buttons[i])).performClick();
			// For i = 0 the tag is tab2, and for i = 3 it is (4 % 4) + 1, which gives tab1.
			String tag = "tab" + ((i + 1) % 4 + 1);
			assertEquals(tag, host.getCurrentTabTag());
			Activity page = home.getLocalActivityManager().getActivity(tag);
			assertEquals(pages[i], page.getClass());
			// The tab shows the page's own decor view, so the page is embedded in MainHome.
			assertSame(page.getWindow().getDecorView(), host.getCurrentView());
		}

		RoboMenu menu = new RoboMenu(home);
		home.onCreateOptionsMenu(menu);
		// Menu item id 2 opens SettingsAbout.
		home.onOptionsItemSelected(menu.findItem(2));
		assertEquals(SettingsAbout.class.getName(),
				shadowOf((Activity) home).getNextStartedActivity().getComponent().getClassName());

		// The first back press only warns with a toast.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
	}
}
