/*
 * Robolectric tests of the account list screen against the catalogue served by CatalogueRule.
 * Helpers open the screen, fill the account popup and press its buttons, then return the text of
 * the next dialog, which each test compares with a string resource. The tests also check what
 * AccountHelper stored, decrypting the password with the key the app uses.
 */
package com.telsavia;

import static com.telsavia.CatalogueRule.nextStarted;
import static com.telsavia.CatalogueRule.waitFor;
import static com.telsavia.CatalogueRule.waitForDialogOtherThan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.EditText;

import com.telsavia.db.AccountHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** J2: library accounts are created after a login on the catalogue, updated and deleted. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * A new rule for each test; its server can be put into maintenance, as the second test does.
	 */
	@Rule
	public CatalogueRule catalogue = new CatalogueRule();

	private AccountlistActivity openAccountList() {
		LibraryTabWidget main = CatalogueRule.startApp();
		// Builds the account list from the intent the main screen started, then waits for the
		// account popup, found by its txt_id field, because it appears without any click.
		AccountlistActivity accounts = Robolectric.buildActivity(AccountlistActivity.class, nextStarted(main, AccountlistActivity.class))
				.setup().get();
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.txt_id) != null);
		return accounts;
	}

	private String create(android.app.Dialog popup, String id, String password, String nickname) {
		((EditText) popup.findViewById(R.id.txt_id)).setText(id);
		((EditText) popup.findViewById(R.id.txt_password)).setText(password);
		((EditText) popup.findViewById(R.id.txt_nickname)).setText(nickname);
		return click(popup.findViewById(R.id.button_create));
	}

	private static String click(View button) {
		// The dialog shown before the click is passed on, so the wait returns only a dialog raised
		// by this click.
		android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// performClick returns true only when a click listener is attached.
		assertTrue(button.performClick());
		return waitForDialogOtherThan(before);
	}

	private static String confirm(View button) {
		click(button);
		// Update and delete first ask for confirmation; pressing its positive button brings the
		// result dialog.
		return click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
	}

	@Test
	public void createUpdateAndDeleteAnAccount() {
		AccountlistActivity accounts = openAccountList();
		assertEquals(accounts.getString(R.string.dialog_login_account_created),
				create(ShadowDialog.getLatestDialog(), "A1234567", "secret1", "Mum"));
		Cursor row = new AccountHelper(accounts).getAccounts();
		// Column 2 holds the nickname and column 1 the encrypted password.
		assertEquals("Mum", row.getString(2));
		assertEquals("secret1", new StringEncrypter(AccountHelper.KSP).decrypt(row.getBlob(1)));
		// Checked with assertNotEquals rather than null, because a wrong key may decrypt to other
		// text instead of failing.
		assertNotEquals("secret1", new StringEncrypter("another key").decrypt(row.getBlob(1)));

		ListView list = (ListView) accounts.findViewById(R.id.account_list);
		// Tapping the first row reopens the popup filled from the stored row, with the password
		// decrypted.
		list.performItemClick(null, 0, 0);
		android.app.Dialog popup = ShadowDialog.getLatestDialog();
		assertEquals("secret1", ((EditText) popup.findViewById(R.id.txt_password)).getText().toString());
		((EditText) popup.findViewById(R.id.txt_nickname)).setText("Dad");
		assertEquals(accounts.getString(R.string.dialog_login_account_updated), confirm(popup.findViewById(R.id.button_update)));
		assertEquals("Dad", new AccountHelper(accounts).getAccounts().getString(2));

		list.performItemClick(null, 0, 0);
		popup = ShadowDialog.getLatestDialog();
		((EditText) popup.findViewById(R.id.txt_password)).setText("badpass");
		// The catalogue refuses the new password, and the stored password must stay unchanged.
		assertEquals(accounts.getString(R.string.dialog_wrong_login), confirm(popup.findViewById(R.id.button_update)));
		assertEquals("secret1", new StringEncrypter(AccountHelper.KSP).decrypt(new AccountHelper(accounts).getAccounts().getBlob(1)));
		// Closed here so that the next latest dialog is the one the next tap opens.
		popup.dismiss();

		list.performItemClick(null, 0, 0);
		popup = ShadowDialog.getLatestDialog();
		assertEquals(accounts.getString(R.string.dialog_login_account_deleted), confirm(popup.findViewById(R.id.button_delete)));
		assertEquals(0, new AccountHelper(accounts).getAccounts().getCount());
		assertEquals(0, list.getCount());
	}

	@Test
	public void wrongPasswordEmptyFieldExistingIdAndMaintenanceAreRefused() {
		AccountlistActivity accounts = openAccountList();
		android.app.Dialog popup = ShadowDialog.getLatestDialog();
		// A failed login stores nothing and leaves the same popup open for another try.
		assertEquals(accounts.getString(R.string.dialog_wrong_login), create(popup, "A1234567", "wrong", "Mum"));
		assertEquals(0, new AccountHelper(accounts).getAccounts().getCount());

		((EditText) popup.findViewById(R.id.txt_nickname)).setText("");
		assertFalse(popup.findViewById(R.id.button_create).isEnabled());

		assertEquals(accounts.getString(R.string.dialog_login_account_created), create(popup, "A1234567", "secret1", "Mum"));
		shadowOf(accounts).clickMenuItem(R.id.menu_account_add);
		// A second account with an id already stored is refused.
		assertEquals(accounts.getString(R.string.dialog_login_account_existed),
				create(ShadowDialog.getLatestDialog(), "A1234567", "secret1", "Again"));

		// With the server in maintenance, even a new id gets the maintenance reply.
		catalogue.server.maintenance = true;
		shadowOf(accounts).clickMenuItem(R.id.menu_account_add);
		assertEquals(accounts.getString(R.string.dialog_maintenance), create(ShadowDialog.getLatestDialog(), "B7654321", "secret2", "Dad"));
	}
}
