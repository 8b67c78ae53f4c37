/*
 * Starts the catalogue server on a port of its choosing, adds an account and a calendar provider,
 * then launches LibraryTabWidget and draws its decor view into a bitmap. NATIVE graphics mode
 * makes that drawing produce real pixels. The bitmap is written as a PNG under target/start, and
 * the server is stopped last.
 */
package com.telsavia;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;

import calendar.CalendarProviderStandIn;
import catalogue.CatalogueServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: runs the app's launcher activity under Robolectric against the catalogue
 * stand-in and saves a picture of its first screen to target/start/first-screen.png.
 * Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		CatalogueServer catalogue = new CatalogueServer();
		// Port 0 leaves the port to the server; the returned origin goes into catalogue.origin for
		// the app to reach.
		String origin = catalogue.start(0);
		System.setProperty("catalogue.origin", origin);
		// A com.google account is added to the shadow account manager so the app finds one.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("reader@example.com", "com.google"));
		// Registers CalendarProviderStandIn under the CalendarContract authority, so calendar
		// queries resolve to it.
		Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
		System.out.println("Catalogue stand-in at " + origin + "; test accounts A1234567/secret1, B7654321/secret2, C2468024/secret3");

		LibraryTabWidget app = Robolectric.buildActivity(LibraryTabWidget.class).setup().get();
		// Running posted work first lets the first screen finish before it is drawn.
		shadowOf(Looper.getMainLooper()).idle();
		View screen = app.getWindow().getDecorView();
		// The bitmap takes the decor view's size after setup; ARGB_8888 keeps full colour for the
		// PNG.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		File file = new File("target/start/first-screen.png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality of 100 has no effect on the file.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("LibraryTabWidget started: " + app.getActionBar().getTabCount() + " tabs; first screen saved to " + file.getAbsolutePath());
		catalogue.stop();
	}
}
