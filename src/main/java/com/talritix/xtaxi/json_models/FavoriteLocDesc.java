/*
 * Plain holder of one saved pickup point: a name, coordinates and the order form's address,
 * comment and time fields. Each field has a getter and a setter, and the whole object is stored
 * and restored through Gson.
 */
package com.talritix.xtaxi.json_models;

/**
 * A saved pickup point with the order form's fields, kept as JSON in the user preferences. hour
 * and minute are -1 when no time was chosen.
 */
public class FavoriteLocDesc {
    private String name;
    /**
     * 0.0 until set, and also after parsing an entry that lacks them, so an unset point cannot be
     * told apart from a real one at 0, 0.
     */
    private double lat;
    private double lng;
    private String city;
    /**
     * Any address part may be null when it was never set.
     */
    private String street;
    private String home;
    private String landmark;
    private String porch;
    private String comments;
    /**
     * A new instance, or an entry parsed without these fields, holds 0, not -1, which reads as
     * midnight; code that means no time must set -1 itself.
     */
    private int hour;
    private int minute;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getHome() {
        return home;
    }

    public void setHome(String home) {
        this.home = home;
    }

    public String getLandmark() {
        return landmark;
    }

    public void setLandmark(String landmark) {
        this.landmark = landmark;
    }

    public String getPorch() {
        return porch;
    }

    public void setPorch(String porch) {
        this.porch = porch;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }
}
