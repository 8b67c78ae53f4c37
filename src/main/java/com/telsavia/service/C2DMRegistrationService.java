/*
 * Handles push-messaging registration on an IntentService worker thread, one intent at a time,
 * choosing the handler from the intent's action. Register and unregister requests are forwarded as
 * service intents to the push service package. Each carries a PendingIntent that identifies this
 * app, and registration also sends the sender id. The two completion actions go to their own
 * methods, and registration completion takes the id from the intent's "registration_id" extra.
 */
package com.telsavia.service;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

public class C2DMRegistrationService extends IntentService {
	
    private static final String TAG = C2DMRegistrationService.class.getSimpleName();

    public C2DMRegistrationService() {
        // The sender id string also serves as the name of the IntentService worker thread.
        super(GCM_SENDER_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();

        if (REGISTER_ACTION.equals(action)) {
            registerForC2dm();
        } else if (COMPLETE_REGISTER_ACTION.equals(action)) {
            completeC2dmRegistration(intent.getStringExtra(REGISTRATION_ID_INTENT_EXTRA_KEY));
        } else if (UNREGISTER_ACTION.equals(action)) {
            unregisterFromC2dm();
        } else if (COMPLETE_UNREGISTER_ACTION.equals(action)) {
            completeC2dmUnregistration();
        } else {
            // A null or unknown action is only logged; the intent is dropped without an error.
            Log.w(TAG, "Unexpected action [" + action + "]");
        }
    }

    private void registerForC2dm() {
        try {
            Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
            // Service intents must name their package; the push service lives in this one.
            intent.setPackage("com.google.android.gsf");
            // The "app" extra carries a PendingIntent that identifies the calling app; the wrapped
            // intent is empty and uses request code 0. Immutable, so no receiver can fill it in.
            intent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            intent.putExtra("sender", GCM_SENDER_ID);
            startService(intent);
        } catch (Exception e) {
            Log.e(TAG, "Failed to get C2DM registration email", e);
        }
    }

    private void completeC2dmRegistration(String c2dmRegistrationId) {
    }

    /**
     * Unlike registration, this has no catch, so an exception from startService leaves
     * onHandleIntent.
     */
    private void unregisterFromC2dm() {
        Intent intent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
        intent.setPackage("com.google.android.gsf");
        intent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        super.startService(intent);
    }

    private void completeC2dmUnregistration() {
    }

    /**
     * Callers must start this service with one of these four actions, or onHandleIntent only logs
     * a warning.
     */
    public static final String REGISTER_ACTION = "com.telsavia.REGISTER";
    public static final String COMPLETE_REGISTER_ACTION = "com.telsavia.COMPLETE_REGISTER";
    public static final String UNREGISTER_ACTION = "com.telsavia.UNREGISTER";
    public static final String COMPLETE_UNREGISTER_ACTION = "com.telsavia.COMPLETE_UNREGISTER";
    public static final String REGISTRATION_ID_INTENT_EXTRA_KEY = "registration_id";
    public static final String PREF_REGISTRATION_ID = "reg_id";
    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
}
