/*
 * Checks the static date helpers with fixed examples, including null and unparsable input.
 */
package au.com.prirerex.utils;

import static au.com.prirerex.utils.DateUtils.*;
import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

/** The date rules behind drive times, the logbook list and the PDF tables. */
public class DateUtilsTest {

    @Test
    public void hoursAndMinutesText() {
        // Zero parts are dropped and a unit is singular only at 1, so 61 gives "1 hour 1 minute".
        assertEquals("0 minutes", hoursAndMinutesFromMinutes(0));
        assertEquals("1 minute", hoursAndMinutesFromMinutes(1));
        assertEquals("59 minutes", hoursAndMinutesFromMinutes(59));
        assertEquals("1 hour", hoursAndMinutesFromMinutes(60));
        assertEquals("1 hour 1 minute", hoursAndMinutesFromMinutes(61));
        assertEquals("2 hours", hoursAndMinutesFromMinutes(120));
        assertEquals("2 hours 5 minutes", hoursAndMinutesFromMinutes(125));
    }

    @Test
    public void minutesBetween() {
        Date start = new Date(1_600_000_000_000L);
        // A null at either end yields 0.
        assertEquals(0, (int) minutesBetweenDates(null, start));
        assertEquals(0, (int) minutesBetweenDates(start, null));
        // 179,999 ms is 2.99 minutes and -90,000 ms is -1.5, giving 2 and -1: the result truncates
        // toward zero.
        assertEquals(2, (int) minutesBetweenDates(start, new Date(start.getTime() + 179_999)));
        assertEquals(-1, (int) minutesBetweenDates(start, new Date(start.getTime() - 90_000)));
    }

    @Test
    public void formatAndParse() {
        // Months count from 0, so 2 is March; the default format is day/month/year.
        Date date = new GregorianCalendar(2020, 2, 5, 14, 7).getTime();
        SimpleDateFormat time = new SimpleDateFormat("HH:mm");
        assertEquals("05/03/2020", format(date));
        assertEquals("14:07", format(date, time, "none"));
        // Null dates give the empty string unless a fallback text is passed.
        assertEquals("", format(null));
        assertEquals("", format(null, "hh:mm a"));
        assertEquals("none", format(null, time, "none"));

        assertEquals(new GregorianCalendar(2020, 2, 5).getTime(), getDate("05/03/2020"));
        // Text not matching the given pattern parses to null.
        assertNull(getDate("5 March", time));
        // the plain variant falls back to now
        assertTrue(Math.abs(getDate("bad").getTime() - System.currentTimeMillis()) < 5000);
    }
}
