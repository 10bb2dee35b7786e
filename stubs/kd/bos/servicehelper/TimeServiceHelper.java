// Stand-in for the host platform's kd.bos.servicehelper.TimeServiceHelper: the clock (a script may fix "now").
package kd.bos.servicehelper;

import java.util.Calendar;
import java.util.Date;

import kd.bos.runner.Store;

public class TimeServiceHelper {
    public static Date now() {
        return Store.now();
    }

    public static Date today() {
        Calendar c = Calendar.getInstance();
        c.setTime(Store.now());
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
