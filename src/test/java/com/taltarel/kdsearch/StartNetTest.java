/*
 * Tests tab 3's switches against Robolectric's wifi, bluetooth and connectivity shadows. It covers
 * the wifi toggle, the connection text, the timed scan list with its row icons and detail dialog,
 * and how scanning stops with wifi off or when the page is destroyed. It also covers bluetooth,
 * and mobile data with and without hardware. open clears the page's static switch flags before
 * each use. shown reads the innermost drawable's resource, and idle advances the main looper so
 * timed scans run.
 */
package com.taltarel.kdsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.graphics.drawable.Drawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.taltarel.widget.WifiList;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartNetTest {

	private static ScanResult scan(String ssid, int freq, String cap) {
		ScanResult r = new ScanResult();
		r.SSID = ssid;
		r.frequency = freq;
		r.capabilities = cap;
		return r;
	}

	/** The picture shown through selectors and level lists. */
	private static int shown(ImageView v) {
		Drawable d = v.getDrawable();
		// A plain drawable returns itself from getCurrent, so the loop stops at the drawable
		// actually shown.
		while (d.getCurrent() != d) {
			d = d.getCurrent();
		}
		return shadowOf(d).getCreatedFromResId();
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Tab 3 with the static switch flags cleared (they outlive earlier pages in this JVM). */
	private static StartNetIndex open(MainHome home) {
		for (String f : new String[] { "wifiStateVal", "gprsStateVal", "bloothStateVal" }) {
			ReflectionHelpers.setStaticField(StartNetIndex.class, f, false);
		}
		return TestSupport.tab(home, 3);
	}

	@Test
	public void wifiToggleScanListDetailsAndConnection() {
		MainHome home = TestSupport.startHome();
		StartNetIndex page = open(home);
		WifiManager wm = (WifiManager) page.getSystemService(Context.WIFI_SERVICE);
		ToggleButton btnWifi = page.findViewById(R.id.btnWifi);
		btnWifi.performClick(); // Robolectric's wifi is on and joined to no network
		assertEquals("WIFI关闭", ShadowToast.getTextOfLatestToast());
		assertFalse(wm.isWifiEnabled() || btnWifi.isChecked());
		CheckBox box = page.findViewById(R.id.btnStartScan);
		// Scanning is refused while wifi is off, and the box stays unchecked.
		box.performClick();
		assertTrue(ShadowToast.showedToast("WIFI未开启..."));
		assertFalse(box.isChecked());

		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Home");
		shadowOf(info).setNetworkId(3);
		shadowOf(info).setLinkSpeed(54);
		// Makes "Home" the joined network at 54 Mbps, with a stored WPA-PSK configuration.
		shadowOf(wm).setConnectionInfo(info);
		WifiConfiguration conf = new WifiConfiguration();
		conf.SSID = "\"Home\"";
		conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		wm.addNetwork(conf);
		List<ScanResult> three = Arrays.asList(scan("Cafe", 2412, "[ESS]"),
				scan("Home", 2437, "[WPA2-PSK-CCMP][ESS]"), scan("Lab", 2462, "[WEP]"));
		shadowOf(wm).setScanResults(three);

		btnWifi.performClick();
		assertEquals("WIFI开启", ShadowToast.getTextOfLatestToast());
		assertTrue(wm.isWifiEnabled() && btnWifi.isChecked());
		page.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		// Leaving the tab and coming back makes the page refresh its connection text.
		TestSupport.tab(home, 1);
		TestSupport.tab(home, 3);
		TextView ad = page.findViewById(R.id.ad_text);
		assertEquals("已连接: Home 速度: 54Mbps", ad.getText().toString());
		shadowOf(info).setLinkSpeed(72);
		// An RSSI broadcast alone refreshes the speed, to 72 here.
		page.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
		idle(0);
		assertEquals("已连接: Home 速度: 72Mbps", ad.getText().toString());
		ImageView icon = page.findViewById(R.id.wifiState);
		// The joined network uses WPA-PSK, so the status icon shows the locked signal picture.
		assertEquals(R.drawable.ic_wifi_lock_signal_4, shown(icon));

		box.performClick();
		assertEquals("WIFI扫描已开启", ShadowToast.getTextOfLatestToast());
		WifiList list = page.findViewById(R.id.wifi_list);
		// The first scan fills the list after 3000 ms: nothing is there at 2999 ms, and one more
		// millisecond fills it.
		idle(2999);
		assertNull(list.getAdapter());
		idle(1);
		// Robolectric gives every network one signal level, so equal levels keep the scan order.
		String[] rows = { "Cafe 信道:1", "Home 信道:6", "Lab 信道:11" };
		int lock = R.drawable.ic_wifi_lock_signal_4, blank = R.drawable.link_blank;
		// The icons come in pairs per row, signal then link. Cafe is open and not joined, Home is
		// locked and joined, and Lab is locked and not joined.
		int[] pics = { R.drawable.ic_wifi_signal_4, blank, lock, R.drawable.icon_link_p, lock, blank };
		assertEquals(3, list.getAdapter().getCount());
		for (int i = 0; i < 3; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(rows[i], ((TextView) row.findViewById(R.id.title)).getText() + " "
					+ ((TextView) row.findViewById(R.id.summary)).getText());
			assertEquals(pics[2 * i], shown((ImageView) row.findViewById(R.id.signal)));
			assertEquals(pics[2 * i + 1], shown((ImageView) row.findViewById(R.id.pref_islinked)));
		}
		shadowOf(wm).setScanResults(Arrays.asList(scan("Lab", 2462, "[WEP]")));
		// After 10 s a rescan picks up the one-network list.
		idle(10000);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		TextView tv = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_content);
		// The dialog lists the SSID, level, capabilities and channel, where 2462 gives channel 11.
		assertEquals("标识:Lab\n信号强度:4\n加密方式:[WEP]\n信道:11", tv.getText().toString());

		btnWifi.performClick();
		assertTrue(ShadowToast.showedToast("WIFI关闭"));
		// Turning wifi off also unchecks the scan box.
		assertFalse(wm.isWifiEnabled() || btnWifi.isChecked() || box.isChecked());
		page.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		shadowOf(wm).setScanResults(three);
		idle(10000);
		assertEquals("等待连接!", ad.getText().toString());
		assertEquals(R.drawable.widget_wifi_off, shown(icon));
		// With wifi off, no rescan runs, so the new three-network results never reach the list.
		assertEquals(1, list.getAdapter().getCount());

		shadowOf(wm).setWifiModifiable(false);
		btnWifi.performClick();
		// When wifi cannot be changed, the toggle toasts a failure and stays off.
		assertEquals("WIFI操作失败", ShadowToast.getTextOfLatestToast());
		assertFalse(wm.isWifiEnabled() || btnWifi.isChecked());
	}

	@Test
	public void wifiScanEndsWithThePage() {
		MainHome home = TestSupport.startHome();
		StartNetIndex page = open(home);
		WifiManager wm = (WifiManager) page.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wm).setScanResults(Arrays.asList(scan("Cafe", 2412, "[ESS]")));
		page.findViewById(R.id.btnStartScan).performClick();
		idle(3000);
		WifiList list = page.findViewById(R.id.wifi_list);
		assertEquals(1, list.getAdapter().getCount());
		// Destroying tab3 stops its timed scan, so the list keeps its single row.
		home.getLocalActivityManager().destroyActivity("tab3", true);
		shadowOf(wm).setScanResults(Arrays.asList(scan("Cafe", 2412, "[ESS]"), scan("Lab", 2462, "[WEP]")));
		idle(10000);
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void withoutMobileDataHardware() {
		MainHome home = TestSupport.startHome();
		ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Removing the mobile network info leaves the data switch unchecked. The update check then
		// only toasts 请检查网络....
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		assertFalse(((ToggleButton) open(home).findViewById(R.id.btnGprs)).isChecked());
		SettingsIndex settings = TestSupport.tab(home, 4);
		((View) settings.findViewById(R.id.settings_about_version).getParent()).performClick();
		assertEquals("请检查网络...", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bluetoothAndMobileDataToggles() {
		StartNetIndex page = open(TestSupport.startHome());
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		ToggleButton btn = page.findViewById(R.id.btnBlooth);
		ImageView icon = page.findViewById(R.id.bloothState);
		btn.performClick();
		assertEquals("蓝牙开启", ShadowToast.getTextOfLatestToast());
		assertTrue(bt.isEnabled() && btn.isChecked());
		assertEquals(R.drawable.widget_bluetooth_on, shown(icon));
		btn.performClick();
		assertEquals("蓝牙关闭", ShadowToast.getTextOfLatestToast());
		assertFalse(bt.isEnabled() || btn.isChecked());
		assertEquals(R.drawable.widget_bluetooth_off, shown(icon));

		ToggleButton gprs = page.findViewById(R.id.btnGprs);
		gprs.performClick();
		// Under Robolectric the mobile data switch fails, toasts, and stays unchecked.
		assertEquals("GPRS操作失败", ShadowToast.getTextOfLatestToast());
		assertFalse(gprs.isChecked());
	}
}
