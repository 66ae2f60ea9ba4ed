/*
 * Plain stand-in for Baidu's push SDK (not the real library): there is no push server here, so a
 * bind or an unbind is answered at once, as a successful result broadcast to the app's own push
 * receiver (action ACTION_RECEIVE, extras method, error_msg and content).
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class PushManager {

	public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
	/** A pushed message, with the text in the extra message_string. */
	public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";
	public static final String METHOD_BIND = "method_bind";
	public static final String METHOD_UNBIND = "method_unbind";

	private static final Map<Integer, CustomPushNotificationBuilder> builders = new HashMap<Integer, CustomPushNotificationBuilder>();

	/** loginType 0 binds with an API key, 1 with a signed-in user's access token. */
	public static void startWork(Context context, int loginType, String key) {
		// Unlike Baidu's SDK, whose ids come from its server, here appid and user_id are hashes of
		// the key and loginType, and channel_id is the current time in milliseconds.
		String content = "{\"response_params\":{\"appid\":\"" + Math.abs(key.hashCode())
				+ "\",\"channel_id\":\"" + System.currentTimeMillis() + "\",\"user_id\":\""
				+ Math.abs((loginType + key).hashCode()) + "\"}}";
		answer(context, METHOD_BIND, content);
	}

	public static void stopWork(Context context) {
		answer(context, METHOD_UNBIND, "{}");
	}

	public static void setNotificationBuilder(Context context, int id, CustomPushNotificationBuilder builder) {
		builders.put(id, builder);
	}

	private static void answer(Context context, String method, String content) {
		Intent intent = new Intent(ACTION_RECEIVE);
		intent.setPackage(context.getPackageName());
		intent.putExtra("method", method);
		intent.putExtra("error_msg", 0);
		intent.putExtra("content", content);
		context.sendBroadcast(intent);
	}
}
