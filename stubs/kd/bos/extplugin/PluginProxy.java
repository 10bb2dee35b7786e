// Stand-in for the host platform's kd.bos.extplugin.PluginProxy: calls the extension implementations of an extension point. No
// extensions are deployed here, so only the default implementation (if one is given) is called.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {
    private final List<T> plugins = new ArrayList<>();

    public static <T> PluginProxy<T> create(Object defaultPlugin, Class<T> type, String extPoint, Object filter) {
        PluginProxy<T> proxy = new PluginProxy<>();
        if (defaultPlugin != null) {
            proxy.plugins.add(type.cast(defaultPlugin));
        }
        return proxy;
    }

    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T p : plugins) {
            results.add(call.apply(p));
        }
        return results;
    }
}
