package com.android.quasatro.core.uis.views;

import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * Text looks taken from resources.
 */
public final class TextStyles {

    private TextStyles() {
    }

    // Colours the view's text with the colour resource (a state's colour, e.g. idle or recording).
    public static void apply(TextView view, int colorRes) {
        view.setTextColor(ContextCompat.getColor(view.getContext(), colorRes));
    }
}
