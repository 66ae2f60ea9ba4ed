package com.taltarel.shadows;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;

/** Lets the real ActivityGroup code (its LocalActivityManager) run. */
@Implements(ActivityGroup.class)
public class ShadowActivityGroupReal extends ShadowActivityParent {
}
