/*
 * Replaces text smileys with picture spans on a Spannable made by newSpannable; getSmiledText
 * marks up and returns that same object.
 */
package com.lanlalio.android.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ImageSpan;

import com.omerta.lanlalio.R;

/**
 * Text smileys shown as pictures.
 */
public class Emoticons {

    /**
     * Paired by index with PICTURES, so both arrays must keep the same length and order.
     */
    private static final String[] SMILEYS = {":)", ":(", ";)"};
    private static final int[] PICTURES = {R.drawable.emo_smile, R.drawable.emo_sad, R.drawable.emo_wink};

    public static Spannable newSpannable(CharSequence text) {
        return Spannable.Factory.getInstance().newSpannable(text);
    }

    /**
     * Puts a picture over each smiley that has none yet.
     */
    public static Spannable getSmiledText(Context context, Spannable spannable) {
        String text = spannable.toString();
        for (int i = 0; i < SMILEYS.length; i++)
            for (int start = text.indexOf(SMILEYS[i]); start >= 0; start = text.indexOf(SMILEYS[i], start + 1)) {
                int end = start + SMILEYS[i].length();
                if (spannable.getSpans(start, end, ImageSpan.class).length == 0)
                    spannable.setSpan(new ImageSpan(context, PICTURES[i]), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        return spannable;
    }
}
