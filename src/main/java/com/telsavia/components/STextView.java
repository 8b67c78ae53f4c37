/*
 * TextView whose constructors apply one size shared by all instances and set through
 * setGlobalSize.
 */
package com.telsavia.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view sized from one class-wide value, which defaults to 12.
 */
public class STextView extends TextView {
    /**
     * Used until LibraryTabWidget sets the size from the font size preference, which it does
     * before its views are made.
     */
    private static final float DEFAULT_TEXT_SIZE = 12;
    /**
     * This field is public, so it can also be assigned directly. Either way, only views created
     * later pick it up.
     */
    public static float textSize = DEFAULT_TEXT_SIZE;
    
    public STextView(Context context) {
        super(context);
        // setTextSize(float) reads the value as scaled pixels, and because it runs after super it
        // overrides any size from XML attributes.
        setTextSize(textSize);
    }
    public STextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextSize(textSize);
    }
    public STextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTextSize(textSize);
    }

    public static void setGlobalSize(float size) {
        textSize = size;
    }

    public static float getGlobalSize() {
        return textSize;
    }
}
