/*
 * Keeps one osmdroid marker per car id on a map, creating it on the first put and moving it on
 * later puts. Visibility is decided at put time from the car state and the onlyAvailable filter.
 * Marker clicks are mapped back to car ids for an OnCarClickListener, and getCarId does the same
 * reverse mapping for markers passed in from elsewhere.
 */
package com.talritix.xtaxi.containers;

import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import com.talritix.xtaxi.json_models.Car;
import com.talritix.xtaxi.json_models.CarLocation;
import com.talritix.xtaxi.loggers.Logger;
import com.talritix.xtaxi.map_tools.ExtMarker;

import java.util.ArrayList;

import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class CarMarkersManager
{
    public interface OnCarClickListener
    {
        void onCarClick(int carId);
    }

    private OnCarClickListener listener;

    private Logger log = new Logger(getClass());
    /**
     * Read only inside put, so toggling it changes no marker until that car is put again.
     */
    private boolean onlyAvailable = false;
    private MapView map;
    /**
     * Keyed by car id; SparseArray keeps keys in ascending order, which is the order getAllPoints
     * returns positions in.
     */
    private SparseArray<ExtMarker> markers;

    private Drawable carIcon;

    public CarMarkersManager(MapView map, Drawable carIcon)
    {
        this.map = map;
        markers = new SparseArray<>();
        this.carIcon = carIcon;
    }

    public void setOnCarClickListener(OnCarClickListener listener)
    {
        this.listener = listener;
    }

    public boolean isOnlyAvailable()
    {
        return onlyAvailable;
    }

    public void setOnlyAvailable(boolean onlyAvailable)
    {
        this.onlyAvailable = onlyAvailable;
    }

    public void put(CarLocation loc)
    {
        final GeoPoint pos = new GeoPoint(loc.getLat(), loc.getLng());
        ExtMarker exist = markers.get(loc.getCarId());
        if(exist == null)
        {
            exist = new ExtMarker(map);
            exist.setIcon(carIcon);
            // The listener captures the car id once, because this marker is reused for every later
            // update of the same car.
            exist.setOnMarkerClickListener(new OnMarkerClickListenerImpl(loc.getCarId()));
            markers.put(loc.getCarId(), exist);
        }
        exist.setPosition(pos);
        // Shown when the car is Free or the filter is off; for example, with onlyAvailable true a
        // busy car keeps its marker but it is hidden.
        exist.setVisibility(loc.getState() == Car.State.Free || !onlyAvailable);
        exist.setLastLayer();
        log.d("Put " + loc.getCarId() + " carId.");
    }

    public ArrayList<GeoPoint> getAllPoints()
    {
        ArrayList<GeoPoint> res = new ArrayList<>();
        for(int i = 0; i < markers.size(); i++)
            res.add(markers.valueAt(i).getPosition());

        return res;
    }

    public void remove(int carId)
    {
        ExtMarker exist = markers.get(carId);
        if(exist != null)
        {
            markers.remove(carId);
            exist.remove(map);
            log.d("Remove " + carId + " carId");
        }
        else log.d("Not remove " + carId + " carId");
    }

    public int getCarId(Marker m)
    {
        int i = -1;
        try
        {
            // indexOfValue compares by identity, so only the exact marker instance stored here
            // matches, and its index is then turned into the car id key. Both a marker that is not
            // found and a marker of another class give -1.
            i = markers.indexOfValue((ExtMarker) m);
            if(i >= 0)
                i = markers.keyAt(i);
        }
        catch (ClassCastException e) {}
        return i;
    }

    public int size()
    {
        return markers.size();
    }

    public void clear()
    {
        int size = markers.size();
        // Each marker is hidden, not detached with remove(map), before the array is emptied.
        for (int i = 0; i < size; i++)
            markers.valueAt(i).hide();
        markers.clear();
    }

    public SparseArray<ExtMarker> getSparseArrayMarkers()
    {
        return markers;
    }

    private class OnMarkerClickListenerImpl implements Marker.OnMarkerClickListener
    {
        private int carId;

        private OnMarkerClickListenerImpl(int carId)
        {
            this.carId = carId;
        }

        @Override
        public boolean onMarkerClick(Marker marker, MapView mapView)
        {
            if(listener != null)
                listener.onCarClick(carId);

            // Returning true tells osmdroid that the click was handled.
            return true;
        }
    }
}
