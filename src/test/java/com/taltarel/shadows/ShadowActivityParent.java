/*
 * This shadow is registered for Activity, so it covers every activity, and ShadowActivityGroupReal
 * and ShadowTabActivityReal inherit it.
 */
package com.taltarel.shadows;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** getParent() falls back to the real mParent, which LocalActivityManager sets for tab children. */
@Implements(Activity.class)
public class ShadowActivityParent extends ShadowActivity {

	@RealObject
	private Activity realActivity;

	@Implementation
	@Override
	public Activity getParent() {
		Activity parent = super.getParent();
		// A top-level activity has neither, so null is returned; the field is read by its private
		// name.
		return parent != null ? parent : (Activity) ReflectionHelpers.getField(realActivity, "mParent");
	}
}
