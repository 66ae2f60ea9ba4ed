/*
 * From SDK 34 on, this replaces a hidden framework check, so activity launches never take the
 * sandbox path. isInAndroidSdk = false because the class is not in the public SDK.
 */
package com.taltarel.shadows;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** SDK 35's performLaunchActivity asks this with a null system context: no intent is a sandbox's. */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
		isInAndroidSdk = false, minSdk = 34)
public class ShadowSdkSandboxActivityAuthority {

	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
