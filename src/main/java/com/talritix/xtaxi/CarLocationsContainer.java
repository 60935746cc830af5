/*
 * Wraps an array of CarLocation objects behind a plain getter and setter.
 */
package com.talritix.xtaxi;

import com.talritix.xtaxi.json_models.CarLocation;

public class CarLocationsContainer {
    private CarLocation[] cars;

    public CarLocation[] getCars() {
        return cars;
    }

    public void setCars(CarLocation[] cars) {
        this.cars = cars;
    }
}
