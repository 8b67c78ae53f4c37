/*
 * One Robolectric test: the support dialog's positive button starts a store view of the app, and
 * the account list shows its ad view until a purchase of the support item is stored.
 */
package com.telsavia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.telsavia.db.PurchaseDatabase;
import com.telsavia.service.Consts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J20: the support dialog opens the store page; ads show until the support item is recorded as bought. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

	@Test
	public void supportOpensTheStoreAndAdsStayUntilBought() {
		LibraryTabWidget main = Robolectric.buildActivity(LibraryTabWidget.class).setup().get();
		// The second dialog shown while the main screen starts is taken as the support dialog.
		AlertDialog support = (AlertDialog) ShadowDialog.getShownDialogs().get(1);
		support.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs work posted to the main looper so that the button's action has started its
		// activity.
		shadowOf(Looper.getMainLooper()).idle();
		Intent market;
		// Activities started earlier are skipped; the loop stops at the first ACTION_VIEW intent.
		do {
			market = shadowOf(main).getNextStartedActivity();
		} while (!Intent.ACTION_VIEW.equals(market.getAction()));
		assertEquals("market://details?id=com.telsavia", market.getDataString());

		AccountlistActivity accounts = Robolectric.buildActivity(AccountlistActivity.class).setup().get();
		assertEquals(View.VISIBLE, accounts.findViewById(R.id.adView).getVisibility());

		PurchaseDatabase purchases = new PurchaseDatabase(main);
		purchases.updatePurchase("order-1", "la_001", Consts.PurchaseState.PURCHASED, 0, null);
		purchases.close();
		// A new activity reads the purchase state when it is created, so only this one hides the
		// ad view.
		accounts = Robolectric.buildActivity(AccountlistActivity.class).setup().get();
		assertEquals(View.GONE, accounts.findViewById(R.id.adView).getVisibility());
	}
}
