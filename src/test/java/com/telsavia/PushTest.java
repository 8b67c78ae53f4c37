/*
 * Follows a push from registration to display. The registration service must start the platform
 * REGISTER service with an immutable app PendingIntent. GCMIntentService then reports the received
 * id to the catalogue server and stores it in preferences only after the server has it. A pushed
 * message is handed on to LibraryIntentService as SHOWUPDATES, and running that service posts a
 * notification and starts PushPopActivity. The popup shows its HTML body as plain text, and its
 * button closes it.
 */
package com.telsavia;

import static com.telsavia.CatalogueRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;
import static org.robolectric.util.ReflectionHelpers.callInstanceMethod;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import catalogue.CatalogueServer;

import com.google.android.gcm.GCMBaseIntentService;
import com.telsavia.service.C2DMRegistrationService;
import com.telsavia.service.LibraryIntentService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J16: the push registration reaches the push server, and a pushed message is shown. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@Rule
	public CatalogueRule catalogue = new CatalogueRule();

	@Test
	public void registrationIsSentAndAMessageOpensThePopup() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Robolectric.buildIntentService(C2DMRegistrationService.class, new Intent(C2DMRegistrationService.REGISTER_ACTION)).create().handleIntent();
		Intent register = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		// isImmutable reflects FLAG_IMMUTABLE on the PendingIntent passed as the "app" extra.
		assertTrue(((PendingIntent) register.getParcelableExtra("app")).isImmutable());

		// With the push server down the id is not kept, so the same id is sent again later.
		catalogue.server.stop();
		GCMIntentService push = Robolectric.buildService(GCMIntentService.class).create().get();
		// onHandleIntent is protected, so it is called by reflection, which runs the attempt
		// synchronously while the server is stopped.
		callInstanceMethod(push, "onHandleIntent", from(Intent.class, new Intent(GCMBaseIntentService.ACTION_REGISTRATION).putExtra("registration_id", "reg-1")));
		// An empty stored id after the failed send keeps the id from being treated as known, so it
		// is sent again below.
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(context).getString(GCMIntentService.PREF_REGISTRATION_ID, ""));
		catalogue.server = new CatalogueServer();
		// Port 0 leaves the choice of port to the server; start returns the origin, which is
		// published through catalogue.origin.
		System.setProperty("catalogue.origin", catalogue.server.start(0));
		Robolectric.buildService(GCMIntentService.class, new Intent(GCMBaseIntentService.ACTION_REGISTRATION)
				.putExtra("registration_id", "reg-1")).create().startCommand(0, 1);
		waitFor(() -> catalogue.server.pushRegistrations.contains("reg-1"));
		waitFor(() -> "reg-1".equals(PreferenceManager.getDefaultSharedPreferences(context).getString(GCMIntentService.PREF_REGISTRATION_ID, "")));

		Robolectric.buildService(GCMIntentService.class, new Intent(GCMBaseIntentService.ACTION_MESSAGE)
				.putExtra("MessageContent", "News::A new version::http://example.com/app::<b>Hello</b> readers")).create().startCommand(0, 1);
		Intent[] handedOn = new Intent[1];
		// The one-element array lets the lambda keep the intent it drained; started services are
		// drained until the SHOWUPDATES one appears.
		waitFor(() -> (handedOn[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
				&& "com.telsavia.service.SHOWUPDATES".equals(handedOn[0].getAction()));
		LibraryIntentService check = BackgroundCheckTest.runCheck(handedOn[0]);
		waitFor(() -> BackgroundCheckTest.notifications().size() == 1);
		assertEquals("News | A new version", BackgroundCheckTest.notifications().get(0));
		Intent[] popup = new Intent[1];
		waitFor(() -> (popup[0] = CatalogueRule.nextStartedOf(RuntimeEnvironment.getApplication(), PushPopActivity.class)) != null);
		PushPopActivity shown = Robolectric.buildActivity(PushPopActivity.class, popup[0]).setup().get();
		assertEquals("Hello readers", ((TextView) shown.findViewById(R.id.txt_pop_message)).getText().toString());
		shown.findViewById(R.id.button_open_app).performClick();
		assertTrue(shown.isFinishing());

		// A later message without a popup part opens no popup.
		callInstanceMethod(check, "onHandleIntent", from(Intent.class, new Intent(handedOn[0]).putExtra("MessageContent", "News::Closed today::http://example.com/app")));
		assertEquals(null, CatalogueRule.nextStartedOf(RuntimeEnvironment.getApplication(), PushPopActivity.class));
	}
}
