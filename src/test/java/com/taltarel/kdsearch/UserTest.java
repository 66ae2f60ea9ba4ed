/*
 * Robolectric tests of the user page and the push switches, run against StubServer.
 * signInShowsUserName fetches and posts the sign-in form over real HTTP, then hands the redirect
 * to the WebView's client. pushTogglesFollowTheBindFlag checks that the push switches on MainUser
 * and on the settings tab both track PushHelper's bind flag, and that nothing changes while
 * offline.
 */
package com.taltarel.kdsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.baidu.android.pushservice.PushManager;
import com.taltarel.utils.PushHelper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserTest {

	/** Opens MainUser from tab1's title bar 用户 button. */
	private ActivityController<MainUser> openUser(MainHome home) {
		ExpressIndex tab1 = TestSupport.tab(home, 1);
		((ViewGroup) tab1.findViewById(R.id.act_summary).getParent()).getChildAt(0).performClick();
		// MainUser is started through MainHome, the parent of the tab child, so its intent is read
		// from home rather than from tab1.
		return TestSupport.next(home);
	}

	/** 登录 in MainUser, then the sign-in page's form posted as the user would; the redirect goes to the WebView. */
	private Intent signIn(MainUser user, String name, String password) throws Exception {
		((ViewGroup) user.findViewById(R.id.login_tip).getParent()).getChildAt(3).performClick();
		// The 登录 click above is expected at index 3 among the children of login_tip's parent, so
		// reordering that layout breaks this helper.
		MainLogin login = TestSupport.<MainLogin>next(user).get();
		WebView web = (WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
		String url = shadowOf(web).getLastLoadedUrl();
		HttpURLConnection get = (HttpURLConnection) new URL(url).openConnection();
		// A plain GET first checks that the loaded URL really serves a form with a password field.
		assertTrue(new Scanner(get.getInputStream(), "UTF-8").useDelimiter("\\A").next().contains("name=\"password\""));
		HttpURLConnection post = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are turned off so the 302 and its Location header can be read; if followed,
		// the connection would go on to the redirect target instead.
		post.setInstanceFollowRedirects(false);
		post.setDoOutput(true);
		try (OutputStream out = post.getOutputStream()) {
			// The body is not URL-encoded, so names and passwords must avoid &, =, + and %.
			out.write(("username=" + name + "&password=" + password).getBytes("UTF-8"));
		}
		assertEquals(302, post.getResponseCode());
		// The server answers 302 for a wrong password as well, with an error fragment in Location,
		// so this passes in both cases. A true result means the client handled the URL itself.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, post.getHeaderField("Location")));
		return shadowOf(login).getNextStartedActivity();
	}

	@Test
	public void signInShowsUserName() throws Exception {
		ActivityController<MainUser> controller = openUser(TestSupport.startHome());
		MainUser user = controller.get();
		TextView tip = user.findViewById(R.id.login_tip), summary = user.findViewById(R.id.loginSummary);
		controller.newIntent(signIn(user, "zhangsan", "000000"));
		assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
		assertEquals("未登录", tip.getText().toString());

		controller.newIntent(signIn(user, "zhangsan", "123456"));
		// The user name arrives from a background request, so it is awaited rather than asserted
		// at once.
		TestSupport.await(() -> "张三".equals(summary.getText().toString()));
		assertEquals("21.abc123zhangsan", PushHelper.getAccessToken(user));
		controller.pause().resume();
		assertEquals("已登录", tip.getText().toString());
		assertEquals("张三", summary.getText().toString());
	}

	@Test
	public void pushTogglesFollowTheBindFlag() {
		MainHome home = TestSupport.startHome();
		// The bind result comes back as a broadcast, so the flag is awaited before MainUser is
		// opened.
		TestSupport.await(() -> PushHelper.hasBind(home));
		MainUser user = openUser(home).get();
		ToggleButton toggle = user.findViewById(R.id.btnClouds);
		assertTrue(toggle.isChecked());
		toggle.performClick();
		TestSupport.await(() -> "推送关闭".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(PushHelper.hasBind(home) || toggle.isChecked());
		toggle.performClick();
		TestSupport.await(() -> "推送打开".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(PushHelper.hasBind(home) && toggle.isChecked());

		// setPackage limits the broadcast to the app's own receivers.
		user.sendBroadcast(new Intent(PushManager.ACTION_MESSAGE).setPackage(user.getPackageName()).putExtra("message_string", "您的快递已签收"));
		TestSupport.await(() -> "您的快递已签收".equals(ShadowToast.getTextOfLatestToast()));

		SettingsIndex settings = TestSupport.tab(home, 4);
		ToggleButton setToggle = settings.findViewById(R.id.btnClouds);
		assertTrue(setToggle.isChecked());
		setToggle.performClick();
		// Only the settings switch is clicked here; MainUser's switch must follow the flag by
		// itself.
		TestSupport.await(() -> !PushHelper.hasBind(home) && !toggle.isChecked());
		assertFalse(setToggle.isChecked());
		setToggle.performClick();
		TestSupport.await(() -> PushHelper.hasBind(home) && toggle.isChecked());
		assertTrue(setToggle.isChecked());

		TestSupport.offline(home);
		for (ToggleButton t : new ToggleButton[] { toggle, setToggle }) {
			// Resetting ensures the toast checked below comes from this click and not from an
			// earlier one.
			ShadowToast.reset();
			t.performClick();
			TestSupport.await(() -> true);
			assertEquals("请检查网络", ShadowToast.getTextOfLatestToast());
			assertTrue(PushHelper.hasBind(home) && t.isChecked());
		}
	}
}
