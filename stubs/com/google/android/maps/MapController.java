/*
 * Stand-in for Google Maps v1 (com.google.android.maps), which no registry serves: it keeps the
 * zoom and centre of its MapView.
 */
package com.google.android.maps;

public class MapController {

    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    /**
     * Unlike the library, this stub does not clamp the level to the map's zoom range.
     */
    public int setZoom(int zoomLevel) {
        mapView.zoomLevel = zoomLevel;
        return zoomLevel;
    }

    public void animateTo(GeoPoint point) {
        mapView.center = point;
        mapView.invalidate();
    }
}
