/*
 * A JUnit rule that starts a CatalogueServer before each test and publishes the origin it returns
 * in the catalogue.origin system property. After the test it clears the property and stops the
 * server. Its static helpers start the main screen, pump the main looper until a condition holds,
 * find the newest message dialog, tap list rows and pull started intents of a given class. The
 * app's work runs on background threads that post results back to the main looper. Every helper
 * that waits therefore goes through waitFor rather than checking once.
 */
package com.telsavia;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import catalogue.CatalogueServer;

import com.telsavia.service.LibraryIntentService;
import com.telsavia.widget.LibraryWidget;

import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Runs the catalogue stand-in for a test, points the app at it, and drives the app's tasks. */
public class CatalogueRule extends ExternalResource {

	/**
	 * Public so that a test can stop the server partway through and exercise the app's failure
	 * paths.
	 */
	public CatalogueServer server;

	@Override
	protected void before() throws Throwable {
		// The app keeps its preferences reader in these statics, made from the first context seen;
		// each test has a new application.
		ReflectionHelpers.setStaticField(LibraryIntentService.class, "preferences", null);
		// Clearing both statics makes each test's app build a new reader from the new application.
		ReflectionHelpers.setStaticField(LibraryWidget.class, "preferences", null);
		server = new CatalogueServer();
		System.setProperty("catalogue.origin", server.start(0));
	}

	@Override
	protected void after() {
		// Cleared before stopping, so the property never outlives the server it points to.
		System.clearProperty("catalogue.origin");
		server.stop();
	}

	/** Starts the main screen as a returning user (news already seen) and returns it. */
	public static LibraryTabWidget startApp() {
		return startAppController().get();
	}

	public static ActivityController<LibraryTabWidget> startAppController() {
		// commit writes synchronously, so the activity built on the next line already sees the
		// flag.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("shown_updates_alter", true).commit();
		return Robolectric.buildActivity(LibraryTabWidget.class).setup();
	}

	/** Runs the main looper until the condition holds, while the app's background tasks work. */
	public static void waitFor(BooleanSupplier condition) {
		// Twenty-second deadline; past it, the wait fails instead of hanging the test run.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// idle runs everything queued on the main looper, delivering what background threads
			// posted. The 20 ms sleep gives those threads time to make progress.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// One more idle after the condition holds runs callbacks posted along with the change,
		// before the caller continues.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for a message dialog other than the given one, and returns its message. */
	public static String waitForDialogOtherThan(AlertDialog previous) {
		// A one-element array lets the lambda hand the dialog it found back to this method.
		AlertDialog[] found = new AlertDialog[1];
		waitFor(() -> {
			found[0] = ShadowAlertDialog.getLatestAlertDialog();
			// Progress dialogs, hidden dialogs and the previous dialog are skipped. When previous
			// is null, any showing message dialog matches.
			return found[0] != null && found[0] != previous && found[0].isShowing() && !(found[0] instanceof ProgressDialog);
		});
		return String.valueOf(shadowOf(found[0]).getMessage());
	}

	/** Taps a row of a list as the user does, with the list laid out tall enough to show it. */
	public static void clickRow(ListView list, int position) {
		// A 480 by 4000 layout makes the list create child views for its rows. position minus
		// getFirstVisiblePosition turns the adapter position into a child index.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
	}

	/** The next activity the application started, of the given class. */
	public static Intent nextStartedOf(android.app.Application application, Class<?> type) {
		Intent next;
		do {
			// Started intents are consumed in order, so those of other classes or without a
			// component are dropped. Null is returned once none are left.
			next = shadowOf(application).getNextStartedActivity();
		} while (next != null && !type.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName()));
		return next;
	}

	/** The next activity the given one started, of the given class. */
	public static Intent nextStarted(android.app.Activity activity, Class<?> type) {
		Intent next;
		do {
			// Works like nextStartedOf, but reads the intents this activity started.
			next = shadowOf(activity).getNextStartedActivity();
		} while (next != null && !type.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName()));
		return next;
	}
}
