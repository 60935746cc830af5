/*
 * Gson model of one company: its id, its name and the Price list of its tariffs.
 */
package com.talritix.xtaxi.json_models;

import java.util.ArrayList;

/**
 * Gson model of a taxi company with its tariffs.
 */
public class Company {
    /**
     * 0 when the JSON has no id.
     */
    private int id;
    private String name;
    /**
     * Empty, not null, when the JSON omits it. The returned list is the live one.
     */
    private ArrayList<Price> prices = new ArrayList<>();

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ArrayList<Price> getPrices() {
        return prices;
    }
}
