// Stand-in for the host platform's kd.bos.logging.LogFactory: logs through java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Each Log writes to the class's java.util.logging Logger; info uses level FINE.
 */
public class LogFactory {
    public static Log getLog(Class<?> cls) {
        Logger logger = Logger.getLogger(cls.getName());
        return new Log() {
            @Override
            public void info(String message) {
                logger.fine(message);
            }

            @Override
            public void warn(String message) {
                logger.warning(message);
            }

            @Override
            public void error(String message) {
                logger.log(Level.SEVERE, message);
            }

            @Override
            public void error(String message, String detail) {
                logger.log(Level.SEVERE, message + " " + detail);
            }
        };
    }
}
