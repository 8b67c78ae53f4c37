/*
 * Stand-in for the GCM client library (com.google.android.gcm), which no registry serves. It
 * hands the push service's registration and message intents to the app's callbacks; there is no
 * Google push service behind it.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Unlike the GCM library, this stub never retries a failed registration, takes no wake lock and
 * ignores any other action; every error goes straight to onError.
 */
public abstract class GCMBaseIntentService extends IntentService {

    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String ACTION_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";

    protected GCMBaseIntentService(String senderId) {
        super("GCMIntentService-" + senderId);
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    @Override
    protected final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        if (ACTION_REGISTRATION.equals(intent.getAction())) {
            String registrationId = intent.getStringExtra("registration_id");
            if (intent.getStringExtra("error") != null) {
                onError(context, intent.getStringExtra("error"));
            } else if (intent.getStringExtra("unregistered") != null) {
                String oldId = GCMRegistrar.getRegistrationId(context);
                GCMRegistrar.setRegistrationId(context, "");
                onUnregistered(context, oldId);
            } else if (registrationId != null) {
                GCMRegistrar.setRegistrationId(context, registrationId);
                onRegistered(context, registrationId);
            }
        } else if (ACTION_MESSAGE.equals(intent.getAction())) {
            onMessage(context, intent);
        }
    }
}
