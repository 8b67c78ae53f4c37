/*
 * Stand-in for Google Maps v1 (com.google.android.maps), which no registry serves. No map tiles
 * are drawn: the view shows a plain box with the centre's coordinates and a pin for each overlay
 * item.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

    int zoomLevel;
    GeoPoint center;
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(200, 220, 200));
        paint.setColor(Color.BLACK);
        paint.setTextSize(24);
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    /**
     * This method and the two after it do nothing here, whereas the library changes the zoom
     * controls and map layers.
     */
    public void setBuiltInZoomControls(boolean on) {
    }

    public void setSatellite(boolean on) {
    }

    public void setStreetView(boolean on) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (center == null) {
            return;
        }
        canvas.drawText(center.getLatitudeE6() / 1E6 + ", " + center.getLongitudeE6() / 1E6, 10, 30, paint);
        for (Overlay overlay : overlays) {
            if (overlay instanceof ItemizedOverlay) {
                Drawable marker = ((ItemizedOverlay<?>) overlay).getMarker();
                canvas.save();
                // Every marker is drawn at the view centre, because this stub does not project the
                // items' own points onto the screen.
                canvas.translate(getWidth() / 2, getHeight() / 2);
                marker.draw(canvas);
                canvas.restore();
            }
        }
    }
}
