/*
 * Home-screen widget that shows a themed layout with three click targets and asks
 * LibraryIntentService to refresh data. Both onUpdate and every broadcast reaching onReceive go
 * through updateOnChange. That method redraws each widget instance with updateAppWidget, then sets
 * a one-shot alarm 10 ms ahead that starts the service without forcing an update. The layout
 * follows the theme stored in Preferences. The barcode button and logo open LibraryTabWidget, and
 * the updated-time text starts the service with a forced update.
 */
package com.telsavia.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.telsavia.LibraryTabWidget;
import com.telsavia.Preferences;
import com.telsavia.R;
import com.telsavia.service.LibraryIntentService;
import com.telsavia.util.Utils;

import java.util.Calendar;

public class LibraryWidget extends AppWidgetProvider {
    /**
     * Set as the barcode intent's action, so that launch differs from the logo's, which has no
     * action.
     */
    public static String BARCODE_BUTTON_CLICK_ACTION = "BARCODEBUTTON";
    public static String ACTION_PHONE_BOOTED = "PHONEBOOTED";
    /**
     * Static, so one Preferences object, created on first use, serves every provider instance in
     * the process.
     */
    private static Preferences preferences;
    private PendingIntent pendingIntent;
    final String LOG_TAG = "APPWIDGET";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d(LOG_TAG, "START ONUPDATE");
        updateOnChange(appWidgetIds, context, appWidgetManager);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        Log.d(LOG_TAG, "START ONRECEIVE");

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, LibraryWidget.class));
        // Runs for any broadcast, whatever its action. For an update broadcast, super.onReceive
        // then calls onUpdate, so updateOnChange runs twice.
        updateOnChange(appWidgetIds, context, appWidgetManager);
        super.onReceive(context, intent);
    }

    public void updateOnChange(int[] appWidgetIds, Context context, AppWidgetManager appWidgetManager) {
        int appWidgetId = 0;
        // A null array skips both the redraw and the alarm, while an empty array still sets the
        // alarm.
        if (appWidgetIds != null) {
            // update each of the widgets
            for (int i = 0, N = appWidgetIds.length; i < N; ++i) {
                appWidgetId = appWidgetIds[i];
                updateAppWidget(context, appWidgetManager, appWidgetId);
            }

            Intent myIntent = new Intent(context, LibraryIntentService.class);
            myIntent.putExtra("fromActivity",true);
            myIntent.putExtra("forceUpdate",false);
            // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each call, and
            // setting an alarm with it replaces the earlier one, so at most one such alarm is
            // pending.
            pendingIntent = PendingIntent.getService(context, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.add(Calendar.MILLISECOND, 10);
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        }
    }

    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        Log.d(LOG_TAG, "START updateAppWidget");
        int layoutId;
        Intent barCodeIntent = new Intent(context, LibraryTabWidget.class);
        barCodeIntent.setAction(BARCODE_BUTTON_CLICK_ACTION);
        PendingIntent pendingBarcodeIntent = PendingIntent.getActivity(context, 0, barCodeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        RemoteViews remoteViews;

        if (preferences == null) {
            preferences = new Preferences(context);
        }
        String preferencesTheme = preferences.getPreferenceStringItem(Preferences.PREFS_THEME, Preferences.PREF_THEME_DEFAULT);
        // A stored value that is not a number makes valueOf throw NumberFormatException, which is
        // not caught here.
        int themeIndex = Integer.valueOf(preferencesTheme);

        // Only the dark theme (0) gets the dark layout. Light (1), classic (-1) and any other
        // value get the light one.
        if (themeIndex == Utils.THEME_DARK) {
            layoutId = R.layout.widget_layout_dark;
            // Construct the RemoteViews object
            remoteViews = new RemoteViews(context.getPackageName(), layoutId);
        } else {
            layoutId = R.layout.widget_layout_light;
            // Construct the RemoteViews object
            remoteViews = new RemoteViews(context.getPackageName(), layoutId);
        }

        remoteViews.setOnClickPendingIntent(R.id.barcodeButton, pendingBarcodeIntent);
        // Each updateAppWidget call pushes the views with the handlers set so far, and the last
        // call carries all three.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

        Intent updateIntent = new Intent(context, LibraryIntentService.class);
        updateIntent.putExtra("fromActivity",true);
        updateIntent.putExtra("forceUpdate",true);
        // Request code 1 keeps this forced-update intent apart from the alarm's code-0 intent,
        // which differs only in extras. With code 0, FLAG_UPDATE_CURRENT would overwrite one's
        // extras with the other's.
        pendingBarcodeIntent = PendingIntent.getService(context, 1, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.textUpdatedText, pendingBarcodeIntent);
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

        Intent imageIntent = new Intent(context, LibraryTabWidget.class);
        // Code 0 is shared with the barcode intent, but that intent's action keeps the two
        // PendingIntents distinct.
        pendingBarcodeIntent = PendingIntent.getActivity(context, 0, imageIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.imageLogo, pendingBarcodeIntent);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

}
