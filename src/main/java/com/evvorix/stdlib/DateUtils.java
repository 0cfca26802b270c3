/*
 * Static helpers that measure the time from now to a given date and turn it into whole units or
 * localized "remaining" text. Each method takes the millisecond difference between the date and
 * the current time and truncates it with TimeUnit, which rounds toward zero, so past dates give
 * zero or negative values. expirationDate and expirationDateDays choose string resources by the
 * size of that difference. timeFromNow joins the hour, minute and second remainders into a clock
 * string.
 */
package com.evvorix.stdlib;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DateUtils {

    /**
     * Hours are tested before days. Five hours ahead gives the plural hour text with 5, and one
     * hour gives the singular text. Thirty hours fails the hour range, leaving diffDays 1 and the
     * singular day text; three days gives the plural day text with 3. Eight days or more, under
     * one hour, or any past time falls to the dd-MM-yyyy date text.
     */
    public static String expirationDate(Date date, Context context) {

        Calendar c = Calendar.getInstance();
        c.setTime(date);

        Calendar curDate = Calendar.getInstance();
        curDate.getTime();

        long diff = c.getTimeInMillis() - curDate.getTimeInMillis();

        long diffDays = TimeUnit.MILLISECONDS.toDays(diff);

        long diffHours = TimeUnit.MILLISECONDS.toHours(diff);

        if (diffHours > 0 && diffHours < 24) {
            if (diffHours < 2){
                return context.getResources().getString(R.string.std_date_utils_hour_remaining, String.valueOf(diffHours));
            } else {
                return context.getResources().getString(R.string.std_date_utils_hours_remaining, String.valueOf(diffHours));
            }
        } else if (diffDays > 0 && diffDays < 8){

            if (diffDays < 2){
                return context.getResources().getString(R.string.std_date_utils_day_remaining, String.valueOf(1));
            } else {
                return context.getResources().getString(R.string.std_date_utils_days_remaining, String.valueOf(diffDays));
            }
        } else {
            SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
            String dateString = df.format(date);
            return context.getResources().getString(R.string.std_date_utils_remaining_till, dateString);
        }
    }

    /**
     * Anything under two days, past dates included, reports one day; 2 to 7 days report the count,
     * and 8 or more return an empty string.
     */
    public static String expirationDateDays(Date date, Context context) {

        Calendar c = Calendar.getInstance();
        c.setTime(date);

        Calendar curDate = Calendar.getInstance();
        curDate.getTime();

        long diff = c.getTimeInMillis() - curDate.getTimeInMillis();

        long diffDays = TimeUnit.MILLISECONDS.toDays(diff);

        if (diffDays < 2){
            return context.getResources().getString(R.string.std_date_utils_day_remaining, String.valueOf(1));
        } else if(diffDays < 8) {
            return context.getResources().getString(R.string.std_date_utils_days_remaining, String.valueOf(diffDays));
        }
        return "";
    }

    /**
     * Whole days rounded toward zero: 47 hours ahead gives 1, and 10 hours in the past gives 0.
     */
    public static int daysFromNow(Date date) {

        Calendar c = Calendar.getInstance();
        c.setTime(date);

        Calendar curDate = Calendar.getInstance();
        curDate.getTime();

        long diff = c.getTimeInMillis() - curDate.getTimeInMillis();
        long diffDays = TimeUnit.MILLISECONDS.toDays(diff);

        return (int) diffDays;
    }

    public static int hoursFromNow(Date date) {

        Calendar c = Calendar.getInstance();
        c.setTime(date);

        Calendar curDate = Calendar.getInstance();
        curDate.getTime();

        long diff = c.getTimeInMillis() - curDate.getTimeInMillis();

        // Hours left after whole days are removed: 1 day 5 h 10 min gives 29 - 24 = 5.
        long diffHours = TimeUnit.MILLISECONDS.toHours(diff) - TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(diff));
        return (int) diffHours;
    }

    public static int minutesFromNow(Date date) {

        Calendar c = Calendar.getInstance();
        c.setTime(date);

        Calendar curDate = Calendar.getInstance();
        curDate.getTime();

        long diff = c.getTimeInMillis() - curDate.getTimeInMillis();

        // Minutes left after whole hours: 2 h 7 min 40 s gives 127 - 120 = 7.
        long diffMinutes = TimeUnit.MILLISECONDS.toMinutes(diff) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(diff));
        return (int) diffMinutes;
    }

    public static int secondsFromNow(Date date) {

        Calendar c = Calendar.getInstance();
        c.setTime(date);

        Calendar curDate = Calendar.getInstance();
        curDate.getTime();

        long diff = c.getTimeInMillis() - curDate.getTimeInMillis();

        // Seconds left after whole minutes: 7 min 40 s gives 460 - 420 = 40.
        long diffSeconds = TimeUnit.MILLISECONDS.toSeconds(diff) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(diff));

        return (int) diffSeconds;
    }

    /**
     * Each part reads the clock separately, so the three values can come from slightly different
     * instants. Hours wrap at a day, so 1 day 2 h 3 min 4 s prints 02:03:04.
     */
    public static String timeFromNow(Date date) {
        return String.format("%02d:%02d:%02d", hoursFromNow(date), minutesFromNow(date), secondsFromNow(date));
    }

}
