/*
 * Creates the dark-layout widget through the AppWidgetManager shadow and clicks its three parts.
 * The barcode button opens LibraryTabWidget with its own action, and the logo opens
 * LibraryTabWidget too. The updated-text starts LibraryIntentService with forceUpdate set. An
 * alarm must be scheduled by then, and a boot-completed broadcast to MyStartupIntentReceiver must
 * start the service again by action.
 */
package com.telsavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.telsavia.service.LibraryIntentService;
import com.telsavia.service.MyStartupIntentReceiver;
import com.telsavia.widget.LibraryWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J15: the home-screen widget is drawn with its buttons and starts the background check, also after boot. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	@Test
	public void widgetIsDrawnWithItsButtonsAndStartsTheService() {
		Context context = RuntimeEnvironment.getApplication();
		AppWidgetManager widgets = AppWidgetManager.getInstance(context);
		int id = shadowOf(widgets).createWidget(LibraryWidget.class, R.layout.widget_layout_dark);
		// getViewFor gives the view built from the widget's remote views, so clicks fire its
		// pending intents.
		View widget = shadowOf(widgets).getViewFor(id);

		widget.findViewById(R.id.barcodeButton).performClick();
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The barcode click carries BARCODE_BUTTON_CLICK_ACTION so LibraryTabWidget can tell it
		// apart from a plain logo click.
		assertEquals(LibraryWidget.BARCODE_BUTTON_CLICK_ACTION, scan.getAction());
		assertEquals(LibraryTabWidget.class.getName(), scan.getComponent().getClassName());
		widget.findViewById(R.id.imageLogo).performClick();
		assertEquals(LibraryTabWidget.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		widget.findViewById(R.id.textUpdatedText).performClick();
		Intent refresh = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(LibraryIntentService.class.getName(), refresh.getComponent().getClassName());
		assertEquals(true, refresh.getBooleanExtra("forceUpdate", false));
		// Only the presence of an alarm is checked, not its time or target.
		assertNotNull(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());

		new MyStartupIntentReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
		// After boot the service is started by its action name instead of a component.
		assertEquals("com.telsavia.service.LibraryIntentService", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
	}
}
