/*
 * Stand-in for the Marker overlay of the osmdroid bonus pack library, which is not served: an
 * osmdroid 4.2 overlay that draws an icon at a GeoPoint with an anchor, keeps a title and passes
 * single taps on the icon to an OnMarkerClickListener. Written from the app's callers (ExtMarker,
 * CarMarkersManager, CarInWayActivity, OffersActivity, MapWithCustomTools).
 */
package org.osmdroid.bonuspack.overlays;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class Marker extends Overlay {

    public interface OnMarkerClickListener {
        /** @return true when the tap is consumed */
        boolean onMarkerClick(Marker marker, MapView mapView);
    }

    private Drawable icon;
    private GeoPoint position;
    private String title;
    /** Fractions of the icon's width and height that sit on the position; default bottom centre. */
    private float anchorU = 0.5f, anchorV = 1.0f;
    private OnMarkerClickListener onMarkerClickListener;

    public Marker(MapView mapView) {
        this(mapView, new DefaultResourceProxyImpl(mapView.getContext()));
    }

    public Marker(MapView mapView, ResourceProxy resourceProxy) {
        super(resourceProxy);
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setPosition(GeoPoint position) {
        this.position = position;
    }

    public GeoPoint getPosition() {
        return position;
    }

    public void setAnchor(float anchorU, float anchorV) {
        this.anchorU = anchorU;
        this.anchorV = anchorV;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.onMarkerClickListener = listener;
    }

    /** Takes this marker off the map. */
    public void remove(MapView mapView) {
        mapView.getOverlays().remove(this);
    }

    /** Icon bounds in map view pixels, or null while there is no icon or position. */
    private Rect bounds(MapView mapView) {
        // Without an icon this stub draws nothing and reports no taps, unlike the library's
        // Marker, which starts with a default marker icon.
        if (icon == null || position == null) return null;
        Point p = mapView.getProjection().toPixels(position, null);
        int w = icon.getIntrinsicWidth(), h = icon.getIntrinsicHeight();
        int left = p.x - Math.round(anchorU * w), top = p.y - Math.round(anchorV * h);
        return new Rect(left, top, left + w, top + h);
    }

    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
        Rect r = shadow ? null : bounds(mapView);
        if (r == null) return;
        icon.setBounds(r);
        icon.draw(canvas);
    }

    /** The tap's view coordinates are turned into the map pixels the icon bounds are in. */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
        Rect r = bounds(mapView), screen = mapView.getIntrinsicScreenRect(null);
        // With no listener set, this stub leaves the tap to other overlays, while the library's
        // Marker then opens its info window showing the title.
        if (r == null || onMarkerClickListener == null || !r.contains(screen.left + (int) event.getX(), screen.top + (int) event.getY()))
            return false;
        return onMarkerClickListener.onMarkerClick(this, mapView);
    }
}
