/*
 * Formats a millisecond timestamp in the device's default time zone as day.month.year /
 * hour:minute.
 */
package com.talritix.xtaxi.utils;

import java.util.Calendar;

public class TimeConverter {

    public static String toDateTime(long unixTime) {
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(unixTime);
        int dd = time.get(Calendar.DAY_OF_MONTH);
        // Calendar months count from 0, hence the +1.
        int mm = time.get(Calendar.MONTH) + 1;
        int yy = time.get(Calendar.YEAR);
        int hour = time.get(Calendar.HOUR_OF_DAY);
        int minutes = time.get(Calendar.MINUTE);
        return num2(dd) + "." + num2(mm) + "." + num2(yy) + " / " + num2(hour) + ":" + num2(minutes);
    }


    private static String num2(int value) {
        String res = String.valueOf(value);
        // Only single-digit values are padded: 5 becomes 05, while a four-digit year stays as it
        // is.
        res = res.length() <= 1 ? "0" + res : res;
        return res;
    }
}
