/*
 * Walks one path through the library-location screens and checks what each screen shows. Main's
 * third menu item opens the district index, and picking a navigation item narrows its section list
 * to one district. Clicking the library row opens the detail screen, where the address, Wednesday
 * hours, map centre, photo, phone link and mail link are checked. Each next activity is built from
 * the intent the previous screen recorded, because Robolectric records started activities instead
 * of launching them. The detail screen is then built again from a name-only intent to check its
 * phone icon.
 */
package com.telsavia;

import static com.telsavia.CatalogueRule.clickRow;
import static com.telsavia.CatalogueRule.nextStarted;
import static com.telsavia.CatalogueRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.telsavia.components.SectionListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J13: libraries by district, and one library's address, hours, map pin, photos, call and mail. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

	@Rule
	public CatalogueRule catalogue = new CatalogueRule();

	@Test
	public void districtListLeadsToTheLibraryDetail() {
		LibraryTabWidget main = CatalogueRule.startApp();
		shadowOf(main).clickMenuItem(2);
		LibraryLocationIndexActivity index = Robolectric.buildActivity(LibraryLocationIndexActivity.class,
				nextStarted(main, LibraryLocationIndexActivity.class)).setup().get();
		SectionListView list = (SectionListView) index.findViewById(R.id.section_list_view);
		// The index starts with six rows; selecting navigation item 2 should leave one district
		// header and one library.
		assertEquals(6, list.getCount());
		index.getActionBar().setSelectedNavigationItem(2);
		assertEquals("[# Kowloon City, Kowloon Public Library]", rows(list));

		// Position 0 is the district header, so position 1 is the library row.
		clickRow(list, 1);
		LibraryLocationDetailActivity detail = Robolectric.buildActivity(LibraryLocationDetailActivity.class,
				nextStarted(index, LibraryLocationDetailActivity.class)).setup().get();
		assertEquals("5 Pui Ching Road, Ho Man Tin", ((TextView) detail.findViewById(R.id.textLibraryAddressContent)).getText().toString());
		assertEquals("13:00-20:00", ((TextView) detail.findViewById(R.id.textWedContent)).getText().toString());
		// getLatitudeE6 is degrees times a million, so 22313800 is a latitude of 22.3138.
		assertEquals(22313800, ((MapView) detail.findViewById(R.id.mapView)).getMapCenter().getLatitudeE6());
		// The photo is polled for instead of asserted at once, so the check holds whether the
		// drawable is set during setup or later.
		waitFor(() -> ((ImageView) detail.findViewById(R.id.imageView3)).getDrawable() != null);

		detail.findViewById(R.id.textTelContent).performClick();
		Intent call = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:2926 4062", call.getDataString());
		detail.findViewById(R.id.textEmailContent2).performClick();
		// The mail click is expected to start a chooser, so the real mail intent is unwrapped from
		// EXTRA_INTENT before its recipient is read.
		Intent mail = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("kln.enquiry@library.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// Built from EXTRA_LOCATION_NAME alone, skipping the index, to show the detail screen can
		// be reached by name and that the separate phone image dials too.
		LibraryLocationDetailActivity central = Robolectric.buildActivity(LibraryLocationDetailActivity.class,
				new Intent().putExtra(LibraryLocationDetailActivity.EXTRA_LOCATION_NAME, "Central Library")).setup().get();
		central.findViewById(R.id.image_phone_call).performClick();
		assertEquals("tel:2921 0208", shadowOf(central).getNextStartedActivity().getDataString());
	}

	/**
	 * Joins every adapter item into one bracketed string, prefixing String items, which are
	 * section headers, with "# ".
	 */
	private static String rows(SectionListView list) {
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			Object row = list.getItemAtPosition(i);
			// The opening bracket goes in front of the first item, found by the builder still
			// being empty, and every later item is preceded by ", ".
			rows.append(rows.length() == 0 ? "[" : ", ").append(row instanceof String ? "# " + row : row.toString());
		}
		return rows.append("]").toString();
	}
}
