// Plain stand-in for Baidu's location SDK: it hands on the fix of Android's LocationManager.
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation poiLocation);
}
