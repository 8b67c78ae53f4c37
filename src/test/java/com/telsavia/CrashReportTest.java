/*
 * Checks the app's crash handler: it must write a .stacktrace report and then pass the same
 * exception on to the handler that was the default before the app started. The test installs a
 * recording handler, starts the app, and then calls whatever default handler is now set. Finally
 * it checks the report file under stacktraces and the recorded exception.
 */
package com.telsavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J19: an uncaught exception is written to a .stacktrace file before the platform's handler runs. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

	/**
	 * Captured when the test instance is built, so restoreHandler can put back the handler that
	 * was set before the test.
	 */
	private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();

	@After
	public void restoreHandler() {
		Thread.setDefaultUncaughtExceptionHandler(original);
	}

	@Test
	public void crashIsWrittenThenHandedToThePlatform() throws Exception {
		List<Throwable> platform = new ArrayList<Throwable>();
		// Set before the app starts, so this recorder is the platform handler the app's handler
		// receives the exception after.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> platform.add(e));
		LibraryTabWidget main = CatalogueRule.startApp();

		RuntimeException crash = new IllegalStateException("boom");
		// Calling the handler directly, rather than throwing, delivers the exception without
		// ending the test thread.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

		File[] reports = new File(main.getFilesDir(), "stacktraces").listFiles();
		assertEquals(1, reports.length);
		assertTrue(reports[0].getName().endsWith(".stacktrace"));
		// The report holds the exception's class name and message.
		assertTrue(new String(Files.readAllBytes(reports[0].toPath()), "UTF-8").contains("java.lang.IllegalStateException: boom"));
		// The recorder must get the very same exception object.
		assertTrue(platform.contains(crash));
	}
}
