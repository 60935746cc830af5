/*
 * Gson model of a country code and its operator codes.
 */
package com.talritix.xtaxi.json_models;

/**
 * Phone number parts: prefix is the country code without "+", prefixes the operator codes the
 * user picks from.
 */
public class Prefixes {
    private String prefix;
    private String[] prefixes;

    public String getPrefix() {
        return prefix;
    }

    /**
     * Returns the array itself, so a caller's writes change this object; null when the JSON lacks
     * it.
     */
    public String[] getPrefixes() {
        return prefixes;
    }
}
