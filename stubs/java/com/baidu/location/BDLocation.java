// Plain stand-in for Baidu's location SDK: it hands on the fix of Android's LocationManager.
package com.baidu.location;

/**
 * 一次定位结果；由 LocationClient 填写。
 */
public class BDLocation {
	public static final int TypeGpsLocation = 61;
	public static final int TypeNetWorkLocation = 161;

	double latitude;
	double longitude;
	int locType;
	String street;
	String city;

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public int getLocType() {
		return locType;
	}

	public String getStreet() {
		return street;
	}

	public String getCity() {
		return city;
	}
}
