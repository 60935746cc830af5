/*
 * Holds a push payload as a type string and a JSON text value, classifies the type into DataType,
 * and parses the value with Gson on demand.
 */
package com.talritix.xtaxi.json_models;

import com.google.gson.Gson;

public class PushNotificationMessage {
    public static final String TYPE_FIELD_GCM_KEY = "type";
    public static final String VALUE_FIELD_GCM_KEY = "value";

    private static final String OFFERS_ADD_GCM_KEY = "offer-created";
    private static final String OFFERS_REMOVE_GCM_KEY = "offer-removed";

    public enum DataType {
        OFFER_ADD,
        OFFER_REMOVE,
        NEWS,
        UNKNOWN;
    }

    private String type;
    private String value;


    public PushNotificationMessage (){
    }

    public PushNotificationMessage(String type, String value){
        this.type = type;
        this.value = value;
    }

    public DataType getType() {

        // The type is trimmed before comparing, so " offer-created " maps to OFFER_ADD; null or
        // any other string yields UNKNOWN.
        return type == null ? DataType.UNKNOWN
                : type.trim().equals(OFFERS_ADD_GCM_KEY) ? DataType.OFFER_ADD
                : type.trim().equals(OFFERS_REMOVE_GCM_KEY) ? DataType.OFFER_REMOVE
                : DataType.UNKNOWN;
    }

    /**
     * Parses value as JSON into the given class with a new Gson on each call; the result is cast
     * unchecked to the caller's T.
     */
    public <T> T getData(Class type) {
        Gson gson = new Gson();
        return (T) gson.fromJson(value, type);
    }

    @Override
    public String toString() {
        return "PushNotificationMessage{" +
                "type='" + type + '\'' +
                ", data='" + value + '\'' +
                '}';
    }
}
