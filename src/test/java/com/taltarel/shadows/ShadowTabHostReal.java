package com.taltarel.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Lets the real TabHost code run, so a tab's Intent starts its child activity. */
@Implements(TabHost.class)
public class ShadowTabHostReal extends ShadowViewGroup {
}
