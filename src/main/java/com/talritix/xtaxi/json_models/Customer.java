package com.talritix.xtaxi.json_models;

/**
 * The signed-in customer, as BaseApp holds it. No caller reads any member of it yet.
 */
public class Customer {
}
