/*
 * A thin wrapper over a WifiManager passed in by the caller. It switches wifi on or off, starts
 * scans and returns their results, finds saved configurations by SSID, and reads the current
 * connection's SSID, link speed and signal level. It keeps no state beyond the manager, so every
 * call reads fresh values from it.
 */
package com.taltarel.utils;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.BitSet;
import java.util.List;

/**
 * Wifi switching, scanning and the connected network's details through WifiManager.
 */
public class WifiHelper {

	private WifiManager mWifiManager;

	public WifiHelper(WifiManager wifiManager) {
		mWifiManager = wifiManager;
	}

	/** True when wifi is on afterwards. */
	public boolean Open() {
		// Skips the request when wifi is already on. Otherwise it returns whether the enable
		// request was accepted, which can be before wifi is actually up.
		return mWifiManager.isWifiEnabled() || mWifiManager.setWifiEnabled(true);
	}

	/** True when wifi is off afterwards. */
	public boolean Close() {
		return !mWifiManager.isWifiEnabled() || mWifiManager.setWifiEnabled(false);
	}

	public void StartScan() {
		// Scan results arrive asynchronously, so getWifiList may still return results from before
		// this scan.
		mWifiManager.startScan();
	}

	public List<ScanResult> getWifiList() {
		return mWifiManager.getScanResults();
	}

	/** The connected network's SSID without quotes, or null when none is connected. */
	public String getSsid() {
		WifiInfo info = mWifiManager.getConnectionInfo();
		// A network id of -1 means no network is associated.
		if (info == null || info.getNetworkId() == -1 || info.getSSID() == null) {
			return null;
		}
		String ssid = info.getSSID();
		// The system wraps UTF-8 SSIDs in quotes, which are stripped here. The length check keeps
		// a lone quote character from being cut.
		if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		// The unknown-SSID placeholder and an empty name both count as no connection.
		return WifiManager.UNKNOWN_SSID.equals(ssid) || "".equals(ssid) ? null : ssid;
	}

	public String getSpeed() {
		WifiInfo info = mWifiManager.getConnectionInfo();
		// Speed with its unit appended, for example 72 gives "72Mbps"; with no connection info it
		// reports 0.
		return (info == null ? 0 : info.getLinkSpeed()) + WifiInfo.LINK_SPEED_UNITS;
	}

	/** The saved configuration for this SSID, or null. */
	public WifiConfiguration IsExsits(String ssid) {
		List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
		if (configs != null) {
			for (WifiConfiguration config : configs) {
				// Saved configurations store SSIDs in quotes, so the name is wrapped before
				// comparing. Hex-form SSIDs, stored without quotes, never match.
				if (("\"" + ssid + "\"").equals(config.SSID)) {
					return config;
				}
			}
		}
		return null;
	}

	/** 0 open, 2 PSK, 3 EAP. */
	public int getSecurity(BitSet allowedKeyManagement) {
		// PSK is checked first, so a configuration allowing both PSK and EAP reports 2.
		if (allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
			return 2;
		}
		if (allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
				|| allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
			return 3;
		}
		return 0;
	}

	/** The connected network's signal as a level from 0 to levels - 1. */
	public int getStrength(int levels) {
		WifiInfo info = mWifiManager.getConnectionInfo();
		// With 5 levels the result runs from 0 to 4; with no connection info it is 0.
		return info == null ? 0 : WifiManager.calculateSignalLevel(info.getRssi(), levels);
	}
}
