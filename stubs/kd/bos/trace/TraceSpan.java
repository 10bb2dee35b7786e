// Stand-in for the host platform's kd.bos.trace.TraceSpan: a tracing span (nothing recorded).
package kd.bos.trace;

public interface TraceSpan extends AutoCloseable {
    @Override
    void close();
}
