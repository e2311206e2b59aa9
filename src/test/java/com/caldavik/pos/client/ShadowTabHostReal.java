package com.caldavik.pos.client;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Part of the Android host: Robolectric's own TabHost builds no tab strip, so the real TabHost runs. */
@Implements(TabHost.class)
public class ShadowTabHostReal extends ShadowViewGroup {
	/** The real TabSpec belongs to the real TabHost. */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
