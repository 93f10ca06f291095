/*
 * Text helpers for display, using the default locale and the application context.
 */
package com.lanlalio.android.utils;

import android.text.format.DateUtils;

import com.lanlalio.android.data.Application;

import java.util.Date;
import java.util.Locale;

public class StringUtils {

    public static String toUpperCase(String value) {
        return value.toUpperCase(Locale.getDefault());
    }

    /**
     * The time for today, else date and time.
     */
    public static String getSmartTimeText(Date date) {
        // A null date gives an empty string rather than an exception.
        if (date == null)
            return "";
        int flags = DateUtils.FORMAT_SHOW_TIME;
        // A timestamp from yesterday also gets FORMAT_SHOW_DATE, giving date and time.
        if (!DateUtils.isToday(date.getTime()))
            flags |= DateUtils.FORMAT_SHOW_DATE;
        return DateUtils.formatDateTime(Application.getInstance(), date.getTime(), flags);
    }
}
