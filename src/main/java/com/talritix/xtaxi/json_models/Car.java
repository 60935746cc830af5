/*
 * Gson model of a car as the server sends it: driver details, position, state and the car's own
 * price list. It implements Serializable, so Price must be Serializable too, or Java serialization
 * of a car with prices throws NotSerializableException.
 */
package com.talritix.xtaxi.json_models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Gson model of a car with its driver. A state text that matches no State constant reads as null,
 * which callers treat as not free.
 */
public class Car implements Serializable {
    public enum State {
        Free,
        Busy
    }

    private int id;
    @SerializedName("company_id")
    private int companyId;
    @SerializedName("driver_name")
    private String driverName;
    @SerializedName("driver_photo_url")
    private String driverPhotoUrl;
    private String phone;
    private String model;
    private String color;
    private String number;
    /**
     * Boxed, so a missing rating stays null instead of reading as 0.
     */
    private Double rating;
    @SerializedName("has_driver_mod")
    private boolean hasDriverMod;
    /**
     * Primitive coordinates read 0.0 when the JSON lacks them, which is a real point, so they
     * cannot mark a missing position.
     */
    private double latitude;
    private double longitude;
    /**
     * Gson matches the constant names exactly, case included, so "free" in the JSON gives null,
     * not Free.
     */
    private State state;
    /**
     * Empty, not null, when the JSON omits it.
     */
    private List<Price> prices = new ArrayList<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCompanyId() {
        return companyId;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getDriverPhotoUrl() {
        return driverPhotoUrl;
    }

    public String getPhone() {
        return phone;
    }

    public String getModel() {
        return model;
    }

    public String getColor() {
        return color;
    }

    public String getNumber() {
        return number;
    }

    public Double getRating() {
        return rating;
    }

    public boolean isHasDriverMod() {
        return hasDriverMod;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public State getState() {
        return state;
    }

    /**
     * Returns the live list, so a caller's changes alter this car.
     */
    public List<Price> getPrices() {
        return prices;
    }

    @Override
    public String toString() {
        // Prints every field, including the prices list through Price's own toString.
        return "Car{" +
                "id=" + id +
                ", companyId=" + companyId +
                ", driverName='" + driverName + '\'' +
                ", driverPhotoUrl='" + driverPhotoUrl + '\'' +
                ", phone='" + phone + '\'' +
                ", model='" + model + '\'' +
                ", color='" + color + '\'' +
                ", number='" + number + '\'' +
                ", rating=" + rating +
                ", hasDriverMod=" + hasDriverMod +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", state=" + state +
                ", prices=" + prices +
                '}';
    }
}
