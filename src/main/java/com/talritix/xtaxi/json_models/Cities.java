/*
 * Gson model of the served country and its cities, each with an English and a Russian name.
 * getCityKeys and getCityNames walk the same list, so position i in one matches position i in the
 * other. This lets a menu index map back to a key.
 */
package com.talritix.xtaxi.json_models;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson model of the served cities and their country. A city's key is its English name in lower
 * case, the form the app stores as the current city and sends as an order's city.
 */
public class Cities {
    public static class City {
        private String en;
        private String ru;

        public String getEn() {
            return en;
        }

        public String getRu() {
            return ru;
        }
    }

    public static class Currency {
        private String ru;

        public String getRu() {
            return ru;
        }
    }

    public static class Country {
        private Currency currency;

        public Currency getCurrency() {
            return currency;
        }
    }

    private Country country;
    private List<City> cities = new ArrayList<>();

    public Country getCountry() {
        return country;
    }

    public List<String> getCityKeys() {
        List<String> res = new ArrayList<>();
        // A city without an English name throws NullPointerException here, as it does in
        // getCityByKey.
        for (City city : cities)
            res.add(city.en.toLowerCase());
        return res;
    }

    /**
     * The Russian names, in served order; these are what the city menu shows.
     */
    public List<String> getCityNames() {
        List<String> res = new ArrayList<>();
        for (City city : cities)
            res.add(city.ru);
        return res;
    }

    /**
     * Returns null when no city has this key.
     */
    public City getCityByKey(String key) {
        for (City city : cities)
            if (city.en.toLowerCase().equals(key))
                return city;
        return null;
    }

    /**
     * Matches a listed name ignoring case and surrounding blanks; returns null when none matches.
     * A null name throws NullPointerException.
     */
    public City getCityByName(String name) {
        for (City city : cities)
            if (name.trim().equalsIgnoreCase(city.ru))
                return city;
        return null;
    }
}
