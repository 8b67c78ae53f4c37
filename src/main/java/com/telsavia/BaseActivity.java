/*
 * Shared base for the app's screens. It provides message dialogs, a progress dialog tied to a
 * running AsyncTask, ad visibility driven by a purchase record, an action bar back button and an
 * image popup. The four-argument showDialog stores the task and text ids in fields that
 * onCreateDialog reads later, so it must be the entry point for progress dialogs. hideDialog
 * removes the dialog, so the next show builds it again with fresh values.
 */
package com.telsavia;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdView;
import com.telsavia.db.PurchaseDatabase;
import com.telsavia.util.Utils;

public class BaseActivity extends SherlockActivity {

	/**
	 * Dialog ids passed to showDialog; onCreateDialog builds the same progress dialog whatever the
	 * id.
	 */
	public final static int SHOW_RESERVE_DIALOG = 1;
	public final static int SHOW_REFRESH_HISTORY_DIALOG = 2;
	public final static int SHOW_LOGIN_DIALOG = 3;
	public final static int SHOW_DETAIL_RESERVE_BOOK_DIALOG = 4;
	public final static int SHOW_SEARCH_BOOK_DIALOG = 5;
	public final static int SHOW_SEARCH_BOOK_DETAIL_DIALOG = 6;

	private WindowManager mWinMgr;
	private Dialog imageDialog;
	private ImageView popBookImage;
	private Button popImageButton;

	protected boolean isShowAirpush = false;
	private int alertDialogMessage;
	private int alertDialogTitle;

	/**
	 * Nothing is shown once the activity is finishing, so no dialog is attached to a window that
	 * is going away; OK only dismisses.
	 */
	public void showDialogMessage(String resMsg) {

		if (!isFinishing()) {
			com.WelvoVik.HoloEverywhere.AlertDialog.Builder builder = new com.WelvoVik.HoloEverywhere.AlertDialog.Builder(this);
			builder.setMessage(resMsg).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

				}
			});
			com.WelvoVik.HoloEverywhere.AlertDialog alert = builder.create();
			alert.show();
		}
	}

	public void showDialogMessage(int resMsg) {
		this.showDialogMessage(resMsg, false);
	}

	/**
	 * With endActivity true, pressing OK also finishes the activity. The dialog cannot be
	 * cancelled, so OK is the only way out.
	 */
	public void showDialogMessage(int resMsg, final boolean endActivity) {

		if (!isFinishing()) {
			com.WelvoVik.HoloEverywhere.AlertDialog.Builder builder = new com.WelvoVik.HoloEverywhere.AlertDialog.Builder(this);
			builder.setMessage(resMsg).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (endActivity)
						finish();
				}
			});
			com.WelvoVik.HoloEverywhere.AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	/**
	 * pd1 and pd2 hold the last progress dialog built; thisObj is the task cancelled when that
	 * dialog is cancelled.
	 */
	ProgressDialog pd1 = null;
	com.WelvoVik.HoloEverywhere.ProgressDialog pd2 = null;
	AsyncTask<?, ?, ?> thisObj = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	/**
	 * Activity calls this only the first time an id is shown after creation or removeDialog, so
	 * repeat shows reuse the dialog with its old text. The platform ProgressDialog is used from
	 * API 14 and the HoloEverywhere one below it; cancelling calls cancel(true) on thisObj.
	 */
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			pd1 = new ProgressDialog(this);
			pd1.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					thisObj.cancel(true);
				}
			});
			pd1.setTitle(alertDialogMessage);
			pd1.setMessage(getResources().getString(alertDialogTitle));
			return pd1;
		} else {
			pd2 = new com.WelvoVik.HoloEverywhere.ProgressDialog(this);
			pd2.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					thisObj.cancel(true);
				}
			});
			pd2.setTitle(alertDialogMessage);
			pd2.setMessage(getResources().getString(alertDialogTitle));
			return pd2;
		}
	}

	/**
	 * Stores the task and text before calling showDialog(id), because onCreateDialog reads them
	 * while it runs.
	 */
	public void showDialog(int id, int message, int title, AsyncTask obj) {
		thisObj = obj;
		alertDialogMessage = message;
		alertDialogTitle = title;
		showDialog(id);
	}

	/**
	 * removeDialog discards the managed dialog, so the next show recreates it; any exception it
	 * throws is ignored.
	 */
	public void hideDialog(int id) {
		try{
			removeDialog(id);
		}catch(Exception e){
			
		}
	}

	/**
	 * Hides the ad view when the purchase database holds the key string encrypted with
	 * PurchaseDatabase.KSPB, and shows it otherwise. The database is closed before returning.
	 */
	public void setAdView(int adViewId) {
		AdView adView = (AdView) this.findViewById(adViewId);
		final StringEncrypter stringEncrypter = new StringEncrypter(PurchaseDatabase.KSPB);
		PurchaseDatabase purchaseDatabase = new PurchaseDatabase(this);
		if (purchaseDatabase.isPurchasedItemsExisted(stringEncrypter.encrypt("la_001"), false)) {
			if (adView.getVisibility() == View.VISIBLE)
				adView.setVisibility(View.GONE);
		} else
			adView.setVisibility(View.VISIBLE);

		purchaseDatabase.close();
	}

	public void enableActionBarBack(boolean isEnable) {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(isEnable);

	}

	/**
	 * The home button finishes the activity; subclasses such as AccountlistActivity hand unmatched
	 * items here.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish(); // back button
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows the drawable, scaled to fit, in a themed dialog as wide as the display less 50 pixels,
	 * for example 670 on a 720-pixel display. The close button dismisses it.
	 */
	protected void loadPopupImageWindow(Drawable drawable, int showAtViewId) {
		mWinMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		imageDialog = new Dialog(this, (Utils.getTheme() == Utils.THEME_DARK) ? R.style.CustomDialogThemeDark : R.style.CustomDialogThemeLight);
		imageDialog.setContentView(R.layout.image_popup);
		imageDialog.getWindow().setLayout(mWinMgr.getDefaultDisplay().getWidth() - 50, LayoutParams.WRAP_CONTENT);
		popBookImage = (ImageView) imageDialog.findViewById(R.id.book_image);
		popBookImage.setImageDrawable(drawable);
		popBookImage.setScaleType(ScaleType.FIT_CENTER);
		popImageButton = (Button) imageDialog.findViewById(R.id.button_close);
		popImageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				imageDialog.dismiss();
			}
		});
		imageDialog.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			boolean isPro = LibraryTabWidget.isPro;
		} catch (Exception e) {
		}
		return super.onKeyDown(keyCode, event);
	}
}
