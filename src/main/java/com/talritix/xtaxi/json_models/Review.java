/*
 * Gson model of one review: the car it is about, the reviewer, a rating, a comment and a date. The
 * date is stored as a Long and converted to and from Date only at the accessors.
 */
package com.talritix.xtaxi.json_models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

/**
 * A customer's review of a car's driver. The date travels as epoch milliseconds.
 */
public class Review implements Serializable {
    @SerializedName("car_id")
    private int carId;
    private String customer;
    /**
     * Boxed, so a review without a date stays null rather than becoming the epoch.
     */
    private Long date;
    private int rating;
    private String comment;

    public void setCarId(int carId) {
        this.carId = carId;
    }

    public String getCustomer() {
        return customer;
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    public Date getDate() {
        // Each call builds a new Date, so changing the returned object leaves the review
        // untouched.
        return date != null ? new Date(date) : null;
    }

    public void setDate(Date date) {
        this.date = date != null ? date.getTime() : null;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    public String toString() {
        return "Review{" +
                "carId=" + carId +
                ", customer='" + customer + '\'' +
                ", date=" + date +
                ", rating=" + rating +
                ", comment='" + comment + '\'' +
                '}';
    }
}
