package com.telsavia.service;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.telsavia.widget.LibraryWidget;

/**
 * On broadcast, redraws every placed LibraryWidget instance and then starts the library service
 * with a forced update.
 */
public class MyStartupIntentReceiver extends BroadcastReceiver {
	final String LOG_TAG = "BROADCASTRECEIVER";
	
	@Override
	public void onReceive(Context context, Intent intent) {

		/**
		 * Update Widget to Last Update
		 */
		AppWidgetManager gm = AppWidgetManager.getInstance(context);
		ComponentName thisWidget = new ComponentName(context, LibraryWidget.class);

		int[] appWidgetIds = gm.getAppWidgetIds(thisWidget);
		LibraryWidget libraryWidget = new LibraryWidget();
		for (int i=0; i<appWidgetIds.length; i++) {
			libraryWidget.updateAppWidget(context, gm, appWidgetIds[i]);
		}
		
		/**
		 * Start LibraryIntentService
		 */

		Intent intentService = new Intent();
		Log.d(LOG_TAG, "Start broadreceiver");
		// The service is started by its action string within this app's package, with forceUpdate
		// set to true.
		intentService.setAction("com.telsavia.service.LibraryIntentService");
		intentService.setPackage(context.getPackageName());
		intentService.putExtra("forceUpdate", true);
		context.startService(intentService);
	}
}
