package com.telsavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J1: the app starts on its four tabs and, with no account stored, opens the account list. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startShowsTabsAndFirstRunDialogsThenAccountList() {
		LibraryTabWidget activity = Robolectric.buildActivity(LibraryTabWidget.class).setup().get();

		ActionBar actionBar = activity.getActionBar();
		assertEquals(4, actionBar.getTabCount());
		assertEquals(activity.getString(R.string.tab_history), actionBar.getTabAt(3).getText());
		AlertDialog news = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
		assertEquals(activity.getString(R.string.news_update), shadowOf(news).getMessage().toString());
		assertEquals(2, ShadowDialog.getShownDialogs().size());

		news.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent next = shadowOf(activity).getNextStartedActivity();
		while (next != null && !AccountlistActivity.class.getName().equals(next.getComponent().getClassName())) {
			next = shadowOf(activity).getNextStartedActivity();
		}
		assertTrue(next != null);
	}
}
