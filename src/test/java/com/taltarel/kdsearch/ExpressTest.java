/*
 * Exercises the express tab end to end: the form's checks, a query run through ExpressExec, the
 * history list and its popup, and filling the form from scanned barcodes. exec waits until a query
 * has finished, and resume replays MainHome's pause and resume so the tab reloads its history. tap
 * opens an entry's popup, pull drags the list box and waits for the reload, and scan feeds a
 * synthetic camera frame to MainCapture. The tests share the static helpers of TestSupport through
 * the wildcard import.
 */
package com.taltarel.kdsearch;

import static android.os.Looper.getMainLooper;
import static com.taltarel.kdsearch.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.*;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.taltarel.widget.TrackerList;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExpressTest {

	/**
	 * Status text the stub gives for the SF number. It shows up in the query result, in the
	 * history summary and as an entry's tracking field.
	 */
	private static final String SIGNED = "已签收,签收人是:本人签收";

	@Test
	public void trackFromFormKeepsHistory() {
		MainHome home = startHome();
		ExpressIndex idx = tab(home, 1);
		// btn_id fills the form with SF and 102601403068, as the result check below shows.
		idx.findViewById(R.id.btn_id).performClick();
		idx.findViewById(R.id.gobtn).performClick();
		ExpressExec exec = exec(home);
		assertEquals("顺丰快递102601403068", text(exec, R.id.expressname) + text(exec, R.id.postid));
		assertTrue(text(exec, R.id.showresult).startsWith("2013-06-20 14:35:00\n" + SIGNED));
		exec.findViewById(R.id.btn_back).performClick();
		// The history list only reloads after the tab is paused and resumed.
		resume(home);
		TrackerList list = idx.findViewById(R.id.history_list);
		assertEquals(1, list.getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("顺丰快递102601403068" + SIGNED, text(row, R.id.title) + text(row, R.id.summary));
		// A signed entry is marked by the custom state_ischecked in the check icon's drawable
		// state.
		assertTrue(Arrays.stream(((ImageView) row.findViewById(R.id.isCheck)).getDrawableState())
				.anyMatch(s -> s == R.attr.state_ischecked));
	}

	@Test
	public void formChecksAndUnknownNumber() {
		MainHome home = startHome();
		ExpressIndex idx = tab(home, 1);
		View go = idx.findViewById(R.id.gobtn);
		// With no company chosen, go only toasts.
		go.performClick();
		assertEquals("请选择快递公司", ShadowToast.getTextOfLatestToast());
		idx.findViewById(R.id.btn_id).performClick();
		TextView no = idx.findViewById(R.id.postid);
		no.setText("");
		go.performClick();
		assertEquals("请输入快递单号", ShadowToast.getTextOfLatestToast());
		// Neither failed check started an activity.
		assertNull(shadowOf((Activity) home).peekNextStartedActivity());
		no.setText("999");
		go.performClick();
		// Number 999 is unknown to the stub, so the result page says no record was found.
		assertEquals("未查到该单号的物流信息", text(exec(home), R.id.showresult));
		resume(home);
		// Failed lookups are not kept in history.
		assertEquals(0, ((TrackerList) idx.findViewById(R.id.history_list)).getCount());
	}

	@Test
	public void scanFillsFormThenHistoryPopupQueriesAndDeletes() throws Exception {
		MainHome home = startHome();
		ExpressIndex idx = tab(home, 1);
		scan(home, idx, new Code128Writer().encode("368813452179", BarcodeFormat.CODE_128, 640, 480));
		assertEquals("368813452179", text(idx, R.id.postid));
		// The QR payload sets the company code and name. It also adds an entry for 102601403068,
		// which the pull below brings into the list as not yet queried.
		scan(home, idx, new QRCodeWriter().encode("action_SF_顺丰快递_102601403068", BarcodeFormat.QR_CODE,
				640, 480, Map.of(EncodeHintType.CHARACTER_SET, "UTF-8")));
		assertEquals("SF顺丰快递", text(idx, R.id.expcode) + text(idx, R.id.expname));
		ViewGroup box = idx.findViewById(R.id.history_list_box);
		TrackerList list = idx.findViewById(R.id.history_list);
		// Dragging down by 300 shows the header, which is child 0 of the box.
		pull(home, box, 300, 0);
		View dlg = tap(list);
		assertEquals("顺丰快递 102601403068\n状态:未查询", text(dlg, R.id.message));
		dlg.findViewById(R.id.positiveButton).performClick();
		assertEquals(SIGNED, text(exec(home), R.id.showresult).split("\n")[1]);
		// Dragging up shows the footer, the box's last child. After that reload the entry carries
		// the status from the query just made.
		pull(home, box, -300, box.getChildCount() - 1);
		assertEquals(1, list.getCount());
		assertEquals(SIGNED, list.getItem(0).tracking);
		// The popup's negative button deletes the entry, and the resume below shows the deletion
		// is stored.
		tap(list).findViewById(R.id.negativeButton).performClick();
		assertEquals(0, list.getCount());
		resume(home);
		assertEquals(0, list.getCount());
	}

	private static String text(Object v, int id) {
		// Accepts an Activity, read through its decor view, or a View.
		View r = v instanceof Activity ? ((Activity) v).getWindow().getDecorView() : (View) v;
		return ((TextView) r.findViewById(id)).getText().toString();
	}

	private static ExpressExec exec(MainHome home) {
		ExpressExec exec = TestSupport.<ExpressExec>next(home).get();
		View bar = exec.findViewById(R.id.btn_refresh_progress);
		// The regex matches the empty string or the loading text, where each dot matches any
		// character. The wait therefore ends once the progress bar is gone and a real answer is
		// shown.
		await(() -> bar.getVisibility() == View.GONE
				&& !text(exec, R.id.showresult).matches("|正在查询..."));
		return exec;
	}

	/** As MainHome's onPause and onResume. */
	private static void resume(MainHome home) {
		// false means the page is not finishing, so it stays alive for the resume.
		home.getLocalActivityManager().dispatchPause(false);
		home.getLocalActivityManager().dispatchResume();
	}

	private static View tap(TrackerList list) {
		await(() -> list.getChildCount() > 0);
		list.performItemClick(list.getChildAt(0), 0, 0);
		// The entry's popup is the latest popup window shown on the application.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** Drags dy on the list (down: header, up: footer), then lets the reload run. */
	private static void pull(MainHome home, ViewGroup box, int dy, int part) {
		TestSupport.pull(home, box, dy);
		assertEquals(View.VISIBLE, box.getChildAt(part).getVisibility());
		// Idling 1100 ms lets the timed reload run, after which the header or footer hides again.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(View.GONE, box.getChildAt(part).getVisibility());
	}

	/** Shows the camera an NV21 frame of m, then hands the result back. */
	private static void scan(MainHome home, ExpressIndex idx, BitMatrix m) {
		idx.findViewById(R.id.scantiao).performClick();
		int code = shadowOf((Activity) home).peekNextStartedActivityForResult().requestCode;
		MainCapture cap = TestSupport.<MainCapture>next(home).get();
		// An NV21 frame at 640x480 holds 640*480 luma bytes plus 640*240 chroma bytes, which gives
		// 640*720. Black modules become 0 and white ones 255, with chroma at 128. For example i =
		// 641 reads module x = 1, y = 1.
		byte[] f = new byte[640 * 720];
		for (int i = 0; i < f.length; i++) {
			f[i] = (byte) (i >= 640 * 480 ? 128 : m.get(i % 640, i / 640) ? 0 : 255);
		}
		shadowOf((Camera) getField(cap, "mCamera")).invokePreviewCallback(f);
		// After a successful decode the capture page has cleared its camera field.
		assertNull(getField(cap, "mCamera"));
		TestSupport.deliverResult(home, idx, code, cap);
	}
}
