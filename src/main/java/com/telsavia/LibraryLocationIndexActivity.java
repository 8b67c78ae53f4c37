/*
 * Lists libraries grouped by district and lets the user filter by district from the action bar's
 * list navigation. Selecting a district rebuilds lv_arr from two parallel string arrays and hands
 * it to updateLocationList, which puts it into new adapters on the section list view. Tapping a
 * library starts LibraryLocationDetailActivity with the item's text as the location name.
 */
package com.telsavia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.telsavia.components.SectionListAdapter;
import com.telsavia.components.SectionListItem;
import com.telsavia.components.SectionListView;
import com.telsavia.components.StandardArrayAdapter;
import com.telsavia.util.Utils;

import java.util.ArrayList;

public class LibraryLocationIndexActivity extends BaseActivity {
	final String MY_AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	private AdView adView;

	private StandardArrayAdapter arrayAdapter;
	private SectionListAdapter sectionAdapter;
	SectionListView lv = null;
	LinearLayout selectionLayout = null;
	ArrayList<SectionListItem> lv_arr;
	// spinner district
	Spinner districtSpinner;
	/**
	 * Holds the same entries as list_district, which backs the navigation adapter, so one
	 * navigation position indexes both.
	 */
	private String[] spinnerDistrictsList;
	/**
	 * Parallel to libraryNames: index i gives the district of library i, so libraryNames must be
	 * at least as long.
	 */
	private String[] libraryDistricts;
	private String[] libraryNames;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Utils.onActivityCreateSetTheme(this);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.location_index);
		setTitle(R.string.location_area);
		enableActionBarBack(true);

		adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		setAdView(R.id.adView);

		lv = (SectionListView) findViewById(R.id.section_list_view);
		selectionLayout = (LinearLayout) findViewById(R.id.selectionLayout);

		spinnerDistrictsList = getResources().getStringArray(R.array.list_district);
		libraryDistricts = getResources().getStringArray(R.array.list_location_district_detail);
		libraryNames = getResources().getStringArray(R.array.list_location_library_detail);

		// define spinner function
		SpinnerAdapter mSpinnerAdapter = ArrayAdapter.createFromResource(this, R.array.list_district,
				android.R.layout.simple_spinner_dropdown_item);

		ActionBar.OnNavigationListener mNavigationCallback = new ActionBar.OnNavigationListener() {

			@Override
			public boolean onNavigationItemSelected(int position, long itemId) {
				// Each call starts a fresh list. Position 0 lists every library; any other
				// position keeps only libraries whose district equals the selected name exactly.
				lv_arr = new ArrayList<SectionListItem>();
				for (int i = 0; i < libraryDistricts.length; i++) {
					String selectedDistrict = spinnerDistrictsList[position];
					if (position == 0) {
						lv_arr.add(new SectionListItem(libraryNames[i], libraryDistricts[i]));
					} else if (position > 0 && selectedDistrict.equals(libraryDistricts[i])) {
						lv_arr.add(new SectionListItem(libraryNames[i], libraryDistricts[i]));
					}
				}
				updateLocationList();

				return true;
			}
		};

		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		actionBar.setListNavigationCallbacks(mSpinnerAdapter, mNavigationCallback);

		selectionLayout.setVisibility(View.GONE);

		AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only SectionListItem rows open the detail screen; other row types are ignored.
				if (parent.getItemAtPosition(position) instanceof SectionListItem) {
					Intent i = new Intent(getBaseContext(), LibraryLocationDetailActivity.class);

					// The item's toString() text becomes the name that the detail screen searches
					// for as a substring of each record's first field.
					i.putExtra(LibraryLocationDetailActivity.EXTRA_LOCATION_NAME, parent.getItemAtPosition(position)
							.toString());
					startActivity(i);
				}
			}
		};
		lv.setOnItemClickListener(clickListener);
	}

	/**
	 * Builds new adapters on every call rather than updating the old ones, so the list always
	 * shows the latest lv_arr; lv_arr must be set first.
	 */
	private void updateLocationList() {
		SectionListItem item[] = lv_arr.toArray(new SectionListItem[lv_arr.size()]);
		arrayAdapter = new StandardArrayAdapter(LibraryLocationIndexActivity.this, R.id.item_text, item, false);
		sectionAdapter = new SectionListAdapter(getLayoutInflater(), arrayAdapter);
		lv.setAdapter(sectionAdapter);
	}
}
