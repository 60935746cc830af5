/*
 * Reformats 12-character phone strings for display; a string of any other length is returned
 * unchanged.
 */
package com.talritix.xtaxi.utils;

public class Utils {

    public static String formatPhone(String phone) {
        if(phone.length() == 12) {
            // Keeps the last nine characters, so 123456789012 becomes 456789012, and then (45) 678
            // 90-12 after the inserts. Each insert offset counts the characters added by earlier
            // inserts.
            StringBuilder result = new StringBuilder(phone.substring(3, 12));
            result = result.insert(0, "(");
            result = result.insert(3, ") ");
            result = result.insert(8, " ");
            result = result.insert(11, "-");
            return result.toString();
        }else {
            return phone;
        }
    }
}
