/*
 * Gson model pairing a price class name with its descriptions per language.
 */
package com.talritix.xtaxi.json_models;

import java.util.Map;

/**
 * A price class. name matches Price.getType(); description maps a language code ("ru") to the
 * text shown.
 */
public class PriceType {
    private String name;
    private Map<String, String> description;

    public String getName() {
        return name;
    }

    /**
     * Null when the JSON lacks it, and get returns null for a missing language.
     */
    public Map<String, String> getDescription() {
        return description;
    }
}
