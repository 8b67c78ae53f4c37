/*
 * Deprecated Dialog subclass whose two constructors pass the context and optional theme straight
 * to Dialog.
 */
package com.WelvoVik.HoloEverywhere;

import android.content.Context;

@Deprecated
public class DialogHolo extends Dialog {
    @Deprecated
    public DialogHolo(Context context) {
        super(context);
    }

    @Deprecated
    public DialogHolo(Context context, int themeResId) {
        super(context, themeResId);
    }
}
