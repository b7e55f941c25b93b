/*
 * Checks formatRelativeDate against the current clock: a time from yesterday gets the 昨天 prefix
 * plus formatTime, while the same calendar day a year back falls through to formatShortDateTime.
 */
package cc.dorledex.major.common.util;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

public class TimeUtilsTest {

    @Test
    public void relativeDateCountsWholeDays() {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -1);
        assertEquals("昨天 " + TimeUtils.formatTime(day.getTimeInMillis()), TimeUtils.formatRelativeDate(day.getTimeInMillis()));
        // the same day number a year ago is no today
        day.add(Calendar.DATE, 1);
        day.add(Calendar.YEAR, -1);
        assertEquals(TimeUtils.formatShortDateTime(day.getTimeInMillis()), TimeUtils.formatRelativeDate(day.getTimeInMillis()));
    }
}
