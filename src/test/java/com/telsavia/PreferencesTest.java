/*
 * Calls the settings screen's preference-change listeners directly instead of editing through the
 * UI, then checks each listener's returned flag and the dialog that follows. The history length
 * refuses out-of-range and non-numeric values. Turning cover saving off asks before deleting and
 * then confirms. Enabling the calendar with none present unchecks the box again. The theme and
 * language tests write a setting and then start LibraryTabWidget again, to see the value take
 * effect at start-up.
 */
package com.telsavia;

import static com.telsavia.CatalogueRule.waitForDialogOtherThan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import com.telsavia.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** J12: settings keep the history length in range, offer to delete saved covers, and restart the app for a new theme. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	@Test
	public void historyLengthAndSavedCoversAreChecked() {
		Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
		EditTextPreference length = (EditTextPreference) settings.findPreference("prefNoOfRecentHistory");
		// A listener returning false makes Android leave the stored value unchanged, so "45" is
		// refused although it is a number, while "20" below is kept.
		assertFalse(length.getOnPreferenceChangeListener().onPreferenceChange(length, "45"));
		// The refusal is reported by a dialog whose text must be the dialog_valid_noh string.
		assertEquals(settings.getString(R.string.dialog_valid_noh), waitForDialogOtherThan(null));
		assertFalse(length.getOnPreferenceChangeListener().onPreferenceChange(length, "ten"));
		assertTrue(length.getOnPreferenceChangeListener().onPreferenceChange(length, "20"));

		CheckBoxPreference covers = (CheckBoxPreference) settings.findPreference("prefHistSaveImage");
		// Switching cover saving off is accepted at once, and the delete question is a separate
		// dialog, so the setting changes whatever the answer.
		assertTrue(covers.getOnPreferenceChangeListener().onPreferenceChange(covers, false));
		android.app.AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(settings.getString(R.string.dialog_delete_saved_image), String.valueOf(shadowOf(question).getMessage()));
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Passing the question dialog makes the wait skip it and return the text of the next
		// dialog, the deletion notice.
		assertEquals(settings.getString(R.string.dialog_image_deleted), waitForDialogOtherThan(question));
	}

	@Test
	public void calendarNeedsACalendarToPick() {
		Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
		CheckBoxPreference calendar = (CheckBoxPreference) settings.findPreference("prefEnableCalendar");
		// Checking the box is expected to look for a calendar; with none found, the not-found
		// dialog appears and the box is unchecked again.
		calendar.setChecked(true);
		assertEquals(settings.getString(R.string.dialog_calendar_not_found), waitForDialogOtherThan(null));
		assertFalse(calendar.isChecked());
	}

	@Test
	public void newThemeAppliesWhenTheAppRestarts() {
		ActivityController<LibraryTabWidget> app = CatalogueRule.startAppController();
		ActivityController<Preferences> settings = Robolectric.buildActivity(Preferences.class).setup();
		((ListPreference) settings.get().findPreference("theme")).setValue("1");
		// Pausing settings and then pausing and resuming the app is the order in which the app
		// sees the new theme; it then finishes and starts a fresh copy of itself.
		settings.pause();
		app.pause().resume();
		assertTrue(app.get().isFinishing());
		Intent restart = CatalogueRule.nextStarted(app.get(), LibraryTabWidget.class);
		// The fresh copy is built from the restart intent so that its start-up applies the stored
		// theme, which Utils.getTheme then reports.
		Robolectric.buildActivity(LibraryTabWidget.class, restart).setup();
		assertEquals(Utils.THEME_LIGHT, Utils.getTheme());
	}

	@Test
	public void chosenLanguageShowsTheAppInIt() {
		// Each row holds a language code, the expected title plus tab labels, and the expected
		// updates message.
		String[][] languages = { { "zh", "圖書館助手 [借閱, 預約, 搜尋, 記錄]", "新功能：借閱、預約及搜尋圖書館目錄。" },
				{ "cn", "图书馆助手 [借阅, 预约, 搜索, 记录]", "新功能：借阅、预约及搜索图书馆目录。" },
				{ "en", "Library Assistant [Loans, Reservations, Search, History]", "What is new: loans, reservations and search of the library catalogue." } };
		for (String[] language : languages) {
			// Resetting shown_updates_alter makes the updates dialog show on every pass, and
			// commit writes synchronously so the new activity reads both values.
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("language", language[0])
					.putBoolean("shown_updates_alter", false).commit();
			LibraryTabWidget main = Robolectric.buildActivity(LibraryTabWidget.class).setup().get();
			List<CharSequence> tabs = new ArrayList<CharSequence>();
			for (int i = 0; i < main.getActionBar().getTabCount(); i++) {
				tabs.add(main.getActionBar().getTabAt(i).getText());
			}
			// A title followed by the list's toString gives, for "en", "Library Assistant [Loans,
			// Reservations, Search, History]".
			assertEquals(language[1], main.getTitle() + " " + tabs);
			List<Dialog> shown = ShadowDialog.getShownDialogs();
			// One more dialog is shown after the updates dialog, so the updates message is second
			// from the end of the shown dialogs.
			assertEquals(language[2], String.valueOf(shadowOf((android.app.AlertDialog) shown.get(shown.size() - 2)).getMessage()));
		}
	}
}
