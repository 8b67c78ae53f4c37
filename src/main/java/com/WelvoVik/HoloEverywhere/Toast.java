/*
 * Platform toast with a public context constructor; everything else is inherited unchanged.
 */
package com.WelvoVik.HoloEverywhere;

import android.content.Context;

/**
 * The app's toast: the platform's, whose makeText and LENGTH_ constants it inherits.
 */
public class Toast extends android.widget.Toast {
    public Toast(Context context) {
        super(context);
    }
}
