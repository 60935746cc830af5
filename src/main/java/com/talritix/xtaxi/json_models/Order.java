/*
 * Gson and Java-serializable model of an order, where snake_case JSON keys map onto camelCase
 * fields and the status travels as the name of a StatusValues constant. The accessors convert at
 * the edges: deliveryAt is kept as epoch milliseconds but read and written as a Date, and status
 * is kept as a string but read and written as the enum. The no-argument constructor supplies the
 * starting values.
 */
package com.talritix.xtaxi.json_models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class Order implements Serializable {
    /**
     * Held as a long, but getId returns it cast to int, so 2147483648 reads back as -2147483648.
     */
    private long id;
    private String customer;
    private String city;
    private String comments;
    /**
     * Stored as the constant's name rather than the enum, so the JSON carries a plain string such
     * as "CarArrived"; setting it through setStatus keeps it readable by getStatus.
     */
    private String status;

    /**
     * Boxed fields like this one stay null when the key is missing from the JSON, so callers must
     * check before unboxing. setCarId and setCompanyId take primitives and cannot reset these
     * fields to null.
     */
    @SerializedName("car_id")
    private Long carId;

    @SerializedName("start_location")
    private Location startLocation;
    @SerializedName("end_location")
    private Location endLocation;

    /**
     * Epoch milliseconds as produced by Date.getTime in setDeliveryAt; null means no delivery
     * time.
     */
    @SerializedName("delivery_at")
    private Long deliveryAt;
    @SerializedName("created_at")
    private Long createdAt;
    @SerializedName("started_perform_at")
    private Long startedPerformAt;

    @SerializedName("price_schema")
    private String priceSchema;

    @SerializedName("price_types")
    private String[] priceTypes;

    @SerializedName("company_id")
    private Long companyId;

    private boolean scheduled;

    @SerializedName("credit_number")
    private String creditNumber;

    @SerializedName("password_hash")
    private String passwordHash;

    private ArrayList<Offer> offers;

    public String getCreditNumber() {
        return creditNumber;
    }

    public void setCreditNumber(String creditNumber) {
        this.creditNumber = creditNumber;
    }

    public String getPasswordHash() {
        return passwordHash;
    }

    public void setPasswordHash(String passwordHash) {
        this.passwordHash = passwordHash;
    }

    public String[] getPriceTypes() {
        return priceTypes;
    }

    public void setPriceTypes(String[] priceTypes) {
        this.priceTypes = priceTypes;
    }

    public boolean isScheduled() {
        return scheduled;
    }

    public void setScheduled(boolean scheduled) {
        this.scheduled = scheduled;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(long companyId) {
        this.companyId = companyId;
    }

    public Long getCarId() {
        return carId;
    }

    public void setCarId(long carId) {
        this.carId = carId;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Long createdAt) {
        this.createdAt = createdAt;
    }

    public Long getStartedPerformAt() {
        return startedPerformAt;
    }

    public void setStartedPerformAt(Long startedPerformAt) {
        this.startedPerformAt = startedPerformAt;
    }

    /**
     * The constant names are the exact strings the status field stores. Renaming a constant
     * changes what is written and makes valueOf reject names stored under the old spelling.
     */
    public enum StatusValues{
        Pending,
        Canceled,
        Accepted,
        CarArrived,
        Performed,
        Complete,
        Expired,
        Scheduled,
        CanceledAccepted;
    }


    /**
     * New orders start Pending with an empty offer list and price schema "Any". deliveryAt and
     * endLocation are set to null, the same as their field defaults.
     */
    public Order(){
        setStatus(StatusValues.Pending);
        offers = new ArrayList<>();
        priceSchema = "Any";
        setDeliveryAt(null);
        setEndLocation(null);
    }

    public ArrayList<Offer> getOffers() {
        return offers;
    }

    public int getId() {
        return (int)id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCustomer() {
        return customer;
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public Location getStartLocation() {
        return startLocation;
    }

    public void setStartLocation(Location startLocation) {
        this.startLocation = startLocation;
    }

    public Location getEndLocation() {
        return endLocation;
    }

    public void setEndLocation(Location endLocation) {
        this.endLocation = endLocation;
    }

    /**
     * Builds a new Date on each call, so changing the returned Date leaves the stored value alone;
     * for example, a stored 60000 gives a Date one minute after the epoch.
     */
    public Date getDeliveryAt() {
        return deliveryAt != null ? new Date(deliveryAt) : null;
    }

    public void setDeliveryAt(Date deliveryAt) {
        if(deliveryAt != null)
            this.deliveryAt = deliveryAt.getTime();
        else
            this.deliveryAt = null;
    }

    public String getPriceSchema() {
        return priceSchema;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getStatusStr() {
        return status;
    }

    /**
     * valueOf throws IllegalArgumentException when status holds a name outside StatusValues, such
     * as "pending" in lower case, and NullPointerException when it is null. getStatusStr returns
     * the raw string without that check.
     */
    public StatusValues getStatus(){
        return StatusValues.valueOf(status);
    }

    public void setStatus(StatusValues status) {
        this.status = status.toString();
    }

    @Override
    public String toString() {
        return "Order{" +
                "id=" + id +
                ", customer='" + customer + '\'' +
                ", city='" + city + '\'' +
                ", comments='" + comments + '\'' +
                ", status='" + status + '\'' +
                ", carId=" + carId +
                ", startLocation=" + startLocation +
                ", endLocation=" + endLocation +
                ", deliveryAt=" + deliveryAt +
                ", createdAt=" + createdAt +
                ", startedPerformAt=" + startedPerformAt +
                ", priceSchema='" + priceSchema + '\'' +
                ", priceTypes=" + Arrays.toString(priceTypes) +
                ", companyId=" + companyId +
                ", scheduled=" + scheduled +
                ", creditNumber='" + creditNumber + '\'' +
                ", passwordHash='" + passwordHash + '\'' +
                ", offers=" + offers +
                '}';
    }
}
