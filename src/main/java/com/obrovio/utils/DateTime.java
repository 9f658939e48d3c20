package com.obrovio.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTime {

    /**
     * Rewrites a date from one SimpleDateFormat pattern to another; a date that doesn't match
     * the first pattern is returned as it is.
     */
    public static String convertDateTime(String dateTime, String fromPattern, String toPattern) {
        try {
            return new SimpleDateFormat(toPattern).format(new SimpleDateFormat(fromPattern).parse(dateTime));
        }
        catch (ParseException e) {
            return dateTime;
        }
    }

    public static String getAMPlusDateTime() {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
    }
}
