/*
 * CheckedTextView that sets its text size, in scaled pixels, from a static value shared by every
 * instance once the super constructor has run, overriding any XML size; setGlobalSize reaches only
 * views built later, and the default is 12.
 */
package com.telsavia.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

public class SCheckedTextView extends CheckedTextView {
    private static final float DEFAULT_TEXT_SIZE = 12;
    private static float textSize = DEFAULT_TEXT_SIZE;

    public SCheckedTextView(Context context) {
        super(context);
        setTextSize(textSize);
    }
    public SCheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextSize(textSize);
    }    
    public SCheckedTextView(Context context, AttributeSet attrs, int defStyle) {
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
