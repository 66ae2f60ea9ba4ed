/*
 * Covers the settings tab: the update check with its download through DownService and the install
 * intent, the feedback page with its length limit and its post to the stub mailbox, and the About
 * and recommended pages. The update test also checks the up-to-date answer, the captive-portal
 * answer and a restart with no intent. The stub is steered through system properties, stub.portal
 * and stub.mailbox, and stub.download names where it keeps the file served.
 */
package com.taltarel.kdsearch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.taltarel.widget.DownService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void updateDownloadedAndInstalledThenUpToDate() throws Exception {
		MainHome home = TestSupport.startHome();
		SettingsIndex settings = TestSupport.tab(home, 4);
		// The update row is the parent of the version text.
		View update = (View) settings.findViewById(R.id.settings_about_version).getParent();
		update.performClick();
		TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("正在检查更新...", ShadowToast.getTextOfLatestToast());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本，是否下载更新？", shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		Application app = RuntimeEnvironment.getApplication();
		// Idling lets the dialog's click start the download service, whose intent is then used to
		// build it by hand.
		shadowOf(Looper.getMainLooper()).idle();
		// The service is run by hand from the captured intent with start id 1, and it ends by
		// starting the installer.
		Robolectric.buildService(DownService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		TestSupport.await(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent install = shadowOf(app).getNextStartedActivity();
		// The file saved for version 2 must match, byte for byte, the file the stub serves from
		// stub.download.
		File apk = new File(BaseApplication.mHomeDir, "kdsearch-2.apk");
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(Files.readAllBytes(new File(System.getProperty("stub.download"), apk.getName()).toPath()),
				Files.readAllBytes(apk.toPath()));
		assertEquals("下载完成，开始安装", ShadowToast.getTextOfLatestToast());

		// With the local version raised to 2, the server's version is no longer newer.
		BaseApplication.mVersionCode = 2;
		update.performClick();
		TestSupport.await(() -> "已经是最新版本!".equals(ShadowToast.getTextOfLatestToast()));

		// Behind a captive portal the answer is a sign-in page, not the version file.
		System.setProperty("stub.portal", "on");
		try {
			update.performClick();
			TestSupport.await(() -> "数据获取失败".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			System.clearProperty("stub.portal");
		}

		// A sticky restart after the process was killed comes with no intent.
		DownService restarted = Robolectric.buildService(DownService.class).create().get();
		// A null intent makes the service stop itself.
		restarted.onStartCommand(null, 0, 2);
		assertTrue(shadowOf(restarted).isStoppedBySelf());
	}

	@Test
	public void feedbackLimitAndPost() throws Exception {
		File box = File.createTempFile("mail", ".txt");
		// The stub writes each received message into this temp file.
		System.setProperty("stub.mailbox", box.getPath());
		MainHome home = TestSupport.startHome();
		click(TestSupport.tab(home, 4), "意见反馈");
		SettingsSuggest suggest = TestSupport.<SettingsSuggest>next(home).get();
		EditText edit = suggest.findViewById(R.id.suggest_edit_text);
		TextView left = suggest.findViewById(R.id.tv_text_limit);
		View submit = suggest.findViewById(R.id.btnSubmit);
		submit.performClick();
		assertEquals("内容不能为空....", ShadowToast.getTextOfLatestToast());

		// The counters fit a count where each Chinese character costs two: 4×2 + 2 + 138 = 148,
		// which leaves 2 of 150. One 好 uses those 2, and the second 好 is dropped.
		String text = "快递很快ok" + "a".repeat(138);
		edit.append(text);
		assertEquals("2", left.getText().toString());
		edit.append("好好");
		assertEquals("0", left.getText().toString());
		assertEquals(text + "好", edit.getText().toString());

		submit.performClick();
		TestSupport.await(() -> "反馈已收到，谢谢!".equals(ShadowToast.getTextOfLatestToast()));
		// The mailbox holds the message plus a newline, and the box is cleared after sending.
		assertEquals(text + "好\n", new String(Files.readAllBytes(box.toPath()), StandardCharsets.UTF_8));
		assertEquals("", edit.getText().toString());
		suggest.findViewById(R.id.btn_back).performClick();
		assertTrue(suggest.isFinishing());
	}

	@Test
	public void aboutAndRecommended() {
		MainHome home = TestSupport.startHome();
		SettingsIndex settings = TestSupport.tab(home, 4);
		assertEquals("当前版本: 1.0", ((TextView) settings.findViewById(R.id.settings_about_version)).getText().toString());
		click(settings, "关于");
		SettingsAbout about = TestSupport.<SettingsAbout>next(home).get();
		assertEquals("1.0", ((TextView) about.findViewById(R.id.settings_about_version)).getText().toString());

		settings.findViewById(R.id.recommend).performClick();
		MainHotSoft soft = TestSupport.<MainHotSoft>next(home).get();
		assertEquals("常用软件", ((TextView) soft.findViewById(R.id.act_summary)).getText().toString());
	}

	/** Clicks the view that shows text. */
	private static void click(Activity page, String text) {
		// Searches the page for views showing text and clicks the first match.
		ArrayList<View> found = new ArrayList<>();
		page.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}
}
