package com.telsavia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.telsavia.connections.HttpsService;
import com.telsavia.service.LibraryIntentService;

import java.io.IOException;
import java.util.HashMap;

import org.jsoup.Connection;

/**
 * Receives GCM callbacks and, on registration, tells the push server about a new registration id.
 */
public class GCMIntentService extends GCMBaseIntentService {

    /**
     * GCM Sender ID, this is required to authenticate your app with Google's GCM Server
     */
    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Shared preferences key for registration id
     */
    public static final String PREF_REGISTRATION_ID = "reg_id";
    
    /**
     * The base class registers with this sender id.
     */
    public GCMIntentService() {
        super(GCM_SENDER_ID);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.d("GCMBaseIntentService", "Device registered: regId = " + registrationId);
        GCMRegistrar.setRegisteredOnServer(context, true);
        
        String urlCreate = "http://push.example/la_write.php";
        String urlDelete = "http://push.example/la_delete.php";

        /*
         * Update registration info on server - this indicates we are ready to
         * receive push notifications
         */
        Log.d("GCMBaseIntentService",
                "Completing C2DM registration for registration id ["
                        + registrationId + "]");

        //check if reg id change
        //write to server if changed
        // - get old reg id from local cache
        // - write new reg id to server
        // - delete old reg id from server
        // - update local cache
        Context localContext = getApplicationContext();
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(localContext);
        // The server is contacted only when the received id differs from the stored one.
        String storedRegId = preferences.getString(PREF_REGISTRATION_ID, "");
                if (!storedRegId.equals(registrationId)) {
                    //reg id changed
                    try {   
                        //write to server
                        Log.d("GCMBaseIntentService",
                                "REG ID changed, write to server");
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("regid", registrationId);
                        HttpsService service = new HttpsService();
                        // The new id is written before the old one is deleted, so the server
                        // always has at least one id for this device.
                        Connection conn = service.getConnection(urlCreate, params,
                                Connection.Method.POST, null, false);
                        
                        conn.execute();
                        
                        //delete old reg id from server
                        Log.d("GCMBaseIntentService",
                                "Delete old reg id:" + storedRegId);
                        
                        HashMap<String, String> oldParams = new HashMap<String, String>();
                        oldParams.put("regid", storedRegId);
                        Log.d("GCMBaseIntentService", "Delete old reg id success");
                        // The same service object is reused for the delete request, with the old
                        // id.
                        conn = service.getConnection(urlDelete, oldParams, Connection.Method.POST, null, false);
                        conn.execute();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The stored id stays the old one, so the next registration sends again.
                        return;
                    }
                    //update local copy of current reg id
                    SharedPreferences.Editor prefsEditor = preferences.edit();
                    prefsEditor.putString(PREF_REGISTRATION_ID, registrationId);
                    prefsEditor.commit();
                } else {
                    Log.d("GCMBaseIntentService", "C2DM REG ID same, skip write to server");
                }
        GCMRegistrar.setRegisteredOnServer(getBaseContext(), true);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {

    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Intent updates = new Intent(context, LibraryIntentService.class);
        updates.setAction(LibraryIntentService.SHOWMESSAGE_ACTION);
        updates.putExtra("MessageContent", intent.getStringExtra("MessageContent"));
        context.startService(updates);
    }

    @Override
    protected void onError(Context context, String errorId) {

    }  

}
