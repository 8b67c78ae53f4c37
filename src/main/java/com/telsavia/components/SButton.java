/*
 * Button whose text size, in scaled pixels, comes from one static value shared by all instances
 * and applied after the super constructor, so it replaces any XML text size; setGlobalSize affects
 * only buttons constructed afterwards, default 12.
 */
package com.telsavia.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class SButton extends Button {
    private static final float DEFAULT_TEXT_SIZE = 12;
    private static float textSize = DEFAULT_TEXT_SIZE;
    
    public SButton(Context context) {
        super(context);
        setTextSize(textSize);
    }
    public SButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextSize(textSize);
    }
    public SButton(Context context, AttributeSet attrs, int defStyle) {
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
