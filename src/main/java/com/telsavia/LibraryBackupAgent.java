package com.telsavia;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

/**
 * Backs up the app's default shared preferences and the database file, each under its own key.
 */
public class LibraryBackupAgent extends BackupAgentHelper {

	static final String DB_NAME = "hkpl.db";
	static final String PREFS = "com.telsavia_preferences";
	static final String PREFS_BACKUP_KEY = "shared_prefs";
	static final String DB_BACKUP_KEY = "databases";

	@Override
	public void onCreate() {
		SharedPreferencesBackupHelper sp = new SharedPreferencesBackupHelper(
				this, PREFS); // load multiple shared preferences files here

		// FileBackupHelper paths are relative to the files directory, so "../databases/" reaches
		// the database directory beside it.
		FileBackupHelper databaseHelper = new FileBackupHelper(this, "../databases/"
				+ DB_NAME); // load all the database you used here
		addHelper(DB_BACKUP_KEY, databaseHelper); // you need a unique key for each file
		addHelper(PREFS_BACKUP_KEY, sp); // you need another unique key for each
											// file
	}

	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
			ParcelFileDescriptor newState) throws IOException {
		// Holding the shared data lock keeps app writes to the database and preferences out while
		// backup reads the files.
		synchronized (LibraryTabWidget.sDataLock) {
			super.onBackup(oldState, data, newState);
		}
	}

	@Override
	public void onRestore(BackupDataInput data, int appVersionCode,
			ParcelFileDescriptor newState) throws IOException {
		synchronized (LibraryTabWidget.sDataLock) {
			super.onRestore(data, appVersionCode, newState);
		}
	}

}
