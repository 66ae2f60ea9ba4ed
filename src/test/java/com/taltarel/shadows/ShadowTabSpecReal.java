package com.taltarel.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Lets the real TabSpec code run. */
@Implements(TabHost.TabSpec.class)
public class ShadowTabSpecReal {
}
