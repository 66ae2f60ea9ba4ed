/*
 * Plain stand-in for Baidu's push SDK (not the real library): keeps the debug switch only.
 */
package com.baidu.android.pushservice;

import android.content.Context;

public class PushSettings {

	static boolean debugMode = false;

	public static void enableDebugMode(Context context, boolean debug) {
		debugMode = debug;
	}
}
