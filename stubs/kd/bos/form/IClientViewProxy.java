// Stand-in for the host platform's kd.bos.form.IClientViewProxy: the service that sends control calls to the client.
package kd.bos.form;

public interface IClientViewProxy {
    void invokeControlMethod(String key, String methodName, Object... args);
}
