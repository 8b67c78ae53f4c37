/*
 * Stand-in for the GCM client library (com.google.android.gcm), which no registry serves. It keeps
 * the registration id and the server flag in the app's preferences and sends the register intent
 * to the push service, which no device here runs.
 */
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public final class GCMRegistrar {

    private static final String PREFERENCES = "com.google.android.gcm";

    private GCMRegistrar() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Unlike the library, this stub never drops the stored id after an app upgrade; it returns
     * whatever was last saved.
     */
    public static String getRegistrationId(Context context) {
        return preferences(context).getString("regId", "");
    }

    static void setRegistrationId(Context context, String registrationId) {
        preferences(context).edit().putString("regId", registrationId).commit();
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        preferences(context).edit().putBoolean("onServer", flag).commit();
    }

    /** Asks the push service for a registration id; its answer comes back to GCMBaseIntentService. */
    public static void register(Context context, String senderId) {
        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
        intent.setPackage("com.google.android.gsf");
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        intent.putExtra("sender", senderId);
        context.startService(intent);
    }
}
