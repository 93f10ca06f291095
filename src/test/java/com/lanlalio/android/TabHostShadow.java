/*
 * Each shadow here takes effect only once it is named in a Robolectric config, and extending
 * ShadowViewGroup keeps the usual view-group shadowing for everything else.
 */
package com.lanlalio.android;

import android.widget.TabHost;
import android.widget.TabWidget;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Stands in for Robolectric's own TabHost shadows, which fake the tabs and looks the tab widget up
 * in the activity, where a fragment's view is not yet attached in onCreateView. The real TabHost
 * runs, and its widget is the one inside it.
 */
@Implements(TabHost.class)
public class TabHostShadow extends ShadowViewGroup {

    @RealObject
    private TabHost realTabHost;

    @Implementation
    protected TabWidget getTabWidget() {
        // findViewById searches only the host and its descendants, so this works before the host
        // is attached to a window, and it returns null when no descendant has the tabs id.
        return realTabHost.findViewById(android.R.id.tabs);
    }

    /** Lets the real TabSpec run too, instead of Robolectric's fake. */
    @Implements(TabHost.TabSpec.class)
    public static class TabSpecShadow {
    }
}
