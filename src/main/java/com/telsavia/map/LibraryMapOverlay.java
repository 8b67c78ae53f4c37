/*
 * Places one marker for a library on a Google Maps view and handles taps on and off it. The
 * constructor turns the float coordinates into a GeoPoint and stores a single item with the name
 * as title and the address as snippet. It then calls populate() so the overlay reads that item
 * through size() and createItem(). A tap on the marker opens a dialog with the name and address; a
 * tap anywhere else hands the coordinates and name to an external map app.
 */
package com.telsavia.map;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.WelvoVik.HoloEverywhere.AlertDialog;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public class LibraryMapOverlay extends ItemizedOverlay<OverlayItem> {
	private ArrayList<OverlayItem> locations = new ArrayList<OverlayItem>();
	private float latitude;
	private float longitude;
	private Context context;
	private String libraryName;
	private String libraryAddress;
	private GeoPoint libraryLocation;
	private GeoPoint center = null;
	
	public LibraryMapOverlay(Context context, Drawable icon, String libraryName, String libraryAddress,  float latitude, float longitude) {
		super(icon);
		this.context = context;
		this.latitude = latitude;
		this.longitude = longitude;
		this.libraryName = libraryName;
		this.libraryAddress = libraryAddress;
		
		// GeoPoint takes whole microdegrees, so a latitude of 48.5 becomes 48500000; the int cast
		// drops any remaining fraction.
		libraryLocation = new GeoPoint((int)(latitude * 1000000), (int)(longitude * 1000000));
		locations.add(new OverlayItem(libraryLocation, libraryName, libraryAddress));
		// Must come after the item is added, because populate() reads size() and createItem() to
		// build the overlay's items.
		populate();
	}
	
	@Override
	protected OverlayItem createItem(int i) {
		return locations.get(i);
	}

	@Override
	public int size() {
		return locations.size();
	}
	
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		// super.onTap reports whether a marker was hit, and for a hit it calls onTap(int) with
		// that marker's index.
		boolean tapped = super.onTap(p,mapView);
		if (!tapped) {
			// No marker was hit: open the library location in an external map app
			// The label is wrapped in parentheses in the query, so parentheses inside the name
			// become square brackets: "A (B)" becomes "A [B]".
			String uriString = String.format("geo:0,0?z=13&q="+this.latitude+","+this.longitude+" ("+libraryName.replace("(", "[").replace(")", "]")+")");
			Intent intent = new Intent(Intent.ACTION_VIEW,
									   Uri.parse(uriString));
			context.startActivity(intent);
		}
		// Both branches consume the tap, so it never reaches overlays below this one.
		return(true);
	}
	@Override
	protected boolean onTap(int i) {
	  OverlayItem item=locations.get(i);
	  AlertDialog.Builder dialog = new AlertDialog.Builder(context);
	  dialog.setTitle(item.getTitle());
	  dialog.setMessage(item.getSnippet());
	  dialog.show();
	  return(true);
	}
	
	public GeoPoint getGeoPoint() {
		return libraryLocation;
	}
	
	
	
}
