/*
 * Base for tab fragments: imVisible runs when the fragment's tab is shown, and the dialog helpers
 * forward to the enclosing BaseActivity.
 */
package com.telsavia;

import android.app.Fragment;
import android.os.AsyncTask;

/**
 * A tab's fragment. Its dialogs are shown by the BaseActivity that holds it.
 */
public abstract class BaseFragment extends Fragment {

	/** Called each time the fragment's tab is chosen. */
	public abstract void imVisible();

	/**
	 * Each helper casts getActivity, so it must run while attached to a BaseActivity; when
	 * detached, getActivity is null and the call throws.
	 */
	public void showDialog(int id, int message, int title, AsyncTask task) {
		((BaseActivity) getActivity()).showDialog(id, message, title, task);
	}

	public void hideDialog(int id) {
		((BaseActivity) getActivity()).hideDialog(id);
	}

	public void showDialogMessage(int resMsg) {
		((BaseActivity) getActivity()).showDialogMessage(resMsg);
	}

	public void showDialogMessage(String resMsg) {
		((BaseActivity) getActivity()).showDialogMessage(resMsg);
	}
}
