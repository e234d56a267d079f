/*
 * Turns timestamps from several sources into display strings and counts the days to a month/day.
 * The relative formatters take epoch seconds or milliseconds, or parse a fixed text pattern, and
 * express the age in minutes, hours or days, or as "over a year ago". The event and birthday
 * helpers label a time as today or tomorrow with strings from the Context, or fall back to a
 * formatted date. Three SimpleDateFormat instances are built once and shared.
 */
package com.bralalia.mylifetoday;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateHelpers {

    /**
     * The Twitter and news patterns contain English day and month names, so they parse with a
     * fixed English locale; the mail format is only used for output and follows the device locale.
     */
    static SimpleDateFormat mTwitterDateFormat;
    static SimpleDateFormat mNewsDateFormat;
    static SimpleDateFormat mMailDateFormat;

    static  {
        mTwitterDateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZZZ yyyy", Locale.ENGLISH);
        mNewsDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
        mMailDateFormat = new SimpleDateFormat("MMM dd, hh:mm a");
    }

    /**
     * dateStr is in epoch seconds, hence the * 1000. Example: a post 90 minutes old has a diff of
     * 5,400,000 ms, which is at least an hour but less than a day, and 5,400,000 / 3,600,000 = 1
     * gives "1 hour ago".
     */
    public static String facebookFriendlyDate(String dateStr) {

        String returnVal = null;

        Date createdDate = new java.util.Date(Long.parseLong(dateStr) * 1000);



        Date current = new Date();
        Long diff = current.getTime() - createdDate.getTime();

        int seconds = 1000;
        int minutes = seconds * 60;
        int hours = minutes * 60;
        int days = hours * 24;
        // A year in milliseconds, 31,536,000,000, exceeds the int range, so it is computed as a
        // long; a day, 86,400,000, still fits in an int.
        long years = (long) days * 365;

        if (diff < (hours)) {
            // The division on the Long is already integer division, so floor changes nothing.
            int mins = (int) Math.floor(diff / minutes);

            if (mins == 1) {
                returnVal = mins + " minute ago";
            } else {
                returnVal = mins + " minutes ago";
            }
        } else if (diff < (days)) {

            int hour = (int) Math.floor(diff / hours);

            if (hour == 1) {
                returnVal = hour + " hour ago";
            } else {
                returnVal = hour + " hours ago";
            }

        } else if (diff < (years)) {
            int day = (int) Math.floor(diff / days);

            if (day == 1) {
                returnVal = day + " day ago";
            } else {
                returnVal = day + " days ago";
            }


        } else {
            returnVal = "over a year ago";
        }



        return returnVal;

    }

    /**
     * Returns null when dateStr does not match the pattern; non-lenient parsing rejects
     * out-of-range fields instead of rolling them over. Output is compact: 150 s old gives 150,000
     * / 60,000 = 2, so "2m".
     */
    public static String twitterFriendlyDate(String dateStr) {

        String returnVal = null;

        mTwitterDateFormat.setLenient(false);

        Date createdDate = null;

        try {
            createdDate = mTwitterDateFormat.parse(dateStr);
        } catch (Exception e) {
            return returnVal;
        }

        Date current = new Date();
        Long diff = current.getTime() - createdDate.getTime();

        int seconds = 1000;
        int minutes = seconds * 60;
        int hours = minutes * 60;
        int days = hours * 24;
        long years = (long) days * 365;

        if (diff < (hours)) {
            int mins = (int) Math.floor(diff / minutes);
            returnVal = mins  + "m";

        } else if (diff < (days)) {

            int hour = (int) Math.floor(diff / hours);
            returnVal = hour + "h";

        } else if (diff < (years)) {
            int day = (int) Math.floor(diff / days);

            returnVal = day + " days ago";

        } else {
            returnVal = "over a year ago";
        }



        return returnVal;

    }

    /**
     * Returns null on a parse failure; otherwise toLocaleString renders the date in the device's
     * locale and zone.
     */
    public static String newsFriendlyDate(String dateStr) {

        String returnVal = null;

        mNewsDateFormat.setLenient(false);

        Date createdDate = null;

        try {
            createdDate = mNewsDateFormat.parse(dateStr);
        } catch (Exception e) {
            return returnVal;
        }

        returnVal = createdDate.toLocaleString();

        return returnVal;

    }

    public static String mailFriendlyDate(String dateStr) {

        // The 'Z' is a quoted literal, not a zone, so the wall time is parsed in the default zone;
        // text that does not match makes parseDateTime throw.
        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
        DateTime issued_time = formatter.parseDateTime(dateStr);
        // Adding the default offset moves the value to the instant the wall time names in UTC.
        // With the zone at UTC+2, "12:00Z" parses to 10:00 UTC, becomes 12:00 UTC, and formats as
        // 14:00 local.
        Date localDate = new Date(DateTimeZone.getDefault().
                convertUTCToLocal(issued_time.getMillis()));


        return mMailDateFormat.format(localDate);

    }

    /**
     * dateStr is in epoch milliseconds. Starts before today and starts after tomorrow both fall
     * through to the "MMM dd, yyyy" form.
     */
    public static String eventFriendlyDate(Context context, String dateStr) {

        DateTime startDate = new DateTime(Long.parseLong(dateStr));

        DateTime now = new DateTime();

        DateTime tomorrow = now.plusDays(1);

        DateTime startOfToday = now.toDateMidnight().toInterval().getStart();
        DateTime endOfToday = now.toDateMidnight().toInterval().getEnd();

        DateTime endOfTomorrow = tomorrow.toDateMidnight().toInterval().getEnd();

        String returnStr = null;

        // Each day includes its starting midnight, so an all-day event is today or tomorrow too.
        if(startDate.compareTo(startOfToday) >= 0 && startDate.compareTo(endOfToday) < 0)
            returnStr = context.getResources().getString(R.string.today);
        else if(startDate.compareTo(endOfToday) >= 0 && startDate.compareTo(endOfTomorrow) < 0)
            returnStr = context.getResources().getString(R.string.tomorrow);
        else {
            returnStr = startDate.toString(DateTimeFormat.forPattern("MMM dd, yyyy"));
        }

        return returnStr;

    }

    /**
     * Null or empty input returns null; otherwise the time uses Joda's short time style for the
     * default locale.
     */
    public static String eventFriendlyTime(Context context, String dateStr) {

        String returnStr = null;

        if (dateStr != null && dateStr.length() > 0) {

            DateTime startDate = new DateTime(Long.parseLong(dateStr));

            returnStr = startDate.toString(DateTimeFormat.shortTime());

        }

        return returnStr;

    }

    /**
     * dateStr needs two numeric parts separated by "/"; a missing part or a non-number throws.
     */
    public static String bdayFriendlyDate(Context context, String dateStr) {

        String[] bdayStr = dateStr.split("/");

        DateTime now = new DateTime();

        // dateStr is "month/day" in the current year, or next year once it has passed. Using the
        // current hour and minute keeps a birthday today strictly inside today's interval, where
        // midnight would fail the strict compare below. The day is added to the 1st of the month,
        // so 29 Feb in a non-leap year is 1 Mar, as numDaysToDate counts it.
        DateTime bday = new DateTime(now.getYear(), Integer.parseInt(bdayStr[0]), 1, now.getHourOfDay(), now.getMinuteOfHour()).plusDays(Integer.parseInt(bdayStr[1]) - 1);

        DateTime tomorrow = now.plusDays(1);

        DateTime startOfToday = now.toDateMidnight().toInterval().getStart();
        // bday carries the current clock time, so it falls before startOfToday only when its date
        // is earlier than today; a birthday today stays in this year.
        if (bday.isBefore(startOfToday)) bday = bday.plusYears(1);
        DateTime endOfToday = now.toDateMidnight().toInterval().getEnd();

        DateTime endOfTomorrow = tomorrow.toDateMidnight().toInterval().getEnd();

        // A birthday tomorrow lands on tomorrow's date at the current time, which is past
        // endOfToday and before endOfTomorrow.
        String returnStr = null;

        if(bday.compareTo(startOfToday) > 0 && bday.compareTo(endOfToday) < 0)
            returnStr = context.getResources().getString(R.string.today);
        else if(bday.compareTo(endOfToday) > 0 && bday.compareTo(endOfTomorrow) < 0)
            returnStr = context.getResources().getString(R.string.tomorrow);
        else {
            returnStr = bday.toString(DateTimeFormat.forPattern("MMM dd"));
        }

        return returnStr;

    }

    /**
     * Counts days from today to the next month/day: in the current year, or next year if it has
     * already passed this year. Empty input returns -1.
     */
    public static int numDaysToDate(String dateStr) {
        int returnVal = -1;

        // dateStr must not be null; an empty string is the only input treated as "no date".
        if (dateStr.length() == 0) {
            return returnVal;
        }

        String[] bdayStr = dateStr.split("/");

        // Both dates come from one instant, so the milliseconds left in each cancel out.
        Date today = new Date();
        Date bday = new Date(today.getTime());
        // Date months are 0-based, hence the -1. The Date setters are lenient, so "02/30" rolls
        // over into March instead of failing. The day is set to 1 first so that on the 31st a
        // shorter month does not roll over.
        bday.setDate(1);
        bday.setMonth(Integer.parseInt(bdayStr[0]) - 1);
        bday.setDate(Integer.parseInt(bdayStr[1]));

        bday.setHours(0);
        bday.setMinutes(0);
        bday.setSeconds(0);

        today.setHours(0);
        today.setMinutes(0);
        today.setSeconds(0);

        try {
            Days days = Days.daysBetween(new DateTime(today), new DateTime(bday));
            // A negative count means the date has already passed this year, so the count is taken
            // to the same date next year. Yesterday gives 364, or 365 when a 29 Feb falls in
            // between; today gives 0.
            if (days.getDays() < 0) days = Days.daysBetween(new DateTime(today), new DateTime(bday).plusYears(1));
            returnVal = days.getDays();
        } catch(IllegalArgumentException ex) {
            ex.printStackTrace();
        }

        return returnVal;

    }

    /**
     * Same age ranges and wording as facebookFriendlyDate, but dateStr is already in epoch
     * milliseconds, so nothing is multiplied.
     */
    public static String linkedInFriendlyDate(String dateStr) {

        String returnVal = null;

        Date createdDate = new java.util.Date(Long.parseLong(dateStr));

        Date current = new Date();
        Long diff = current.getTime() - createdDate.getTime();

        int seconds = 1000;
        int minutes = seconds * 60;
        int hours = minutes * 60;
        int days = hours * 24;
        long years = (long) days * 365;

        if (diff < (hours)) {
            int mins = (int) Math.floor(diff / minutes);

            if (mins == 1) {
                returnVal = mins + " minute ago";
            } else {
                returnVal = mins + " minutes ago";
            }
        } else if (diff < (days)) {

            int hour = (int) Math.floor(diff / hours);

            if (hour == 1) {
                returnVal = hour + " hour ago";
            } else {
                returnVal = hour + " hours ago";
            }

        } else if (diff < (years)) {
            int day = (int) Math.floor(diff / days);

            if (day == 1) {
                returnVal = day + " day ago";
            } else {
                returnVal = day + " days ago";
            }


        } else {
            returnVal = "over a year ago";
        }



        return returnVal;

    }
}
