/*
 * Stand-in for Google Maps v1 (com.google.android.maps), which no registry serves: something drawn
 * over the map that can be tapped.
 */
package com.google.android.maps;

/**
 * Has no draw method, unlike the library's Overlay.
 */
public abstract class Overlay {

    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }
}
