/*
 * Gson reads only the code field of the reply; it is 0 when absent.
 */
package com.talritix.xtaxi.json_models;

/**
 * Body of a 400 reply; code tells which rule the request broke (5: too early, 20-23: credit
 * account errors).
 */
public class ErrorMessage {
    private int code;

    public int getCode() {
        return code;
    }
}
