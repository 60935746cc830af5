/*
 * Parses a reverse-geocoding reply into a full display name and an Address with road, house number
 * and city, from which shorter display strings are built.
 */
package com.talritix.xtaxi.json_models.osm;

/**
 * Gson model of a Nominatim reverse-geocoding reply; the Java names follow the JSON keys.
 */
public class GeocodeResponse {
    public static class Address {
        private String road;
        private String house_number;
        private String city;

        public String getCity() {
            return city;
        }

        public String getHouse_number() {
            return house_number;
        }

        /**
         * "road, house_number", or just the road; null without a road, which callers take as no
         * address found.
         */
        public String getSimplyDisplayNameWithOutCity() {
            if (road == null)
                return null;
            return house_number == null ? road : road + ", " + house_number;
        }

        /**
         * The street part followed by ", city"; "" when both are missing.
         */
        public String getSimplyDisplayName() {
            String street = getSimplyDisplayNameWithOutCity();
            if (street == null)
                return city == null ? "" : city;
            // For road "Main Street", house "5" and city "Springfield" this gives "Main Street, 5,
            // Springfield". With no road only the city remains, so a house number without a road
            // is dropped.
            return city == null ? street : street + ", " + city;
        }
    }

    private String display_name;
    /**
     * Null when the reply has no address object, so callers must check it before using its
     * getters.
     */
    private Address address;

    public String getDisplay_name() {
        return display_name;
    }

    public Address getAddress() {
        return address;
    }
}
