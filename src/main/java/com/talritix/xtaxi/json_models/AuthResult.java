/*
 * The class has no setters; its two fields are filled when Gson parses the reply.
 */
package com.talritix.xtaxi.json_models;

/**
 * Reply of the v2 auth call. confirmation is the md5 of the salted SMS code, which the app
 * compares with the code the user types.
 */
public class AuthResult {
    private String phone;
    private String confirmation;

    public String getPhone() {
        return phone;
    }

    public String getConfirmation() {
        return confirmation;
    }
}
