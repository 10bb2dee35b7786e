// Stand-in for the host platform's kd.bos.mvc.form.ClientViewProxy: records the control methods sent to the client.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {
    private final List<String> invoked = new ArrayList<>();

    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        invoked.add(key + "." + methodName + Arrays.deepToString(args));
    }

    // Each call as "key.method[args]".
    public List<String> getInvoked() {
        return invoked;
    }
}
