/*
 * Formats the current time in a given zone as a 12-hour clock with an am/pm marker, and formats an
 * epoch time relative to today.
 */
package co.prisalor.utils;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Calendar;
import java.util.TimeZone;

public class TimeUtils {

    /**
     * Formats time to 12 hour format
     */
    public static String formatTime(TimeZone time) {

        Calendar cal = Calendar.getInstance(time);
        // HOUR runs from 0 to 11, so both midnight and noon read 0 and are shown as 12.
        int hours = cal.get(Calendar.HOUR);
        if (hours == 0) {
            hours = 12;
        }
        // Minutes are padded to two digits: 9:05, not 9:5.
        return hours + ":" + String.format("%02d", cal.get(Calendar.MINUTE));
    }

    /**
     * Function to calculate if AM/PM in 12 hour format
     */
    public static String amPm(TimeZone time) {
        Calendar cal = Calendar.getInstance(time);
        // HOUR_OF_DAY runs from 0 to 23, so 12:00 to 23:59 give "pm".
        int hours = cal.get(Calendar.HOUR_OF_DAY);
        return hours < 12 ? "am" : "pm";
    }

    public static String formatRelativeDate(Context context, long dateInMillis){
        String resultString;
        if(DateUtils.isToday(dateInMillis)){
            resultString = DateUtils.formatDateTime(context, dateInMillis, DateUtils.FORMAT_SHOW_TIME);
        }else if(DateUtils.isToday(dateInMillis + DateUtils.DAY_IN_MILLIS)){
            resultString = "Yesterday";
        }else{
            // For older dates, the time is dropped and the month is abbreviated.
            int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
            resultString = DateUtils.formatDateTime(context, dateInMillis, flags);
        }
        return resultString;
    }
}
