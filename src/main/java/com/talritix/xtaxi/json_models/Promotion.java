/*
 * Gson model of a promotion, with nested value types for its time bounds, pictures, locations and
 * contacts. Nested fields such as time_stamp and url_64 use the JSON key spelling as their Java
 * names, so they need no annotation. getLogo and getEndLocation scan their lists for a fixed key
 * and return the first match or null. Inside Promotion, the name Location refers to the nested
 * class.
 */
package com.talritix.xtaxi.json_models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Promotion {
    /**
     * Carries one moment both as preformatted date and time strings and as a numeric time_stamp.
     */
    public static class Time {
        private String date;
        private String time;
        private long time_stamp;

        public long getTime_stamp() {
            return time_stamp;
        }

        public String getDate() {
            return date;
        }

        public String getTime() {
            return time;
        }
    }

    public static class Picture {
        private String key;
        private String url;
        private String url_64;


        public String getKey() {
            return key;
        }

        public String getUrl() {
            return url;
        }

        public String getUrl_64() {
            return url_64;
        }
    }

    public static class Location {
        private String key;
        private double latitude;
        private double longitude;


        public String getKey() {
            return key;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }
    }

    public static class Contact {

        public enum Types {PHONE, EMAIL, UNKNOWN}

        private String type;
        private String value;

        /**
         * Comparison is exact and case-sensitive: "phone" gives PHONE and "email" gives EMAIL,
         * while "Phone" or any other text gives UNKNOWN.
         */
        public Types getType() {
            return type.equals("phone") ? Types.PHONE : (type.equals("email") ? Types.EMAIL : Types.UNKNOWN);
        }

        public String getValue() {
            return value;
        }
    }

    private int id;
    private String type;
    private String title;

    @SerializedName("start_at")
    private Time startAt;
    @SerializedName("finish_at")
    private Time finishAt;

    @SerializedName("short_description")
    private String shortDescription;

    private String description;

    private List<Picture> pictures;
    private List<Location> locations;
    private String city;
    private List<Contact> contacts;


    /**
     * Counts every picture, the logo included.
     */
    public int countImages() {
        return pictures.size();
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public Time getStartAt() {
        return startAt;
    }

    public Time getFinishAt() {
        return finishAt;
    }

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public List<Picture> getPictures() {
        return pictures;
    }

    public List<Location> getLocations() {
        return locations;
    }

    public String getCity() {
        return city;
    }

    public List<Contact> getContacts() {
        return contacts;
    }

    private static final String LOGO_KEY = "logo";

    /**
     * Returns the first picture whose key is "logo", so with duplicates the earlier one wins;
     * returns null when none matches.
     */
    public Picture getLogo() {
        for (Picture picture : pictures)
            if (picture.key.equals(LOGO_KEY))
                return picture;
        return null;
    }

    private static final String END_LOCATION_KEY = "finish";

    /**
     * Runs the same scan over locations for the key "finish" and returns null when no entry has
     * it.
     */
    public Location getEndLocation() {
        for (Location location : locations)
            if (location.key.equals(END_LOCATION_KEY))
                return location;
        return null;
    }
}
