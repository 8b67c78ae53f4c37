/*
 * Checks one account's login against HttpsService off the UI thread and reports the outcome to
 * AccountlistActivity. doInBackground takes an id, a password and an optional action, and maps the
 * service reply to 0 for success or to a MESSAGE_ code. onPostExecute closes the login dialog and
 * sends a handler message chosen from that code and the action.
 */
package com.telsavia.service;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Message;

import com.telsavia.AccountlistActivity;
import com.telsavia.BaseActivity;
import com.telsavia.LibraryTabWidget;
import com.telsavia.R;
import com.telsavia.connections.HttpsService;

public class LoginService extends AsyncTask<String, Void, Integer> {

	private String action;
	/**
	 * The service is read from LibraryTabWidget's static field when the task is constructed.
	 */
	private HttpsService service = LibraryTabWidget.listService;
	private Context context;
	private BaseActivity baseActivity;
	public LoginService(Context context, Activity activity) {
		this.context = context;
		this.baseActivity = (BaseActivity)activity;
	}
		
	@Override
	protected void onPreExecute() {
		baseActivity.showDialog(BaseActivity.SHOW_LOGIN_DIALOG, R.string.dialog_header_wait, R.string.dialog_loading_login_info, this);
	}
	
	@Override
	protected Integer doInBackground(String... params) {
		String id = null;
		String password = null;
		Integer result = 0;
		
		if (params.length > 0) {
			id = params[0];
		}
		
		if (params.length > 1) {
			password = params[1];
		}
		
		if (params.length > 2) {
			action = params[2];
		}
		String resultStr = service.getLoginEncString(id, password, false, true);
		
		//resultStr == null means Fail by wrong id/password
		if ( resultStr == null) {
			result = HttpsService.MESSAGE_LOGIN_FAIL;
		} else if (resultStr.equals(HttpsService.ENCODE_STRING_MAINTENANCE)) {
			result = HttpsService.MESSAGE_MAINTENANCE;
		}		
		return result;
	}
	
	@Override
	protected void onPostExecute(Integer results) {
		baseActivity.hideDialog(BaseActivity.SHOW_LOGIN_DIALOG);
		Message m = new Message();

		// The context given to the constructor must be an AccountlistActivity, or this cast fails.
		AccountlistActivity accountlistActivity = (AccountlistActivity)this.context;
		// On success with no action, or with an action other than create or update, m.what keeps
		// its default 0 and the message is still sent.
		if (results == 0) {
			if (action != null) {
				if (action.equals(AccountlistActivity.ACTION_CREATE)) {
					m.what = AccountlistActivity.MSG_CREATE_LOGIN_SUCCESS;
				} else if (action.equals(AccountlistActivity.ACTION_UPDATE)) {
					m.what = AccountlistActivity.MSG_UPADTE_LOGIN_SUCCESS;
				}
			}
		} else if (results == HttpsService.MESSAGE_LOGIN_FAIL) {
			m.what = AccountlistActivity.MSG_UPDATE_LOGIN_FAILED;
		} else if (results == HttpsService.MESSAGE_MAINTENANCE) {
			m.what = AccountlistActivity.MSG_UPDATE_MAINTENANCE_FAILED;
		}
		accountlistActivity.handler.sendMessage(m);
	}
}
