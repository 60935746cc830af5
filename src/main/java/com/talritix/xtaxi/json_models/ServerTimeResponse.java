/*
 * Gson model with two pairs, each a string and a boxed Long. string and value come from keys of
 * the same name, and clientString and clientValue from client_string and client_value. The Long
 * fields stay null when their key is absent.
 */
package com.talritix.xtaxi.json_models;

import com.google.gson.annotations.SerializedName;

public class ServerTimeResponse {
    private String string;
    private Long value;
    @SerializedName("client_string")
    private String clientString;
    @SerializedName("client_value")
    private Long clientValue;

    public String getString() {
        return string;
    }

    public void setString(String string) {
        this.string = string;
    }

    public Long getValue() {
        return value;
    }

    public void setValue(Long value) {
        this.value = value;
    }

    public String getClientString() {
        return clientString;
    }

    public void setClientString(String clientString) {
        this.clientString = clientString;
    }

    public Long getClientValue() {
        return clientValue;
    }

    public void setClientValue(Long clientValue) {
        this.clientValue = clientValue;
    }
}
