// Plain stand-in for Baidu's location SDK: it hands on the fix of Android's LocationManager.
package com.baidu.location;

/**
 * 定位参数；只保留 LocationClient 用到的几项，其余设置不起作用。
 */
public class LocationClientOption {
	//同时向 GPS 要位置
	boolean openGps;
	//"all" 时用 Geocoder 查地址
	String addrType = "";
	//更新间隔，毫秒
	int scanSpan;

	public void setOpenGps(boolean open) {
		openGps = open;
	}

	public void setAddrType(String type) {
		addrType = type;
	}

	public void setScanSpan(int span) {
		scanSpan = span;
	}

	//坐标不做转换，原样给出 LocationManager 的经纬度
	public void setCoorType(String type) {
	}

	public void setServiceName(String name) {
	}

	public void setPriority(int priority) {
	}

	public void disableCache(boolean disable) {
	}
}
