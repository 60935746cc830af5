package com.talritix.xtaxi.map_tools;

import org.osmdroid.ResourceProxy;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.views.MapView;

/**
 * Marker that can be linked to the map or unlinked in one call.
 * Not oblige to do it explicitly with OverlayManager
 */
public class ExtMarker extends Marker {

    private MapView map;
    /**
     * Records whether show() added this marker, so repeated show() or hide() calls add or remove
     * it only once.
     */
    private boolean linked = false;

    public ExtMarker(MapView mapView) {
        super(mapView);
        this.map = mapView;
    }

    public ExtMarker(MapView mapView, ResourceProxy resourceProxy) {
        super(mapView, resourceProxy);
        this.map = mapView;
    }

    /**
     * Show current marker on the map
     */
    public void show() {
        if (!linked) {
            map.getOverlays().add(this);
            linked = true;
        }
    }

    /**
     * Hide current marker from the map
     */
    public void hide() {
        if (linked) {
            map.getOverlayManager().remove(this);
            linked = false;
        }
    }

    /**
     * Set current marker above the others
     */
    public void setLastLayer() {
        // Removing and re-adding puts the marker at the end of the overlay list, so it is drawn
        // last and appears above the others. A hidden marker stays off the map.
        if (linked) {
            map.getOverlays().remove(this);
            map.getOverlays().add(this);
        }
    }

    /**
     * Hides or shows marker.
     * @param visibility true - shows marker; false - hides marker
     */
    public void setVisibility(boolean visibility) {
        if (visibility) {
            show();
        } else {
            hide();
        }
    }
}
