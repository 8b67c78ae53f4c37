/*
 * Stand-in for the Google Mobile Ads AdView, which no registry here serves. It is a plain view
 * that shows a grey "Ad" box where the ad would be; it loads nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * This stub is a TextView, whereas the library's AdView is a ViewGroup that holds the ad.
 */
public class AdView extends TextView {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
    }

    /** Takes the request; the stand-in has no ad server to ask. */
    public void loadAd(AdRequest request) {
    }
}
