// Stand-in for the host platform's kd.bos.login.utils.DateUtils.
package kd.bos.login.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * Adds days or years with a default-zone Calendar.
 */
public class DateUtils {
    public static Date addDays(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addYears(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    private static Date add(Date date, int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(field, amount);
        return c.getTime();
    }
}
