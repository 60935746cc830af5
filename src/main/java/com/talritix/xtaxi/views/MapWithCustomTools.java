/*
 * Hosts an osmdroid MapView with its own zoom and my-location buttons, tracks the device position
 * from the location providers, and lets subclasses add a top bar and lock the controls.
 * onCreateView builds everything in order. Location fixes flow through LocationListenerImp and
 * isBetterThan into currentLocation, the position marker, and the onCurrentLocationChanged hook.
 * Updates are dropped in onPause and requested again in onResume.
 */
package com.talritix.xtaxi.views;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.talritix.xtaxi.R;
import com.talritix.xtaxi.map_tools.ExtMarker;

import java.util.List;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class MapWithCustomTools extends Fragment {

    protected MapView map;
    private Button zoomIn;
    private Button zoomOut;
    private ImageButton myLoc;
    private LocationManager locationManager;
    /**
     * Holds the best fix so far by isBetterThan; it stays null until a provider reports one.
     */
    protected Location currentLocation = null;
    private LocationListenerImp listener = new LocationListenerImp();
    protected RelativeLayout rootView;
    private ExtMarker currLocMarker;
    private View lockLayer;

    /**
     * cameraWasInit makes the first-fix camera move happen at most once; centerOnUserPosition
     * decides whether that move centers the map.
     */
    private boolean cameraWasInit = false, centerOnUserPosition = true;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters. The map must exist before getLastKnownLocations can move the camera,
        // and initLocationUpdates creates the locationManager that getLastKnownLocations reads.
        // initViews must also fill the button fields before initButtons wires them.
        rootView = (RelativeLayout) inflater.inflate(R.layout.map_with_custom_tools, container, false);

        initMap();
        initViews();
        initLocationUpdates();
        getLastKnownLocations();
        initButtons();
        // The lock layer is only built here; lockInterface is what adds it.
        initLockLayer();

        return rootView;
    }

    public IGeoPoint getCurrentLocation() {
        // Builds a new GeoPoint on each call, so callers never hold the stored Location itself.
        return currentLocation == null ? null : new GeoPoint(currentLocation);
    }

    public MapView getMap() {
        return map;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops provider updates while paused; onResume requests them again.
        locationManager.removeUpdates(listener);
    }

    @Override
    public void onResume() {
        super.onResume();
        initLocationUpdates();
    }

    /**
     * Adds lockLayer over the map, and that layer swallows every touch. Call this only while
     * unlocked, because adding the same view a second time throws when it already has a parent.
     */
    public void lockInterface() {
        myLoc.setVisibility(View.GONE);
        zoomIn.setVisibility(View.GONE);
        zoomOut.setVisibility(View.GONE);
        map.setMultiTouchControls(false);
        rootView.addView(lockLayer);
    }


    /**
     * Hides the buttons and turns off multi-touch but adds no layer, so other touches still reach
     * the map and its markers.
     */
    public void lockInterfaceExceptMarkers() {
        myLoc.setVisibility(View.GONE);
        zoomIn.setVisibility(View.GONE);
        zoomOut.setVisibility(View.GONE);
        map.setMultiTouchControls(false);
    }

    /**
     * Undoes either lock; removing lockLayer when it was never added does nothing.
     */
    public void unlockInterface() {
        myLoc.setVisibility(View.VISIBLE);
        zoomIn.setVisibility(View.VISIBLE);
        zoomOut.setVisibility(View.VISIBLE);
        map.setMultiTouchControls(true);
        rootView.removeView(lockLayer);
    }


    protected void setTopBar(View topBar) {
        LinearLayout topBarLayout = (LinearLayout) rootView.findViewById(R.id.top_bar);
        topBarLayout.addView(topBar);
    }

    protected View getTopBar() {
        return rootView.findViewById(R.id.top_bar);
    }

    protected void onMyLocPressed() {
        if(currentLocation == null) {
            Toast.makeText(getActivity(), R.string.toast_unknown_position, Toast.LENGTH_SHORT).show();
        }else {
            // Zooms to at least 15 within the map's range: from zoom 12 it goes to 15, and from 17
            // it stays at 17.
            map.getController().setZoom(Math.max(15, correctedZoom(map.getZoomLevel())));
            map.getController().animateTo(new GeoPoint(currentLocation));
        }
    }

    protected void onPlusPressed() {
        map.getController().zoomIn();
    }
    protected void onMinusPressed() {
        map.getController().zoomOut();
    }

    protected int correctedZoom(int zoomLvl) {
        // Clamps into the range from min to max: with a range of 0 to 18, 20 becomes 18 and -1
        // becomes 0.
        return Math.max(map.getMinZoomLevel(), Math.min(map.getMaxZoomLevel(), zoomLvl));
    }


    private void initLockLayer() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        lockLayer = new View(getActivity());
        lockLayer.setLayoutParams(params);
        lockLayer.setBackgroundColor(getResources().getColor(R.color.empty));
        // Returning true consumes each touch, so nothing under the layer receives it.
        lockLayer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * The first fix creates and shows the marker; later fixes only move it and redraw the map. The
     * cast holds because getCurrentLocation builds a GeoPoint.
     */
    private void updateCurrPosMarker() {
        if(currLocMarker == null) {
            currLocMarker = new ExtMarker(map);
            currLocMarker.setTitle(getActivity().getString(R.string.map_custom_tools_you_here));
            currLocMarker.setPosition((GeoPoint) getCurrentLocation());
            currLocMarker.setIcon(getActivity().getResources().getDrawable(R.drawable.current_location));
            currLocMarker.show();
        }else {
            currLocMarker.setPosition((GeoPoint) getCurrentLocation());
            map.invalidate();
        }
    }

    private void initButtons() {
        initPlusBtn();
        initMinusBtn();
        initMyLocBtn();
    }

    private void getLastKnownLocations() {
        // Seeds currentLocation from cached fixes, and it stays null if both are null. The marker
        // is not drawn here, only on the first live update.
        Location gpsLoc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location nwrkLoc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        // isBetterThan returns true when nwrkLoc is null, so the GPS fix is taken whenever there
        // is no network fix.
        currentLocation = isBetterThan(gpsLoc, nwrkLoc) ? gpsLoc : nwrkLoc;
        onCurrentLocationChanged(currentLocation);
    }

    private void initViews() {
        zoomIn = (Button) rootView.findViewById(R.id.plus_btn);
        zoomOut = (Button) rootView.findViewById(R.id.minus_btn);
        myLoc = (ImageButton) rootView.findViewById(R.id.my_loc_btn);
    }

    private void initPlusBtn() {
        zoomIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlusPressed();
            }
        });
    }

    private void initMinusBtn() {
        zoomOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMinusPressed();
            }
        });
    }

    private void initMyLocBtn() {
        myLoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMyLocPressed();
            }
        });
    }

    /**
     * Registers the listener with the first two enabled providers that match fine accuracy, asking
     * for updates at most every 10000 ms and 30 m. With one provider, the first request is kept
     * and the second throws, which is swallowed. With no providers, nothing is registered.
     */
    private void initLocationUpdates() {
        if(locationManager == null) {
            locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        }
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        List<String> providers = locationManager.getProviders(criteria, true);
        try {
            locationManager.requestLocationUpdates(providers.get(0), 10000, 30, listener);
            locationManager.requestLocationUpdates(providers.get(1), 10000, 30, listener);
        }catch(IndexOutOfBoundsException ignored) {}
    }

    private void initMap() {
        map = (MapView) rootView.findViewById(R.id.mapview);
        map.setMultiTouchControls(true);
        // Starts far out at zoom 2; initCameraToCurrLocation zooms to 17 on the first fix.
        map.getController().setZoom(2);
    }

    /**
     * A null r makes l win, and otherwise a null l loses. Fixes taken within 15 s of each other
     * are compared by accuracy radius, where the smaller wins; otherwise the newer fix wins. For
     * example, l at 100000 ms with 10 m and r at 90000 ms with 30 m are 10 s apart, so 10 - 30 < 0
     * and l wins.
     */
    private boolean isBetterThan(Location l, Location r) {
        if(r == null) return true;
        else if(l == null) return false;
        else if(Math.abs(l.getTime() - r.getTime()) < 15*1000) {
            return (l.getAccuracy() - r.getAccuracy() < 0);
        }else {
            return (l.getTime() - r.getTime() > 0);
        }
    }

    private void initCameraToCurrLocation() {
        if(currentLocation != null && !cameraWasInit) {
            // With centering off, the first fix is still marked as used, so turning centering on
            // later has no effect.
            if(!centerOnUserPosition) {
                cameraWasInit = true;
            }else {
                map.getController().setZoom(17);
                map.invalidate();
                moveCameraToLocation(getCurrentLocation());
                cameraWasInit = true;
            }
        }
    }

    protected void moveCameraToLocation(IGeoPoint point) {
        map.getController().setCenter(point);
    }
    protected void moveCameraToLocation(double lat, double lng) {
        map.getController().setCenter(new GeoPoint(lat, lng));
    }
    protected void animateCameraToLocation(double lat, double lng) {
        map.getController().animateTo(new GeoPoint(lat, lng));
    }

    /**
     * This is also called with a fix that may be null from getLastKnownLocations. Overrides should
     * call super to keep the first-fix centering.
     */
    protected void onCurrentLocationChanged(Location location) {
        initCameraToCurrLocation();
    }

    /**
     * Only has an effect before the first fix is handled.
     */
    public void setCenterOnUserPosition(boolean b) {
        centerOnUserPosition = b;
    }

    public void invalidate() {
        rootView.invalidate();
    }

    private class LocationListenerImp implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
           // A fix that is not better than the current one is dropped entirely, so neither the
           // marker nor the hook sees it.
           if(isBetterThan(location, currentLocation)) {
               currentLocation = location;
               updateCurrPosMarker();
               onCurrentLocationChanged(location);
           }
        }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
        @Override
        public void onProviderEnabled(String provider) {}
        @Override
        public void onProviderDisabled(String provider) {}
    }
}
