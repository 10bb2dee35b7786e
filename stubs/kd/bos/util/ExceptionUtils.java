// Stand-in for the host platform's kd.bos.util.ExceptionUtils.
package kd.bos.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtils {
    public static String getExceptionStackTraceMessage(Object e) {
        if (!(e instanceof Throwable)) {
            return String.valueOf(e);
        }
        StringWriter out = new StringWriter();
        ((Throwable) e).printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
