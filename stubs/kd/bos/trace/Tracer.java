// Stand-in for the host platform's kd.bos.trace.Tracer.
package kd.bos.trace;

public class Tracer {
    public static TraceSpan create(String type, String name) {
        return () -> { };
    }
}
