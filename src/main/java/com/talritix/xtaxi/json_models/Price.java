/*
 * Gson and serializable model of one price entry with per-time, per-distance and minimum amounts,
 * optionally tied to a company id and a car id.
 */
package com.talritix.xtaxi.json_models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Price implements Serializable {
    private long id;

    private String type;
    private Integer company;
    private Integer car;

    /**
     * The Java names differ from the JSON keys: perHour is read from per_time and perKm from
     * per_dist. The keys, not the field names, must match the incoming JSON.
     */
    @SerializedName("per_time")
    private long perHour;
    @SerializedName("per_dist")
    private long perKm;
    @SerializedName("min_val")
    private long minVal;
    @SerializedName("min_meters")
    private long minMeters;

    /**
     * Because of the int overload below, setCompany(5) binds to setCompany(int), since an exact
     * primitive match beats boxing. Only this Integer form can set the company to null.
     */
    public void setCompany(Integer company){
        this.company = company;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getCompany() {
        return company;
    }

    public void setCompany(int company) {
        this.company = company;
    }

    public Integer getCar() {
        return car;
    }

    public void setCar(Integer car) {
        this.car = car;
    }

    public long getPerHour() {
        return perHour;
    }

    public void setPerHour(long perHour) {
        this.perHour = perHour;
    }

    public long getPerKm() {
        return perKm;
    }

    public void setPerKm(long perKm) {
        this.perKm = perKm;
    }

    public long getMinVal() {
        return minVal;
    }

    public void setMinVal(long minVal) {
        this.minVal = minVal;
    }

    public long getMinMeters() {
        return minMeters;
    }

    public void setMinMeters(long minMeters) {
        this.minMeters = minMeters;
    }
}
