package au.com.prirerex.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    /**
     * Get date from string, string format of dd/MM/yyyy
     *
     * @param dateString
     * @return the parsed date, or the current date if parsing fails
     */
    public static Date getDate(String dateString) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        // Set before parsing, so a failed parse returns the current moment, including time of day,
        // rather than midnight.
        Date dateEntered = new Date();

        try {
            // SimpleDateFormat is lenient by default, so "32/01/2020" rolls over to 1 February
            // instead of failing.
            dateEntered = dateFormat.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return dateEntered;
    }

    /**
     * Get date from string defined format
     * @param dateString
     * @return Date, or null if parsing fails
     */
    public static Date getDate(String dateString, SimpleDateFormat dateFormat) {

        // Stays null when parse throws, so callers must check the result.
        Date date= null;
        try {
            date = dateFormat.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    /**
     * Format a date to String, default format
     * @param date
     * @return the formatted date, or an empty string if date is null
     */
    public static String format(Date date) {
        // A new format is built on each call, so no SimpleDateFormat instance, which is not
        // thread-safe, is shared here.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

        return format(date, dateFormat);
    }

    public static String format(Date date, String format) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);

        return format(date, dateFormat);
    }

    /**
     * Format a date to string
     * @param date
     * @param dateFormat
     * @return the formatted date, or an empty string if date is null
     */
    public static String format(Date date, SimpleDateFormat dateFormat) {

        String formattedDate = "";

        if (date != null) {
            formattedDate = dateFormat.format(date);
        }
        return formattedDate;
    }

    /**
     * Format a date to string, passing default text to return if date is empty
     *
     * @param date
     * @param dateFormat
     * @param emptyString
     * @return the formatted date, or emptyString if date is null
     */

    public static String format(Date date, SimpleDateFormat dateFormat, String emptyString) {

        // Only a null date yields emptyString, and a non-null date is always formatted.
        String dateString = emptyString;
        if (date != null) {
            dateString = DateUtils.format(date, dateFormat);
        }

        return dateString;
    }

    /**
     * Return the minutes and hours from an int duration in minutes
     *
     * @param totalMinutes the total minutes of the duration
     * @return a formatted string
     */
    public static String hoursAndMinutesFromMinutes(int totalMinutes) {

        int hours = 0;
        // A whole hour counts, so 60 prints "1 hour" and 125 prints "2 hours 5 minutes".
        if (totalMinutes >= 60) {
            hours = (int) Math.floor(totalMinutes / 60);
        }

        // A negative total keeps hours at 0, so -5 prints "-5 minutes".
        int minutes = totalMinutes;
        if (hours > 0) {
            minutes = totalMinutes - (hours * 60);
        }

        String hoursString = "hours";
        String minutesString = "minutes";
        if (hours == 1) {
            hoursString = "hour";
        }

        if (minutes == 1) {
            minutesString = "minute";
        }

        String currentDriveTime;
        // Zero parts are dropped, so 120 prints "2 hours" and 0 prints "0 minutes".
        if (hours > 0 && minutes > 0) {
            currentDriveTime = String.format("%d %s %d %s",
                    hours,
                    hoursString,
                    minutes,
                    minutesString);
        } else if (hours > 0) {
            currentDriveTime = String.format("%d %s", hours, hoursString);
        } else {
            currentDriveTime = String.format("%d %s", minutes, minutesString);
        }
        return currentDriveTime;
    }

    /**
     * Calculate minutes between two dates
     *
     * @param startDate
     * @param endDate
     * @return the minutes between the dates, or 0 if either is null
     */
    public static Integer minutesBetweenDates(Date startDate, Date endDate) {

        Integer minutes = 0;
        if (startDate != null  && endDate != null) {
            // Milliseconds become whole seconds, truncated toward zero, and the result is negative
            // when endDate is before startDate.
            long differenceInSeconds = (endDate.getTime() - startDate.getTime()) / 1000;
            // The cast applies before dividing by 60, so 150 seconds gives 2 minutes.
            minutes = (int) differenceInSeconds / 60;
        }
        return minutes;
    }

}
