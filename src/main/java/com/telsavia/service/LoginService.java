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

/**
 * Checks an id and password against the service and passes the outcome to AccountlistActivity's
 * handler.
 */
public class LoginService extends AsyncTask<String, Void, Integer> {

	private String action;
	private HttpsService service = LibraryTabWidget.listService;
	private Context context;
	private BaseActivity baseActivity;
	public LoginService(Context context, Activity activity) {
		this.context = context;
		this.baseActivity = (BaseActivity)activity;
	}
		
	@Override
	protected void onPreExecute() {
		baseActivity.showDialog(3, R.string.dialog_header_wait, R.string.dialog_loading_login_info, this);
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
			result = 1;
		} else if (resultStr.equals("ERROR")) {
			result = 4;
		}		
		return result;
	}
	
	@Override
	protected void onPostExecute(Integer results) {
		baseActivity.hideDialog(3);
		Message m = new Message();

		// The context given to the constructor must be an AccountlistActivity, or this cast
		// throws.
		AccountlistActivity accountlistActivity = (AccountlistActivity)this.context;
		if (results == 0) {
			if (action != null) {
				if (action.equals("CREATE")) {
					m.what = 1;
				} else if (action.equals("UPDATE")) {
					m.what = 2;
				}
			}
		} else if (results == 1) {
			m.what = 3;
		} else if (results == 4) {
			m.what = 4;
		}
		accountlistActivity.handler.sendMessage(m);
	}
}
