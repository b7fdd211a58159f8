/*
 * Builds a spannable copy of a text with a foreground-colour span over each case-insensitive match
 * of the trimmed keyword, in the theme colour read at call time, and shows it.
 */
package com.netease.cloudmusic.theme.ui;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

/**
 * Shows a text with every occurrence of a search keyword (any case) in the theme colour.
 */
public class CustomThemeHighlightTextView extends CustomThemeTextView {

    public CustomThemeHighlightTextView(Context context) {
        super(context);
    }

    public CustomThemeHighlightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHighlightText(CharSequence text, String keyword) {
        // The colour is fixed into the spans here, so a later theme change does not recolour text
        // already set.
        setText(highlight(text, keyword, ThemeColorHelper.theme().getThemeColor()));
    }

    public void setTextWithHighlight(CharSequence text, String keyword) {
        setHighlightText(text, keyword);
    }

    static CharSequence highlight(CharSequence text, String keyword, int color) {
        // A blank keyword returns the text as is, which also keeps the loop below from matching
        // the empty string at the same index forever.
        if (text == null || keyword == null || keyword.trim().length() == 0) {
            return text;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        String lower = text.toString().toLowerCase();
        String key = keyword.trim().toLowerCase();
        int from = 0;
        int index;
        while ((index = lower.indexOf(key, from)) >= 0) {
            builder.setSpan(new ForegroundColorSpan(color), index, index + key.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Searching resumes after each match, so matches never overlap: "Hello hello" with
            // keyword " HE " gives key "he" and spans 0–2 and 6–8.
            from = index + key.length();
        }
        return builder;
    }
}
