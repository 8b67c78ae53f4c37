/*
 * Builds a book search from a free-text key, a key-type spinner, a sort spinner and an optional
 * set of library codes, and passes these values to a Search task. The library dialog toggles
 * librarySelection in place, and its choices are copied into selectedLibraryCode only when OK is
 * pressed. A ZXing barcode scan fills the key and moves the key spinner to SPINNER_ISBN. It also
 * sets performSearch, and onResume then clicks the search button, so a successful scan leads to
 * one search. Launching with the widget's barcode action starts a scan at once.
 */
package com.telsavia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.telsavia.db.PreferenceHelper;
import com.telsavia.widget.LibraryWidget;

import java.util.ArrayList;

public class BookSearchActivity extends BaseFragment {
	View view;
		
	Button buttonSearch;
	Button buttonLibrary;
	Button buttonBarcode;
	EditText textSearchKey;
	Spinner searchKeySpinner;
	Spinner searchSortSpinner;
	
	String searchKey;
	String keyIdx;
	ArrayList<CharSequence> selectedLibraryCode;
	CharSequence[] libraryOption;
	CharSequence[] libraryOptionCode;
	CharSequence[] sortValue;
	/**
	 * One flag per libraryOption entry at the same index; setMultiChoiceItems toggles it directly,
	 * so choices stay the same each time the dialog reopens.
	 */
	boolean librarySelection[]; 
	/**
	 * Position of the ISBN entry in the key-type spinner; it must match that spinner's item order.
	 */
	final int SPINNER_ISBN = 4;
	PreferenceHelper preferenceHelper;
	String prevUser;
	
	SharedPreferences appSharedPrefs = null;
	/**
	 * Set by a successful scan in onActivityResult and consumed in onResume, so the search runs
	 * once the fragment is active again.
	 */
	private boolean performSearch = false;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.booksearch, container, false);	
		
		preferenceHelper = new PreferenceHelper(view.getContext());
		
		libraryOption =	getResources().getStringArray(R.array.library_list);
		
		libraryOptionCode =	getResources().getStringArray(R.array.library_code);
		
		sortValue = getResources().getStringArray(R.array.search_sorting_value);
		
		// The OK handler reads libraryOptionCode with the same index, so library_list and
		// library_code must have equal length and matching order.
		librarySelection = new boolean[libraryOption.length];
		
		buttonSearch = (Button) view.findViewById(R.id.button_search);
		buttonLibrary = (Button) view.findViewById(R.id.button_library);
		buttonBarcode = (Button) view.findViewById(R.id.button_barcode_scan);
		textSearchKey = (EditText) view.findViewById(R.id.edit_text_key);
		searchKeySpinner = (Spinner) view.findViewById(R.id.spinner_search_key_option);
		searchSortSpinner = (Spinner) view.findViewById(R.id.spinner_sorting);
		
		textSearchKey.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				// Only the keyboard's search action triggers a search; other actions return false
				// and keep their default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					buttonSearch.performClick();
					handled = true;
				}
				return handled;
			}
		});
		
		buttonSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchKey = textSearchKey.getText().toString();
				// The key type is sent as the spinner position in text form, e.g. "4" for the ISBN
				// entry.
				keyIdx = String.valueOf(searchKeySpinner.getSelectedItemPosition());
				// The sort value is indexed by spinner position, so search_sorting_value must line
				// up with the sort spinner's entries.
				String sortValueStr = "&sort=" + sortValue[searchSortSpinner.getSelectedItemPosition()];
				// ArrayList.toString gives e.g. "[A, B]", and stripping the brackets leaves "A,
				// B". If the library dialog was never confirmed the value is null, nothing is
				// saved, and null is passed to Search.
				String libraryCodeStrList = selectedLibraryCode!=null?selectedLibraryCode.toString():null;
				
				if( libraryCodeStrList!=null ){
					libraryCodeStrList = libraryCodeStrList.replace("[", "");
					libraryCodeStrList = libraryCodeStrList.replace("]", "");
					preferenceHelper.createOrUpdateRecord(PreferenceHelper.KEY_SEARCH_LIBRARY_CODE, libraryCodeStrList);
				}
				prevUser = getPreviousUserFromPreference();
				new Search(BookSearchActivity.this,getActivity()).execute(searchKey,keyIdx,libraryCodeStrList,sortValueStr,prevUser);
			}
		});
		
		buttonLibrary.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			   AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
			   builder.setTitle(R.string.dialog_search_library);
			   builder.setMultiChoiceItems(libraryOption, librarySelection, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						System.out.println("which="+which);
					}
				}).setPositiveButton("OK", new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int which) {
		            	   // Rebuilt on each OK, so unchecked libraries are dropped; with none
		            	   // checked the list is empty and the search gets "" instead of null.
		            	   selectedLibraryCode = new ArrayList<CharSequence>();
		            	   for( int l = 0; l < libraryOption.length; l++ ){
		            		   if( librarySelection[l])
		            			   selectedLibraryCode.add(libraryOptionCode[l]);
		            	   }
		               }
		           });
			   AlertDialog alert = builder.create();
			   alert.show();
		   }
		});
		
		buttonBarcode.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            	//instantiate ZXing integration class
                IntentIntegrator scanIntegrator = new IntentIntegrator(BookSearchActivity.this);
                scanIntegrator.initiateScan(IntentIntegrator.ONE_D_CODE_TYPES);
              }
		});
		
		// A launch through the widget's barcode action goes straight to the scanner.
		if( getActivity().getIntent()!=null && getActivity().getIntent().getAction()!=null && getActivity().getIntent().getAction().equals(LibraryWidget.BARCODE_BUTTON_CLICK_ACTION)){
			buttonBarcode.performClick();
		}
		
		return view;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	 
	  IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
	  String scanKey = null; 
	  if (intent != null) {
	   // With no result intent during a widget-launched scan, the action is cleared and the
	   // process exits with status 2.
	   scanKey = intent.getStringExtra("SCAN_RESULT");
	  }else if( getActivity().getIntent()!=null && getActivity().getIntent().getAction()!=null && getActivity().getIntent().getAction().equals(LibraryWidget.BARCODE_BUTTON_CLICK_ACTION)){
		getActivity().getIntent().setAction("");
		System.exit(2);
	  }
	  if (scanResult != null) {
		// Only RESULT_OK fills the form; a cancelled scan leaves the key and spinners unchanged.
		if (resultCode == Activity.RESULT_OK) {
			searchKeySpinner.setSelection(SPINNER_ISBN);
			textSearchKey.setText(scanKey);
			searchKeySpinner.requestFocus();
			performSearch = true;
		} else if (resultCode == Activity.RESULT_CANCELED) {
		}
	  }
	 
	}
	
	/**
	 * Returns the saved card id, falling back to prefHKId, or null when neither preference is set.
	 */
	public String getPreviousUserFromPreference() {
		appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(view.getContext());
		String prevUser = appSharedPrefs.getString("prefCardId", null);
		if( prevUser==null )
			prevUser = appSharedPrefs.getString("prefHKId", null);
		return prevUser;
	}

	@Override
	public void imVisible() {
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if( performSearch ){
			// Cleared before the click, so one scan triggers exactly one search; the click is
			// skipped if the view was never created.
			performSearch = false;
			if( buttonSearch!=null )
				buttonSearch.performClick();
		}
	}
	
}
