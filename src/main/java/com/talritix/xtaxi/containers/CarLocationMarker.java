/*
 * Pairs one car's reported location with the map marker that draws it, so both can be passed and
 * replaced together; it only holds the two references and checks nothing.
 */
package com.talritix.xtaxi.containers;

import com.talritix.xtaxi.json_models.CarLocation;
import com.talritix.xtaxi.map_tools.ExtMarker;

public class CarLocationMarker
{
    private CarLocation carLocation;
    private ExtMarker marker;

    public CarLocationMarker(CarLocation car, ExtMarker marker)
    {
        this.carLocation = car;
        this.marker = marker;
    }

    public CarLocation getCar()
    {
        return carLocation;
    }

    public void setCar(CarLocation carLocation)
    {
        this.carLocation = carLocation;
    }

    public ExtMarker getMarker()
    {
        return marker;
    }

    public void setMarker(ExtMarker marker)
    {
        this.marker = marker;
    }
}
