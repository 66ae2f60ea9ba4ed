/*
 * Fills process-wide static settings when the application starts: the version-file address built
 * from the domain, the installed package's version name and code, and a home directory. Other
 * classes read these statics directly. Values set here, such as mServerLatestUrl and mHomeDir,
 * hold their defaults until onCreate has run.
 */
package com.taltarel.kdsearch;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

/**
 * Application-wide settings: database name, server addresses, this build's version and the
 * download folder.
 */
public class BaseApplication extends Application {

	public static String SQLiteName = "kdsearch.db";
	public static String mDomain = "http://www.taltarel.com";
	/** Address of the version file; null until onCreate has run. */
	public static String mServerLatestUrl = null;
	public static String mVersionName = "";
	public static int mVersionCode = 0;
	public static String mHomeDir;

	@Override
	public void onCreate() {
		super.onCreate();
		mServerLatestUrl = mDomain + "/express-android-latest.xml";
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			mVersionName = info.versionName;
			mVersionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		File dir = getExternalFilesDir(null);
		// getExternalFilesDir returns null when external storage is unavailable, so internal app
		// storage is used instead.
		if (dir == null) {
			dir = getFilesDir();
		}
		dir.mkdirs();
		mHomeDir = dir.getAbsolutePath();
	}
}
