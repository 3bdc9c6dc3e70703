package com.calvatia.ringing.flashlight.myapp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The app-name label of the app grids. No font is named for it, so it keeps the default one.
 */
public class FontTextView extends TextView {

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
