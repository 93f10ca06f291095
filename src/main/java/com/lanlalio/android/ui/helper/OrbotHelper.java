package com.lanlalio.android.ui.helper;

import android.content.pm.PackageManager;

import com.lanlalio.android.data.Application;

public class OrbotHelper {
    public  static final String URI_ORBOT = "org.torproject.android";

    /**
     * Only whether the package exists is checked. NameNotFoundException is the sole signal for
     * "not installed".
     */
    public static boolean isOrbotInstalled()
    {
        boolean installed = true;
        PackageManager packageManager = Application.getInstance().getPackageManager();
        try {
            packageManager.getPackageInfo(URI_ORBOT, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }

        return installed;
    }
}
