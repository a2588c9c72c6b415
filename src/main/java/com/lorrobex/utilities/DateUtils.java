/*
 * Formats the current time as day/month/year and 24-hour hours:minutes:seconds in the default time
 * zone.
 */
package com.lorrobex.utilities;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    public static String getCurrentDate() {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(new Date());
    }
}
