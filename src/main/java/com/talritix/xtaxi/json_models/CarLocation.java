/*
 * Holds one car's id, coordinates and state. The Car constructor copies the four values, so later
 * changes to that car do not reach this object.
 */
package com.talritix.xtaxi.json_models;

import com.google.gson.annotations.SerializedName;

/**
 * A car's position and state, as pushed on the Faye location channels or taken from a Car.
 */
public class CarLocation {
    @SerializedName("car_id")
    private int carId;
    private double lat;
    private double lng;
    /**
     * Shares Car's State enum, so an unknown state text also parses to null here.
     */
    private Car.State state;

    public CarLocation() {
    }

    public CarLocation(Car car) {
        carId = car.getId();
        lat = car.getLatitude();
        lng = car.getLongitude();
        state = car.getState();
    }

    public int getCarId() {
        return carId;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public Car.State getState() {
        return state;
    }
}
