/*
 * Stores the push bind flag and the sign-in state, access token and user name in one private
 * preferences file. Each setter uses commit, which writes to disk before returning. Getters fall
 * back to false or an empty string when nothing has been saved. The receiver and the screens share
 * this state only through this class.
 */
package com.taltarel.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Push and sign-in state kept in SharedPreferences.
 */
public class PushHelper {

	private static final String PREFS = "push_settings";

	private static SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static boolean hasBind(Context ctx) {
		return prefs(ctx).getBoolean("bind", false);
	}

	public static void setBind(Context ctx, boolean bind) {
		prefs(ctx).edit().putBoolean("bind", bind).commit();
	}

	public static boolean hasLogin(Context ctx) {
		return prefs(ctx).getBoolean("login", false);
	}

	public static void setLogin(Context ctx, boolean login) {
		prefs(ctx).edit().putBoolean("login", login).commit();
	}

	public static String getAccessToken(Context ctx) {
		return prefs(ctx).getString("access_token", "");
	}

	public static void setAccessToken(Context ctx, String token) {
		prefs(ctx).edit().putString("access_token", token).commit();
	}

	public static String getLoginUser(Context ctx) {
		return prefs(ctx).getString("login_user", "");
	}

	public static void setLoginUser(Context ctx, String user) {
		prefs(ctx).edit().putString("login_user", user).commit();
	}
}
