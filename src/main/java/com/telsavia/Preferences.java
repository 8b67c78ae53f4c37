/*
 * Settings screen that loads the preference XML into an ad layout, checks edits and reacts to
 * stored changes. onCreate attaches change listeners to some preferences, and these can reject a
 * value before it is saved. onSharedPreferenceChanged runs after a value is stored and is
 * registered only between onResume and onPause; it flags a restart, trims search history, checks
 * the calendar choice and asks for a backup. The Context and SharedPreferences constructors let
 * the class serve as a reader and writer over the preferences field, which onCreate never sets.
 */
package com.telsavia;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;

import com.WelvoVik.HoloEverywhere.AlertDialog;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.telsavia.db.BookSearchHistoryHelper;
import com.telsavia.db.PurchaseDatabase;
import com.telsavia.service.CalendarService;
import com.telsavia.util.Utils;

import java.util.HashMap;

public class Preferences extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	private AdView adView;
	/**
	 * Default and reset value for the recent-history count. It is kept as text because an
	 * EditTextPreference stores strings.
	 */
	public static final String TEXT_NO_OF_HISTORY_DEFAULT_VALUE = "10";
	public final static String PREFS_LAST_UPDATE_TIMESTAMP = "pref.lastupdate.timestamp";
	public static final String PREF_FORCE_UPDATE_RESERVE_DATA = "pref.force.update.reservedata";
	public static final String PREFS_AD_DATE_FORMAT = "yyyy-MM-dd";
	public static final String PREF_AD_DATE_DEFAULT = null;
	public static final String PREF_THEME_DEFAULT = "0"; 
	private EditTextPreference textNOH = null;
	private CheckBoxPreference checkSaveImage = null;
	private CheckBoxPreference checkEnableNotfy = null;
	private ListPreference calendarCat = null;
	private CheckBoxPreference enableCalendar = null;
	private BookSearchHistoryHelper bookSearchHistoryHelper;
	public int sdkVersion = Build.VERSION.SDK_INT;
	
	public static final String PREFS_ENABLE_CALENDAR = "prefEnableCalendar";
	public static final String PREFS_THEME = "theme";
	public static final String TEXT_DEFAULT_THEME = "0";
	public static final String PREFS_AUTO_CHECK = "prefEnableCheck";
	/**
	 * Backing store for the get and set helpers below. It stays null unless a constructor or
	 * setPreferences supplies it.
	 */
	private SharedPreferences preferences;
	
	public Preferences() {
		super();
	}
	
	public Preferences(SharedPreferences pref) {
		super();
		this.setPreferences(pref);
	}
	
	public Preferences(Context context) {
		super();
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so that the views are created with it.
		Utils.onActivityCreateSetTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ad_layout);
		addPreferencesFromResource(R.xml.preferences);
		
		adView = (AdView) this.findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);
	    // Hides the ad loaded just above when a purchase record exists; see setAdView(int).
	    setAdView(R.id.adView2);
		
		// This history helper is used both by the image-delete dialog and by the history-size
		// handling in onSharedPreferenceChanged.
		bookSearchHistoryHelper = new BookSearchHistoryHelper(this.getBaseContext());
		
		ActionBar actionBar=getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		textNOH = (EditTextPreference)findPreference("prefNoOfRecentHistory");
		textNOH.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			// Accepts only whole numbers from 10 to 40. For "5", the text is reset to "10", a
			// dialog shows the range and false keeps the old stored value. For "abc", parsing
			// fails and the value is rejected the same way, but without the reset. "25" passes.
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				try
				{					
					int NOH = Integer.parseInt((String)newValue);

		            if (NOH < 10 || NOH > 40){
		            	textNOH.setText(TEXT_NO_OF_HISTORY_DEFAULT_VALUE);
		            	showDialogMessage(R.string.dialog_valid_noh);

		                return false;
		            }
		            	            
		        }
		        catch(Exception e)
		        {
		        	showDialogMessage(R.string.dialog_valid_noh);
		            return false;
		        }
				
				// If the field's current text is empty, it is filled with the default before the
				// new value is accepted.
				if(textNOH!=null)
				if(textNOH.getText().equals("")){
					textNOH.setText(TEXT_NO_OF_HISTORY_DEFAULT_VALUE);
				}
				
				return true;
			}
		});
		
		Preference.OnPreferenceChangeListener onSaveImgeChangeListener = new Preference.OnPreferenceChangeListener() {

			// Accepts any Boolean change at once by returning true, and rejects non-Boolean
			// values. Unchecking also opens a confirmation dialog. Yes deletes all saved images
			// and sets BookSearchHistoryActivity.listChanged. No only closes the dialog, and the
			// box stays unchecked either way.
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				boolean isSaveImage = false;
				if (newValue instanceof Boolean) {
					Boolean boolVal = (Boolean) newValue;
					if(!boolVal)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(Preferences.this);
						builder.setMessage(R.string.dialog_delete_saved_image)
								.setCancelable(false).setPositiveButton(R.string.dialog_button_yes,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												
												bookSearchHistoryHelper.deleteAllImage();
												BookSearchHistoryActivity.listChanged = true;
												showDialogMessage(R.string.dialog_image_deleted);
												
											}
										}).setNegativeButton(R.string.dialog_button_no, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.cancel();
											}
										});
						AlertDialog alert = builder.create();
						alert.show();
							
					}
					isSaveImage = true;					
				}
				return isSaveImage;
			}

		};
		
		CheckBoxPreference checkSaveImage = (CheckBoxPreference) findPreference("prefHistSaveImage");
		checkSaveImage.setOnPreferenceChangeListener(onSaveImgeChangeListener);
		
		
		// When the XML gives no entries, the category list is filled from CalendarService. The map
		// holds labels under key 0 and matching values under key 1. An empty map leaves the list
		// without entries, and the calendar check in onSharedPreferenceChanged then treats that as
		// no calendar found.
		calendarCat = (ListPreference) findPreference("calendarCat");
		if(calendarCat!=null)
		if(calendarCat.getEntries() == null){
			CalendarService calendarService = new CalendarService(this.getBaseContext());
			HashMap<Integer, CharSequence[]> calendarCategory = calendarService.getCategory();
			if(calendarCategory.size()>0)
			{
				CharSequence[] entries = calendarCategory.get(0);
				CharSequence[] entryValues = calendarCategory.get(1);
				calendarCat.setEntries(entries);
				calendarCat.setEntryValues(entryValues);
			}
		}	
		
	}
	
	public int getPreferenceIntItem(String itemName){		
		return getPreferenceIntItem(itemName, 0);
	}
	
	/**
	 * When preferences is null, each getter returns 0, null or false instead of the given default.
	 * The one-argument forms use 0, "" and false as their defaults.
	 */
	public int getPreferenceIntItem(String itemName, int defaultValue){
		int intValue=0;
		
		if(preferences != null)
			intValue = preferences.getInt(itemName, defaultValue);
		
		return intValue;
	}
	
	public String getPreferenceStringItem(String itemName){		
		return getPreferenceStringItem(itemName, "");
	}
	
	public String getPreferenceStringItem(String itemName,String defaultValue){
		String strValue=null;
		
		if(preferences != null)
			strValue = preferences.getString(itemName, defaultValue);
		
		return strValue;
	}
	
	public boolean getPreferenceBooleanItem(String itemName){		
		return getPreferenceBooleanItem(itemName, false);
	}
	
	public boolean getPreferenceBooleanItem(String itemName,boolean defaultValue){
		boolean boolValue=false;
		
		if(preferences != null)
			boolValue = preferences.getBoolean(itemName, defaultValue);
		
		return boolValue;
	}
	
	/**
	 * Saves one string synchronously with commit. preferences must be set first, or the edit call
	 * throws a NullPointerException.
	 */
	public void setPreferenceString(String itemName, String value){
		SharedPreferences.Editor prefsEditor = preferences.edit();
		prefsEditor.putString(itemName, value);
		prefsEditor.commit();
	}

	/**
	 * Runs after a value is stored. fontSize, language and theme set
	 * LibraryTabWidget.prefRestartChanged. The history size is then reapplied and the calendar
	 * switch is checked. Every key, watched or not, ends with a backup request.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		System.out.println(key);
		if(key.equals("fontSize")||key.equals("language")||key.equals(PREFS_THEME))
		LibraryTabWidget.prefRestartChanged = true;		
		
		if(key.equals("prefNoOfRecentHistory")){
			// An empty stored text counts as 10; otherwise the text is parsed, and the change
			// listener has already limited it to 10–40. houseKeep then trims the stored history to
			// that many records.
			if(sharedPreferences.getString(key, "10").equals("")){
				bookSearchHistoryHelper.NO_OF_HISTORY_RECORD = 10;
				}
			else{
				bookSearchHistoryHelper.NO_OF_HISTORY_RECORD = Integer.parseInt(sharedPreferences.getString(key, "10"));
			}
			bookSearchHistoryHelper.houseKeep(bookSearchHistoryHelper.NO_OF_HISTORY_RECORD);
		}
		CheckBoxPreference enableCal = (CheckBoxPreference) findPreference(PREFS_ENABLE_CALENDAR);
		
		try {
			if(enableCal!=null)
			if(key.equals(PREFS_ENABLE_CALENDAR) && enableCal.isChecked()){
					if(calendarCat.getEntries()!=null && calendarCat.getEntries().length>0){
						if("".equals(calendarCat.getValue())||calendarCat.getValue()==null){
							calendarCat.setValueIndex(0);
						}
					}else{
						showDialogMessage(R.string.dialog_calendar_not_found);
						if( enableCal != null )
							enableCal.setChecked(false);
					}
			}
		}
		catch (Exception e) {
			showDialogMessage(R.string.dialog_calendar_not_found);
			if( enableCal != null )
				enableCal.setChecked(false);
		}
		// Tells the Android backup service that the preference data changed so that it schedules a
		// backup.
		BackupManager bm = new BackupManager(getApplicationContext());
	    bm.dataChanged();
	}

	public SharedPreferences getPreferences() {
		return preferences;
	}

	public void setPreferences(SharedPreferences preferences) {
		this.preferences = preferences;
	}

	@Override
	protected void onResume() {				
		super.onResume();
		// Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {				
		super.onPause();
	     // Unregister the listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * Shows a modal message with a single OK button that only dismisses it. Nothing is shown once
	 * the activity is finishing.
	 */
	private void showDialogMessage(int messageId)
	{
		if(!isFinishing()){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(messageId)
					.setCancelable(false).setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		}
		return;
	}
	
	/**
	 * Hides the ad view when PurchaseDatabase holds the encrypted "la_001" item. The database is
	 * closed afterwards in both cases.
	 */
	public void setAdView() {
		AdView adView = (AdView)this.findViewById(R.id.adView);
		
		StringEncrypter stringEncrypter = new StringEncrypter(PurchaseDatabase.KSPB);
		PurchaseDatabase pd = new PurchaseDatabase(this);
		if(pd.isPurchasedItemsExisted(stringEncrypter.encrypt("la_001"), false)){
			if (adView.getVisibility() == View.VISIBLE) {
				adView.setVisibility(View.GONE);				
				}
		}
		pd.close();
	}
	
	/**
	 * The action-bar home button closes this screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		} 
	}
	
	/**
	 * Runs the same purchase check as setAdView(), but acts on the adView field, so onCreate must
	 * assign that field before calling this.
	 */
	public void setAdView(int viewId) {
		StringEncrypter stringEncrypter = new StringEncrypter(PurchaseDatabase.KSPB);
		PurchaseDatabase pd = new PurchaseDatabase(this);
		if(pd.isPurchasedItemsExisted(stringEncrypter.encrypt("la_001"), false)){
			if (adView.getVisibility() == View.VISIBLE) {
				adView.setVisibility(View.GONE);				
				}
		}
		pd.close();
	}
}
