package com.telsavia;

import static com.telsavia.CatalogueRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.android.gcm.GCMBaseIntentService;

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
	public void registrationIsSentAndAMessageOpensThePopup() {
		Context context = RuntimeEnvironment.getApplication();
		Robolectric.buildService(GCMIntentService.class, new Intent(GCMBaseIntentService.ACTION_REGISTRATION)
				.putExtra("registration_id", "reg-1")).create().startCommand(0, 1);
		waitFor(() -> catalogue.server.pushRegistrations.contains("reg-1"));
		waitFor(() -> "reg-1".equals(PreferenceManager.getDefaultSharedPreferences(context).getString(GCMIntentService.PREF_REGISTRATION_ID, "")));

		Robolectric.buildService(GCMIntentService.class, new Intent(GCMBaseIntentService.ACTION_MESSAGE)
				.putExtra("MessageContent", "News::A new version::http://example.com/app::<b>Hello</b> readers")).create().startCommand(0, 1);
		Intent[] handedOn = new Intent[1];
		waitFor(() -> (handedOn[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
				&& "com.telsavia.service.SHOWUPDATES".equals(handedOn[0].getAction()));
		BackgroundCheckTest.runCheck(handedOn[0]);
		waitFor(() -> BackgroundCheckTest.notifications().size() == 1);
		assertEquals("News | A new version", BackgroundCheckTest.notifications().get(0));
		Intent popup = CatalogueRule.nextStartedOf(RuntimeEnvironment.getApplication(), PushPopActivity.class);
		PushPopActivity shown = Robolectric.buildActivity(PushPopActivity.class, popup).setup().get();
		assertEquals("Hello readers", ((TextView) shown.findViewById(R.id.txt_pop_message)).getText().toString());
		shown.findViewById(R.id.button_open_app).performClick();
		assertTrue(shown.isFinishing());
	}
}
