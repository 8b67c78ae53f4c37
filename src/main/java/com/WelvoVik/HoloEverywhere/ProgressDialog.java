/*
 * Platform progress dialog built from a context alone, with no behaviour added.
 */
package com.WelvoVik.HoloEverywhere;

import android.content.Context;

/**
 * The app's progress dialog: the platform's.
 */
public class ProgressDialog extends android.app.ProgressDialog {
    public ProgressDialog(Context context) {
        super(context);
    }
}
