package com.taltarel.shadows;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;

/** Lets the real TabActivity code run. */
@Implements(TabActivity.class)
public class ShadowTabActivityReal extends ShadowActivityGroupReal {
}
