/*
 * Holds a title and content with no setters, so only reflection can fill them.
 */
package com.talritix.xtaxi.json_models;

public class TaxiUzNews {
    private String title;
    private String content;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
