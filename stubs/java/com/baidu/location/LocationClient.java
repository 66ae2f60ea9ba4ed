// Plain stand-in for Baidu's location SDK: it hands on the fix of Android's LocationManager.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 定位客户端：向 LocationManager 要网络（可选 GPS）位置，在主线程交给监听者。
 */
@SuppressWarnings("deprecation")
public class LocationClient {
	private final LocationManager mManager;
	private final Geocoder mGeocoder;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final ArrayList<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	//每个 provider 各用一个监听，新系统上同一监听的再次注册会替换前一次
	private final Updates mNetwork = new Updates(BDLocation.TypeNetWorkLocation);
	private final Updates mGps = new Updates(BDLocation.TypeGpsLocation);
	private LocationClientOption mOption = new LocationClientOption();
	private boolean mStarted;

	public LocationClient(Context context) {
		mManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		mGeocoder = new Geocoder(context);
	}

	//替身不需要密钥
	public void setAK(String ak) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	public boolean isStarted() {
		return mStarted;
	}

	public void start() {
		if (mStarted)
			return;
		mStarted = true;
		listen(LocationManager.NETWORK_PROVIDER, mNetwork);
		if (mOption.openGps)
			listen(LocationManager.GPS_PROVIDER, mGps);
	}

	public void stop() {
		mStarted = false;
		mManager.removeUpdates(mNetwork);
		mManager.removeUpdates(mGps);
	}

	/**
	 * 取最近一次网络位置（没有再取 GPS），有就交给监听者。
	 */
	public void requestLocation() {
		if (!mStarted)
			return;
		// Unlike Baidu's SDK, which asks for a fresh fix, this only replays LocationManager's last
		// known one.
		Location fix = mManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		int type = BDLocation.TypeNetWorkLocation;
		if (fix == null && mOption.openGps) {
			fix = mManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			type = BDLocation.TypeGpsLocation;
		}
		if (fix != null)
			deliver(fix, type);
	}

	private void listen(String provider, LocationListener listener) {
		try {
			mManager.requestLocationUpdates(provider, Math.max(0, mOption.scanSpan),
					0, listener, Looper.getMainLooper());
		} catch (RuntimeException e) {
			// 没有该 provider 或没有权限
		}
	}

	private void deliver(final Location fix, final int type) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!mStarted)
					return;
				BDLocation loc = new BDLocation();
				loc.latitude = fix.getLatitude();
				loc.longitude = fix.getLongitude();
				loc.locType = type;
				if ("all".equals(mOption.addrType))
					address(loc);
				for (BDLocationListener l : new ArrayList<BDLocationListener>(mListeners))
					l.onReceiveLocation(loc);
			}
		});
	}

	//用 Geocoder 补城市和街道
	private void address(BDLocation loc) {
		try {
			List<Address> list = mGeocoder.getFromLocation(loc.latitude,
					loc.longitude, 1);
			if (list != null && !list.isEmpty()) {
				Address a = list.get(0);
				loc.city = a.getLocality() != null ? a.getLocality() : a.getAdminArea();
				loc.street = a.getThoroughfare() != null ? a.getThoroughfare() : a
						.getAddressLine(0);
			}
		} catch (IOException | IllegalArgumentException e) {
		}
	}

	private class Updates implements LocationListener {
		private final int type;

		Updates(int type) {
			this.type = type;
		}

		@Override
		public void onLocationChanged(Location location) {
			if (mStarted)
				deliver(location, type);
		}
	}
}
