/*
 * Tests the 网点 tab: the city picker, region search paged by pull-up, failure behind a captive
 * portal, and the near-me search from a simulated location fix. chooseCity opens NetworksCity from
 * the city field, steps through provinces and cities with pick, and hands the result back through
 * MainHome. pullUp scrolls to the last row and drags up to load the next page. Both tests start
 * from TestSupport.startHome and tab 2.
 */
package com.taltarel.kdsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.taltarel.widget.CityList;

import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NetworksTest {

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Finds the first row named name, clicks it by position with no view, and waits until the list
	 * shows rows entries.
	 */
	private static void pick(CityList list, String name, int rows) {
		int i = 0;
		while (!list.getItem(i).name.equals(name)) {
			i++;
		}
		list.performItemClick(null, i, i);
		TestSupport.await(() -> list.getCount() == rows);
	}

	/** Opens the picker from the 网点 tab, then hands the picker's result back through MainHome. */
	private static void chooseCity(MainHome home, NetworksIndex net, boolean province) {
		net.findViewById(R.id.city).performClick();
		IntentForResult request = shadowOf((Activity) home).peekNextStartedActivityForResult();
		NetworksCity picker = TestSupport.<NetworksCity>next(home).get();
		CityList list = picker.findViewById(R.id.city_list);
		// The top level lists 31 entries.
		TestSupport.await(() -> list.getCount() == 31);
		if (province) {
			// 山东省 opens a level of three cities and shows its name in curpos.
			pick(list, "山东省", 3);
			assertEquals("山东省", text(picker.getWindow().getDecorView(), R.id.curpos));
			// After going up, the province level is full again and upback hides.
			picker.findViewById(R.id.upback).performClick(); // provinces now come from track_city
			assertEquals(31, list.getCount());
			assertEquals(View.GONE, picker.findViewById(R.id.upback).getVisibility());
			pick(list, "浙江省", 2);
			// At a city level, back returns to the provinces and does not finish the picker.
			picker.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertTrue(!picker.isFinishing() && list.getCount() == 31);
			pick(list, "山东省", 3);
		}
		// Picking a city finishes the picker. Passing the current count keeps the wait from
		// blocking on a list that no longer changes.
		pick(list, province ? "济南市" : "北京市", list.getCount());
		assertTrue(picker.isFinishing());
		TestSupport.deliverResult(home, net, request.requestCode, picker);
	}

	private static void pullUp(MainHome home, ListView list) {
		// Selecting the last row first puts the list at its bottom, so the upward drag counts as a
		// pull-up.
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		TestSupport.pull(home, list, -300);
		// Idling 1100 ms lets the timed load of the next page run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
	}

	@Test
	public void pickerAndRegionSearchPagesToTheEnd() {
		MainHome home = TestSupport.startHome();
		NetworksIndex net = TestSupport.tab(home, 2);
		View d = net.getWindow().getDecorView();
		net.findViewById(R.id.searchReg).performClick();
		assertEquals("请选择城市...", ShadowToast.getTextOfLatestToast());

		chooseCity(home, net, false);
		assertEquals("北京市", text(d, R.id.city));
		chooseCity(home, net, true);
		assertEquals("济南市", text(d, R.id.city));

		ListView list = net.findViewById(R.id.networks_list);
		((TextView) net.findViewById(R.id.keyword)).setText("天桥区");
		net.findViewById(R.id.searchReg).performClick();
		// The 天桥区 keyword narrows the results to a single page of five.
		TestSupport.await(() -> "1/1".equals(text(d, R.id.pagenum)) && list.getCount() == 5);

		((TextView) net.findViewById(R.id.keyword)).setText("");
		net.findViewById(R.id.searchReg).performClick();
		TestSupport.await(() -> "1/2".equals(text(d, R.id.pagenum)));
		// With no keyword there are two pages. The first holds 10 rows, and the second brings the
		// total to 15.
		assertEquals(10, list.getCount());
		pullUp(home, list);
		TestSupport.await(() -> "2/2".equals(text(d, R.id.pagenum)));
		assertEquals(15, list.getCount());
		pullUp(home, list);
		// A pull past the last page only toasts and adds no rows.
		assertEquals("已经是最后一页了", ShadowToast.getTextOfLatestToast());
		assertEquals(15, list.getCount());

		// Behind a captive portal every answer is a sign-in page, not JSON: the pages say so.
		System.setProperty("stub.portal", "on");
		try {
			net.findViewById(R.id.searchReg).performClick();
			TestSupport.await(() -> "数据获取失败".equals(ShadowToast.getTextOfLatestToast()));
			// The failed search empties the list.
			assertEquals(0, list.getCount());
			net.findViewById(R.id.city).performClick();
			NetworksCity picker = TestSupport.<NetworksCity>next(home).get();
			CityList cities = picker.findViewById(R.id.city_list);
			// The failed load leaves the city level empty, hence the expected count of 0.
			pick(cities, "山东省", 0);
			TestSupport.await(() -> "数据加载失败，请刷新...".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			System.clearProperty("stub.portal");
		}
	}

	@Test
	public void nearMeSearchesAroundTheFix() {
		MainHome home = TestSupport.startHome();
		NetworksIndex net = TestSupport.tab(home, 2);
		View d = net.getWindow().getDecorView();
		net.findViewById(R.id.startBtn).performClick();
		assertEquals("未定位...", ShadowToast.getTextOfLatestToast());

		Address a = new Address(Locale.CHINA);
		a.setLocality("济南市");
		a.setThoroughfare("北园大街");
		// The geocoder sits inside mLocationClient and is reached by reflection. It gets one
		// address, whose locality fills city and whose thoroughfare ends ad_text.
		Object geocoder = ReflectionHelpers.getField(ReflectionHelpers.getField(net, "mLocationClient"), "mGeocoder");
		shadowOf((Geocoder) geocoder).setFromLocation(Arrays.asList(a));
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(36.69012);
		fix.setLongitude(116.99654);
		shadowOf((LocationManager) net.getApplicationContext().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Idling delivers the simulated fix to the page.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("济南市", text(d, R.id.city));
		assertTrue(text(d, R.id.ad_text).endsWith("定位:北园大街"));

		// The first click toasted because there was no fix. Now the search runs around the fix.
		net.findViewById(R.id.startBtn).performClick();
		ListView list = net.findViewById(R.id.networks_list);
		TestSupport.await(() -> "1/1".equals(text(d, R.id.pagenum)));
		assertEquals(7, list.getCount());
		View row = list.getAdapter().getView(0, null, list);
		// Rows come with their distance from the fix: 0 m for the first and 704 m for the second.
		assertEquals("顺丰速运(天桥营业部)距离:0米", text(row, R.id.title) + text(row, R.id.bdjw));
		assertEquals("距离:704米", text(list.getAdapter().getView(1, null, list), R.id.bdjw));
	}
}
