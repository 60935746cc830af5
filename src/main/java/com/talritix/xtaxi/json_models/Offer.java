package com.talritix.xtaxi.json_models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson model of one offer on an order. Order keeps a list of these.
 */
public class Offer implements Serializable {
    private int id;
    private Car car;
    @SerializedName("car_id")
    private long carId;
    @SerializedName("order_id")
    private int orderId;
    @SerializedName("delivery_at")
    private Integer deliveryAt;

    public Integer getDeliveryAt(){
        return deliveryAt;
    }

    public void setDeliveryAt(Integer deliveryAt){
        this.deliveryAt = deliveryAt;
    }

    public Car getCar() {
        return car;
    }

    public void setCar(Car car) {
        this.car = car;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getOrderId() {
        return orderId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public long getCarId(){
        // When car is set the stored carId is overwritten from it, so car is the source of truth;
        // otherwise the car_id read from the JSON is returned.
        if(car != null)
            carId = car.getId();
        return carId;
    }

    public void setCarId(long carId){
        // The id is narrowed to int for Car, if set, so values above Integer.MAX_VALUE wrap.
        if(car != null)
            car.setId((int)carId);
        this.carId = carId;
    }

    @Override
    public String toString() {
        return "Offer{" +
                "id=" + id +
                ", car=" + car +
                ", carId=" + carId +
                ", orderId=" + orderId +
                ", deliveryAt=" + deliveryAt +
                '}';
    }
}
