// Stand-in for the host platform's kd.bos.logging.Log.
package kd.bos.logging;

public interface Log {
    void info(String message);

    void warn(String message);

    void error(String message);

    void error(String message, String detail);
}
