/*
 * Checks that the backup agent's onBackup waits while another thread holds
 * LibraryTabWidget.sDataLock, and finishes once that lock is released. One account is stored first
 * so the database has a record to back up. onBackup then runs on a second thread, and a latch
 * shows whether it has returned.
 */
package com.telsavia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import com.telsavia.db.AccountHelper;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.BackupDataOutputFactory;

/**
 * J18: the backup of the preferences and the database waits while the app holds its data lock.
 * (Robolectric does not run the platform's file backup itself.)
 */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

	@Test
	public void backupWaitsForTheDataLock() throws Exception {
		LibraryBackupAgent agent = Robolectric.buildBackupAgent(LibraryBackupAgent.class).create().get();
		new AccountHelper(agent).createRecord("A1234567", "secret1", null, null, "Mum");
		BackupDataOutput data = BackupDataOutputFactory.newInstance();
		ParcelFileDescriptor state = ParcelFileDescriptor.open(new File(agent.getFilesDir(), "state"),
				ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
		// The latch counts down only after onBackup returns, so awaiting it tells whether the
		// backup got past the lock.
		CountDownLatch done = new CountDownLatch(1);
		Thread backup = new Thread(() -> {
			try {
				// The old-state argument is passed as null.
				agent.onBackup(null, data, state);
				done.countDown();
			} catch (java.io.IOException e) {
				throw new AssertionError(e);
			}
		});
		// The lock is taken before the thread starts, so the backup cannot get in first. The 300
		// ms await must then time out, which shows the backup is blocked.
		synchronized (LibraryTabWidget.sDataLock) {
			backup.start();
			assertFalse(done.await(300, TimeUnit.MILLISECONDS));
		}
		// Leaving the synchronized block releases the lock, so the blocked backup should now
		// complete well within five seconds.
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}
}
