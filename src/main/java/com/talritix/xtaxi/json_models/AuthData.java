/*
 * Request body of the auth call, built with a phone and a token plus an optional task.
 */
package com.talritix.xtaxi.json_models;

/**
 * Body of the v2 auth call. A null task is left out of the JSON; send_sms asks the server to text
 * a confirmation code, none only re-authenticates.
 */
public class AuthData {
    /**
     * Gson sends an enum by its constant name, so these spellings are the exact wire values.
     */
    public enum Task {
        send_sms,
        none
    }

    private String phone;
    private String token;
    /**
     * Stays null unless setTask is called; neither constructor sets it.
     */
    private Task task;

    public AuthData() {
    }

    public AuthData(String phone, String token) {
        this.phone = phone;
        this.token = token;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setTask(Task task) {
        this.task = task;
    }

    @Override
    public String toString() {
        return "AuthData{" +
                "phone='" + phone + '\'' +
                ", token='" + token + '\'' +
                ", task=" + task +
                '}';
    }
}
