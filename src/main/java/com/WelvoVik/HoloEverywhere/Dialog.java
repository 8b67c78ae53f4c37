/*
 * Platform dialog with the two usual constructors; the second passes a theme resource id straight
 * to the platform.
 */
package com.WelvoVik.HoloEverywhere;

import android.content.Context;

/**
 * The app's dialog: the platform's, with an optional theme.
 */
public class Dialog extends android.app.Dialog {
    public Dialog(Context context) {
        super(context);
    }

    public Dialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
