/*
 * Helpers that drive the app under Robolectric for the tests. startHome starts StubServer and then
 * builds a MainHome that has gone through setup(). tab switches pages by clicking a radio button.
 * next and deliverResult pass a start Intent and its result on by hand, because Robolectric only
 * records them. Any check on an answer from a background thread must go through await.
 */
package com.taltarel.kdsearch;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ComponentCaller;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;

import com.taltarel.stub.StubServer;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Shared steps of the tests: start MainHome with the stand-ins, reach a tab, wait for answers. */
final class TestSupport {

	/**
	 * Index n - 1 holds the button of tab n, so an n outside 1 to 4 throws
	 * ArrayIndexOutOfBoundsException before anything is clicked.
	 */
	private static final int[] RADIOS = { R.id.radio_button1, R.id.radio_button2, R.id.radio_button3, R.id.radio_button4 };

	static MainHome startHome() {
		StubServer.start();
		// StubServer.start comes first, so the ports are bound before the activity can send
		// anything. setup() takes MainHome through create, start and resume, so its tabs exist
		// when get() returns.
		return Robolectric.buildActivity(MainHome.class).setup().get();
	}

	/** Checks the radio button of tab n (1 to 4) and returns that tab's page. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T tab(MainHome home, int n) {
		((RadioButton) home.findViewById(RADIOS[n - 1])).performClick();
		// The child is found by the id "tab" + n; for example, tab 2 gives "tab2". Because the
		// cast is unchecked, a wrong T only fails, with ClassCastException, where the caller
		// assigns the result.
		return (T) home.getLocalActivityManager().getActivity("tab" + n);
	}

	/** Idles the main looper until cond holds (answers come from background threads), at most 10 s. */
	static void await(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			// The deadline is checked only after cond fails, so await(() -> true) idles the looper
			// once and returns without waiting.
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Starts the activity that from started last (a tab child's starts go through MainHome). */
	@SuppressWarnings("unchecked")
	static <T extends Activity> ActivityController<T> next(Activity from) {
		// getNextStartedActivity removes the intent it returns, so each start can be taken only
		// once. With none left it returns null, and the next line throws NullPointerException.
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent).setup();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Hands picked's result to the tab child that asked for it, as the framework does on SDK 35:
	 * MainHome's dispatchActivityResult with the child's id, which ActivityGroup passes on
	 * (Robolectric's receiveResult loses the id).
	 */
	static void deliverResult(MainHome home, Activity child, int requestCode, Activity picked) {
		// ReflectionHelpers finds the hidden method by this exact list of parameter types, so on
		// an SDK without the ComponentCaller overload the call fails. The code and Intent passed
		// on are whatever picked last gave to setResult.
		ReflectionHelpers.callInstanceMethod(Activity.class, home, "dispatchActivityResult",
				ClassParameter.from(String.class, ReflectionHelpers.getField(child, "mEmbeddedID")),
				ClassParameter.from(int.class, requestCode),
				ClassParameter.from(int.class, shadowOf(picked).getResultCode()),
				ClassParameter.from(Intent.class, shadowOf(picked).getResultIntent()),
				ClassParameter.from(ComponentCaller.class, null), ClassParameter.from(String.class, "result"));
	}

	/** Drags dy from the middle of view (down: a pull-to-refresh header, up: its footer) as a finger would. */
	static void pull(MainHome home, View view, int dy) {
		int[] p = new int[2];
		view.getLocationOnScreen(p);
		float x = p[0] + view.getWidth() / 2f, y = p[1] + view.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		for (int a : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
			// a == 0 is ACTION_DOWN, so the finger goes down at the centre and both MOVE and UP
			// land dy away in one step. For example, a view spanning y 100 to 300 with dy 150 gets
			// DOWN at 200 and MOVE and UP at 350. Sending the events through the decor view lets
			// parent views intercept them as they would a real touch.
			home.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, a, x, a == 0 ? y : y + dy, 0));
		}
	}

	/** Marks wifi and mobile data disconnected, so NetHelper reports no network. */
	static void offline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
			// Only WIFI and MOBILE are replaced, each as unavailable and DISCONNECTED in both its
			// detailed and coarse state. Any other network type keeps what the shadow already had.
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, false, NetworkInfo.State.DISCONNECTED));
		}
	}
}
