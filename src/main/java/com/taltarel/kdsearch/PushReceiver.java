/*
 * Turns push SDK broadcasts into a single app broadcast. Messages are forwarded directly. Bind and
 * unbind results update the stored bind flag only on success but are forwarded either way, so
 * listeners also learn of failures. Broadcasts with any other method are ignored.
 */
package com.taltarel.kdsearch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.baidu.android.pushservice.PushManager;
import com.taltarel.utils.PushHelper;

/**
 * Takes the push SDK's bind, unbind and message results, stores the bind flag, and passes them on
 * to the app as ACTION_STATE with msgtype onBind, onUnbind or onMessage and a non-null msgdata.
 */
public class PushReceiver extends BroadcastReceiver {

	public static final String ACTION_STATE = "com.taltarel.kdsearch.action.PUSH_STATE";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (PushManager.ACTION_MESSAGE.equals(intent.getAction())) {
			pass(context, "onMessage", intent.getStringExtra("message_string"));
			return;
		}
		String method = intent.getStringExtra("method");
		// The error code arrives under error_msg. 0, which is also the default when the extra is
		// absent, means success.
		boolean ok = intent.getIntExtra("error_msg", 0) == 0;
		String content = intent.getStringExtra("content");
		if (PushManager.METHOD_BIND.equals(method)) {
			if (ok) {
				PushHelper.setBind(context, true);
			}
			pass(context, "onBind", content);
		} else if (PushManager.METHOD_UNBIND.equals(method)) {
			if (ok) {
				PushHelper.setBind(context, false);
			}
			pass(context, "onUnbind", content);
		}
	}

	private void pass(Context context, String msgtype, String msgdata) {
		Intent state = new Intent(ACTION_STATE);
		// setPackage limits delivery to receivers inside this app.
		state.setPackage(context.getPackageName());
		state.putExtra("msgtype", msgtype);
		state.putExtra("msgdata", msgdata == null ? "" : msgdata);
		context.sendBroadcast(state);
	}
}
