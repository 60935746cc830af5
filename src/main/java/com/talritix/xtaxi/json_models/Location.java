/*
 * One point of an order: coordinates plus address text. Its fields are primitives and a String, so
 * Java serialization needs nothing further.
 */
package com.talritix.xtaxi.json_models;

import java.io.Serializable;

/**
 * A point of an order with its address text.
 */
public class Location implements Serializable {
    private double latitude;
    private double longitude;
    private String description;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * The class has no getter for the description; it leaves only through serialization and
     * toString.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return "Location{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                ", description='" + description + '\'' +
                '}';
    }
}
