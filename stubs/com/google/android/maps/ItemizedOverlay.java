/*
 * Stand-in for Google Maps v1 (com.google.android.maps), which no registry serves: markers over
 * the map. A tap on the point of an item taps that item.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    private final Drawable marker;
    private final List<Item> items = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        this.marker = defaultMarker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /** Reads the items from createItem, as the map draws them. */
    protected final void populate() {
        items.clear();
        for (int i = 0; i < size(); i++) {
            items.add(createItem(i));
        }
    }

    public Drawable getMarker() {
        return marker;
    }

    protected boolean onTap(int index) {
        return false;
    }

    /**
     * The library hit-tests the marker's bounds on screen, but this stub taps an item only when p
     * equals its point exactly.
     */
    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        for (int i = 0; i < items.size(); i++) {
            GeoPoint point = items.get(i).getPoint();
            if (point.getLatitudeE6() == p.getLatitudeE6() && point.getLongitudeE6() == p.getLongitudeE6()) {
                return onTap(i);
            }
        }
        return false;
    }
}
