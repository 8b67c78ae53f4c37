/*
 * Shows one library's details. onCreate finds the library's record in a string-array resource by
 * the name passed in the launching intent, splits it on "::" into fields, and uses those fields to
 * fill the text views, the phone and email click handlers, a map overlay and three photos. The
 * phone and email listeners read their data back out of the text views, so the text formats built
 * in onCreate and the parsing in the listeners must stay in step. Photos load off the UI thread
 * through DownloadImageTask, using the HttpsService shared from LibraryTabWidget. The location
 * helpers share locationManager, currentPoint and currentLocation, and getLastLocation must run
 * before animateToCurrentLocation has a point to move to.
 */
package com.telsavia;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.WelvoVik.HoloEverywhere.Toast;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.telsavia.components.STextView;
import com.telsavia.connections.HttpsService;
import com.telsavia.map.LibraryMapOverlay;
import com.telsavia.util.Utils;

import java.io.InputStream;

public class LibraryLocationDetailActivity extends BaseActivity {

	/**
	 * Intent extra key; its value is matched as a substring of each record's first field.
	 */
	public static final String EXTRA_LOCATION_NAME = "location_name";
	public static final String EXTRA_POSITION = "position";
	private AdView adView;
	final String MY_AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	private float latitude;
	private float longitude;
	private MapView mapView;
	private MapController mapController;
	private Location currentLocation;
	private LocationManager locationManager;
	private GeoPoint currentPoint;
	private Resources resource;
	private String contentMark1;
	private String contentMark2;
	/**
	 * Resource records, each "::"-separated; onCreate reads fields 0 to 20, so every record needs
	 * at least 21 fields.
	 */
	private String[] libraryContents;
	final String CONTENT_SEPARATER = "::";

	/**
	 * Read once when the activity object is built, so it holds whatever
	 * LibraryTabWidget.searchService was at that moment; while it is null, image downloads yield
	 * no bitmap.
	 */
	private HttpsService service = LibraryTabWidget.searchService;

	// define textViews
	TextView[] tv;
	/**
	 * Order matters: index i here is tv[i]. onCreate maps tv[0] to tv[5] to specific fields and
	 * tv[6] to tv[13] to contents[8] to contents[15].
	 */
	int[] tvId = { R.id.textLibraryName, R.id.textLibraryAddressContent,
			R.id.textTelContent, R.id.textFaxContent,
			R.id.textEmailContent1, R.id.textEmailContent2,
			R.id.textMonContent, R.id.textTueContent, R.id.textWedContent,
			R.id.textThuContent, R.id.textFriContent, R.id.textSatContent,
			R.id.textSunContent, R.id.textHolidayContent };

	/**
	 * Indices 0 to 2 show the downloaded photos; index 3 is the phone icon, which shares the call
	 * listener with tv[2].
	 */
	ImageView[] image = new ImageView[4];
	int[] imageId = { R.id.imageView1, R.id.imageView2, R.id.imageView3,
			R.id.image_phone_call };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Utils.onActivityCreateSetTheme(this);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.location_detail);
		setTitle(R.string.menuLibraryLocation);

		// ads
		adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		setAdView(R.id.adView);

		enableActionBarBack(true);

		Intent intent = getIntent();

		String locationName = intent.getStringExtra(EXTRA_LOCATION_NAME);

		libraryContents = getResources().getStringArray(
				R.array.list_location_detail_content);
		tv = new TextView[tvId.length];
		// define textviews
		for (int i = 0; i < tvId.length; i++) {
			tv[i] = (TextView) findViewById(tvId[i]);
			if (i < image.length) {
				image[i] = (ImageView) findViewById(imageId[i]);
			}
		}

		String[] contents = null;
		// The search stops at the first record whose name field contains locationName; if none
		// matches, contents keeps the last record's fields.
		if (locationName != null) {
			for (int i = 0; i < libraryContents.length; i++) {
				contents = libraryContents[i].split(CONTENT_SEPARATER);
				if (contents.length > 1
						&& contents[0].indexOf(locationName) >= 0) {
					break;
				}
			}
		} else {
			// Without a location name the layout stays unfilled, and no map or download is set up.
			return;
		}
		// Only reached with null when the resource array is empty.
		if (contents == null) {
			return;
		}

		resource = getResources();
		contentMark1 = resource.getString(R.string.location_detail_mark1);
		contentMark2 = resource.getString(R.string.location_detail_mark2);

		View.OnClickListener emailClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView emailText = (TextView) v;

				if (emailText != null && emailText.getText() != null) {
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					// Removes contentMark1, which tv[4] and tv[5] append after the address, and
					// trims what is left to get the recipient.
					String[] emailRecipients = {
							emailText.getText().toString().replace(contentMark1, "").trim(), "" };
					emailIntent
							.putExtra(Intent.EXTRA_EMAIL,
									emailRecipients);
					emailIntent.setType("text/plain");
					startActivity(Intent.createChooser(emailIntent,
							"Send mail..."));
				}
			}
		};

		View.OnClickListener telClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Takes the first line of tv[2] and drops " " + contentMark1. For fields "111" and
				// "222", with marks M1 and M2, the text "111 M1\n222 M2" yields "tel:111".
				// ACTION_CALL places the call without the dialer screen and needs the CALL_PHONE
				// permission.
				String uri = "tel:" + tv[2].getText().toString().split("\n")[0].replace(" " + contentMark1, "");
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
				startActivity(intent);

			}
		};

		tv[0].setText(contents[0].trim());
		tv[0].setTextSize(STextView.textSize + 4);
		tv[1].setText(contents[1].trim());
		// When the second number (field 3) is empty, only field 2 shows. Otherwise both numbers
		// appear on two lines tagged with the two marks, which is the layout telClick expects.
		tv[2].setText("".equals(contents[3]) ? contents[2].trim()
				: (contents[2].trim() + " " + contentMark1 + "\n" + contents[3]
						+ " " + contentMark2));
		tv[2].setOnClickListener(telClick);
		image[3].setOnClickListener(telClick);
		tv[3].setText("".equals(contents[5]) ? contents[4].trim()
				: (contents[4].trim() + " " + contentMark1 + "\n" + contents[5]
						+ " " + contentMark2));

		tv[4].setPaintFlags(tv[4].getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		// An empty first email (field 6) leaves tv[4] blank; otherwise the address is followed by
		// the mark that emailClick strips.
		tv[4].setText(!contents[6].trim().equals("") ? (contents[6].trim() + " " + contentMark1)
				: "");
		tv[4].setOnClickListener(emailClick); // for showing mail
		if (!contents[7].trim().equals("")) { // show the second email address
			tv[5].setVisibility(View.VISIBLE);
			tv[5].setPaintFlags(tv[5].getPaintFlags()
					| Paint.UNDERLINE_TEXT_FLAG);
			tv[5].setText(contents[7].trim() + " " + contentMark1);
			tv[5].setOnClickListener(emailClick);
		} else { // hide the empty second email field
			tv[5].setVisibility(View.GONE);
		}

		// tv[6] to tv[13] take the opening hours and holiday text from fields 8 to 15, an offset
		// of 2.
		for (int i = 6; i < tv.length; i++) {
			tv[i].setText(contents[i + 2].trim());
		}

		// Float.valueOf throws NumberFormatException if these fields are not numbers.
		latitude = Float.valueOf(contents[19].trim());
		longitude = Float.valueOf(contents[20].trim());

		// Each photo opens in a popup on tap. The listener reads the view's current drawable, so a
		// tap before the download finishes shows whatever the view held at that moment.
		for (int i = 0; i < 3; i++) {
			image[i].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					loadPopupImageWindow(((ImageView) v).getDrawable(),
							R.id.account_list_layout);
				}
			});
		}

		// Configure the Map
		mapView = (MapView) findViewById(R.id.mapView);
		mapView.setBuiltInZoomControls(true);
		mapView.setSatellite(false);
		mapView.setStreetView(true);

		mapController = mapView.getController();
		mapController.setZoom(18);

		Drawable drawable = this.getResources().getDrawable(
				R.drawable.map_location_icon);
		// These bounds put the marker's bottom centre on the point and draw it at half its
		// intrinsic size; a 40x60 icon gets (-10,-30,10,0).
		drawable.setBounds(-drawable.getIntrinsicWidth() / 4,
				-drawable.getIntrinsicHeight() / 2,
				drawable.getIntrinsicWidth() / 4, 0);
		LibraryMapOverlay mapOverlay = new LibraryMapOverlay(this, drawable,
				contents[0].trim(), contents[1].trim(),
				latitude, longitude);
		
		mapView.getOverlays().add(mapOverlay);
		// Centres the map on the library's point, taken from the overlay, at the zoom of 18 set
		// above.
		mapController.animateTo(mapOverlay.getGeoPoint());

		// Fields 16 to 18 are the photo URLs, each fetched in its own task.
		new DownloadImageTask(image[0]).execute(contents[16].trim());
		new DownloadImageTask(image[1]).execute(contents[17].trim());
		new DownloadImageTask(image[2]).execute(contents[18].trim());

	}

	/** Obtain the most recent location fix */
	public void getLastLocation() {
		// getBestProvider also assigns locationManager, so it must run before the next line.
		String provider = getBestProvider();
		currentLocation = locationManager.getLastKnownLocation(provider);

		if (currentLocation != null) {
			// GeoPoint takes microdegrees: 22.3 becomes 22300000, and the int cast truncates
			// toward zero.
			currentPoint = new GeoPoint(
					(int) (currentLocation.getLatitude() * 1000000),
					(int) (currentLocation.getLongitude() * 1000000));
			setCurrentLocation(currentLocation);
		} else {
			Toast.makeText(this, "Location not yet acquired", Toast.LENGTH_LONG)
					.show();
		}
	}

	public void animateToCurrentLocation() {
		// Does nothing until getLastLocation has found a fix.
		if (currentPoint != null) {
			mapController.animateTo(currentPoint);
		}
	}

	public String getBestProvider() {
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();

		criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
		criteria.setAccuracy(Criteria.NO_REQUIREMENT);

		// Both criteria are set to no requirement and enabledOnly is true, so any enabled provider
		// qualifies; the result may be null when none is enabled.
		return locationManager.getBestProvider(criteria, true);
	}

	/**
	 * Builds a new Location with an empty provider name from currentPoint's microdegree values
	 * divided by 1E6, so currentPoint must be non-null.
	 */
	public void setCurrentLocation(Location location) {
		currentLocation = new Location("");
		currentLocation.setLatitude(currentPoint.getLatitudeE6() / 1E6);
		currentLocation.setLongitude(currentPoint.getLongitudeE6() / 1E6);

	}

	/**
	 * Loads one URL into one ImageView: the fetch and decode run on a background thread, and the
	 * result is set on the UI thread.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		ImageView bmImage;

		public DownloadImageTask(ImageView bmImage) {
			this.bmImage = bmImage;
		}

		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
			Bitmap bitmap = null;
			try {
				// Any exception from the fetch, decode or close is logged and leaves bitmap null.
				if (service != null) {
					InputStream in = service.fetch(urldisplay);
					bitmap = BitmapFactory.decodeStream(in);
					in.close();
				}
			} catch (Exception e) {
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			}
			return bitmap;
		}

		protected void onPostExecute(Bitmap result) {
			// A null result clears the image view.
			bmImage.setImageBitmap(result);
		}
	}
}
