/*
 * Builds platform alert dialogs through a Builder that only records a title, a message, the
 * cancelable flag and two button texts with their listeners, then applies them to a new dialog in
 * create. Text can be given as a CharSequence or as a resource id, which the builder's context
 * resolves when the setter is called. show is create followed by showing the dialog. Every create
 * or show call makes a new dialog from the current settings, so one builder can produce several
 * dialogs.
 */
package com.WelvoVik.HoloEverywhere;

import android.content.Context;
import android.content.DialogInterface;

/**
 * The app's alert dialog: the platform's, built by its own Builder.
 */
public class AlertDialog extends android.app.AlertDialog {

    /**
     * Protected, so dialogs are normally made through Builder, which can reach it because it is
     * nested in this class.
     */
    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        /**
         * Defaults to true, so the dialog can be cancelled unless setCancelable(false) is called.
         */
        private boolean cancelable = true;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(int titleId) {
            // The id is resolved at once; context.getText throws Resources.NotFoundException for
            // an id with no resource.
            return setTitle(context.getText(titleId));
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(int messageId) {
            return setMessage(context.getText(messageId));
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            return setPositiveButton(context.getText(textId), listener);
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            return setNegativeButton(context.getText(textId), listener);
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(context);
            if (title != null) {
                dialog.setTitle(title);
            }
            // Set even when null, whereas a title is applied only when one was given.
            dialog.setMessage(message);
            dialog.setCancelable(cancelable);
            // A button is added only when its text is set; a listener given with null text is
            // dropped.
            if (positiveText != null) {
                dialog.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
            }
            if (negativeText != null) {
                dialog.setButton(BUTTON_NEGATIVE, negativeText, negativeListener);
            }
            return dialog;
        }

        public AlertDialog show() {
            AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
