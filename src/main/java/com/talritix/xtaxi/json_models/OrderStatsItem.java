/*
 * Plain Gson model of per-order figures: driver, order and company ids, two distances, a time and
 * three price amounts. Annotated fields take their snake_case JSON keys, while id, distance and
 * time are matched by field name. Every field is primitive, so a key missing from the JSON leaves
 * zero. Unlike Order and Price, it does not implement Serializable.
 */
package com.talritix.xtaxi.json_models;

import com.google.gson.annotations.SerializedName;

public class OrderStatsItem {
    private long id;
    @SerializedName("driver_id")
    private long driverId;
    @SerializedName("order_id")
    private long orderId;
    /**
     * Two separate distances are kept, this one from user_distance and distance from its own key;
     * nothing here combines them.
     */
    @SerializedName("user_distance")
    private double userDistance;
    private double distance;
    @SerializedName("company_id")
    private long companyId;
    private long time;
    /**
     * The three price amounts are longs. Gson rejects a JSON value with a fractional part for
     * these fields rather than rounding it.
     */
    @SerializedName("price_by_distance")
    private long priceByDistance;
    @SerializedName("price_by_time")
    private long priceByTime;
    @SerializedName("out_price")
    private long outPrice;

    /**
     * Lists every field in declaration order, which makes a whole stats row visible in one log
     * line.
     */
    @Override
    public String toString() {
        return "OrderStatsItem{" +
                "id=" + id +
                ", driverId=" + driverId +
                ", orderId=" + orderId +
                ", userDistance=" + userDistance +
                ", distance=" + distance +
                ", companyId=" + companyId +
                ", time=" + time +
                ", priceByDistance=" + priceByDistance +
                ", priceByTime=" + priceByTime +
                ", outPrice=" + outPrice +
                '}';
    }

    public long getOrderId() {
        return orderId;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getDriverId() {
        return driverId;
    }

    public void setDriverId(long driverId) {
        this.driverId = driverId;
    }

    public double getUserDistance() {
        return userDistance;
    }

    public void setUserDistance(double userDistance) {
        this.userDistance = userDistance;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(long companyId) {
        this.companyId = companyId;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getPriceByDistance() {
        return priceByDistance;
    }

    public void setPriceByDistance(long priceByDistance) {
        this.priceByDistance = priceByDistance;
    }

    public long getPriceByTime() {
        return priceByTime;
    }

    public void setPriceByTime(long priceByTime) {
        this.priceByTime = priceByTime;
    }

    public long getOutPrice() {
        return outPrice;
    }

    public void setOutPrice(long outPrice) {
        this.outPrice = outPrice;
    }
}
