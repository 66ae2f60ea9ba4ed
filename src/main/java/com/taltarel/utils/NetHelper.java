/*
 * Static helpers that report whether Wi-Fi, mobile data or Bluetooth is active, and switch mobile
 * data or Bluetooth on or off. The query methods get the ConnectivityManager from the given
 * Context. They store it, and the last NetworkInfo.State they read, in shared static fields. A
 * link counts as up when its state is CONNECTED or CONNECTING. Every call overwrites the shared
 * fields, so no result carries over between calls. The setters report the outcome as a boolean
 * instead of throwing.
 */
package com.taltarel.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.lang.reflect.Method;

public class NetHelper {

	/**
	 * Reassigned from the Context on every call and shared by all methods, so it is never reused
	 * from an earlier call.
	 */
	private static ConnectivityManager connManager;
	/**
	 * Holds the state read by the most recent query.
	 */
	private static NetworkInfo.State state;
	
	//网络连接类型
    public static final int NETWORN_NONE = 0;
    /**
     * Return codes of getNetworkState.
     */
    public static final int NETWORN_WIFI = 1;
    public static final int NETWORN_MOBILE = 2;
    
	/*
	 * 获取网络当前的连接类型，然后对连接类型进行判断。
	 */
	public static int getNetworkState(Context ctx) {
		//获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
		connManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        // 获取NetworkInfo对象
        state = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
        // Wi-Fi is checked first, so with Wi-Fi connecting and mobile connected the result is
        // NETWORN_WIFI.
        if (state != null&&(state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING)){
        	return NETWORN_WIFI;
        } else if (connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null) {
            // 获取NetworkInfo对象
        	state = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
            if (state != null&&(state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING)) {
            	return NETWORN_MOBILE;
            }
        }
        
		// Reached when neither link is CONNECTED or CONNECTING, or when no mobile NetworkInfo is
		// reported.
		return NETWORN_NONE;
	}
	//whether wifi is enable
	public static boolean getWifiState(Context ctx) {
		
		boolean enable = false;
		//获取手机所有连接管理对象 
		connManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(null!=connManager){
			state = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
			
	        if (null != state && (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING)){
	        	enable = true;
	        }
		}
		
		return enable;
    }
	//whether moblie is enable
	public static boolean getMobileState(Context ctx) {
		
		boolean enable = false;
		
		//获取手机所有连接管理对象 
		connManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The mobile NetworkInfo can be null, so it is checked before its state is read.
		if(null!=connManager && null!=connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)){
			state = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
		
			if (null != state && (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING)){
				enable = true;
			}
		}

		return enable;
	}
	
	//get Blueutooth status
	public static boolean getBlueToothState(){		
		BluetoothAdapter mBlueAdapter = BluetoothAdapter.getDefaultAdapter();
		// A device with no Bluetooth adapter reports false, the same as a disabled adapter.
		if (null == mBlueAdapter || !mBlueAdapter.isEnabled()) { 
		    return false;		   
		} else {
		    return true;
		}
	}
	
	//Set GPRS disable or enable,true为打开，false为关闭
	public static boolean setMobileEnabled(Context ctx, boolean mobileEnabled) {
		connManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// Reflection reaches a ConnectivityManager method outside the public API. Any failure to
		// find or invoke it returns false.
		try {
			//直接调用隐藏API控制net
            Method method = connManager.getClass().getDeclaredMethod("setMobileDataEnabled", boolean.class);
            method.invoke(connManager, mobileEnabled);
        } catch (Exception e) {
            return false;
        }
		
		// True means only that the invoke returned without an exception.
		return true;
	}
	
	//set bluethooth disable or enable
    public static boolean setBloothEnabled(boolean enable) {
    	boolean bluetoothStatus = false;    	
        BluetoothAdapter mBlueAdapter = BluetoothAdapter.getDefaultAdapter();
    	// bluetoothStatus holds the adapter's own return from enable or disable, and stays false
    	// when there is no adapter.
    	try{
    	    if (null != mBlueAdapter) {
    	    	if (enable)
    	    		bluetoothStatus = mBlueAdapter.enable();
    	    	else
    	    		bluetoothStatus = mBlueAdapter.disable();
    	    }
    	} catch (Exception e){
    		// Any exception from the adapter call is reported as false.
    		return false;
    	}
        return bluetoothStatus;
    }
}
