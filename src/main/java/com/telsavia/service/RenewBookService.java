/*
 * Sends a list of books to HttpsService.renewBook in the background and shows the reply.
 * doInBackground passes its first list argument straight to the service. onPostExecute closes
 * dialog 6 and shows a maintenance message, the server's text or a generic renew-failed message.
 * The last two dialogs can only be closed with their Yes button, which starts a GetDataService
 * forced to refresh, so the list is reloaded after every reply except maintenance.
 */
package com.telsavia.service;

import android.content.DialogInterface;
import android.os.AsyncTask;

import com.WelvoVik.HoloEverywhere.AlertDialog;
import com.telsavia.BooklistActivity;
import com.telsavia.R;
import com.telsavia.bean.BookBean;
import com.telsavia.connections.HttpsService;
import com.telsavia.db.AccountHelper;
import com.telsavia.db.BookHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class RenewBookService extends AsyncTask<ArrayList<BookBean>, Void, String> {

	String output = "";

	private HashMap<String, BookBean> map = new HashMap<String, BookBean>();

	private BooklistActivity booklistActivity;

	HttpsService service = null;
	BookHelper bookHelper;
	AccountHelper accountHelper;

	public RenewBookService(BooklistActivity booklistActivity, HttpsService service, BookHelper bookHelper, AccountHelper accountHelper) {
		this.service = service;
		this.bookHelper = bookHelper;
		this.accountHelper = accountHelper;

		this.booklistActivity = booklistActivity;
	}

	@Override
	protected void onPreExecute() {
		booklistActivity.showDialog(6, R.string.dialog_renewing, R.string.dialog_loading_library_info, this);
	}

	@Override
	protected String doInBackground(ArrayList<BookBean>... params) {
		// With no argument, renewList stays null and null is passed to the service.
		ArrayList<BookBean> renewList = null;
		if (params.length > 0) {
			renewList = params[0];
		}
		return service.renewBook(renewList);
	}

	@Override
	protected void onPostExecute(String result) {
		booklistActivity.hideDialog(6);

		AlertDialog.Builder builder;

		// ENCODE_STRING_MAINTENANCE shows the maintenance message and does not reload the list.
		if (HttpsService.ENCODE_STRING_MAINTENANCE.equals(result)) {
			booklistActivity.showDialogMessage(R.string.dialog_maintenance);
		} else if (result != null && !"".equals(result)) {
			builder = new AlertDialog.Builder(booklistActivity.getActivity());
			builder.setMessage(result)
					.setCancelable(false)
					.setPositiveButton(R.string.dialog_button_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// A null encString together with FORCE_REFRESH_LIST makes
									// GetDataService skip the local tables and call getBookData
									// with ALL_DATA alone.
									new GetDataService(
											booklistActivity,
											service,
											bookHelper,
											accountHelper).execute(new String[] {null, BooklistActivity.FORCE_REFRESH_LIST});
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			builder = new AlertDialog.Builder(booklistActivity.getActivity());
			builder.setMessage(R.string.dialog_renew_failed)
					.setCancelable(false)
					.setPositiveButton(R.string.dialog_button_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									new GetDataService(
											booklistActivity,
											service,
											bookHelper,
											accountHelper).execute(new String[] {null, BooklistActivity.FORCE_REFRESH_LIST});
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
}
