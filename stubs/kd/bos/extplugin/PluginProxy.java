// Stand-in for the host platform's kd.bos.extplugin.PluginProxy: calls the extension implementations registered for an extension
// point (none by default; tests may register some).
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class PluginProxy<T> {
    private static final Map<String, List<Object>> REGISTRY = new HashMap<>();
    private final List<T> plugins;

    private PluginProxy(List<T> plugins) {
        this.plugins = plugins;
    }

    public static void register(String extPoint, Object plugin) {
        REGISTRY.computeIfAbsent(extPoint, k -> new ArrayList<>()).add(plugin);
    }

    public static void clear() {
        REGISTRY.clear();
    }

    public static <T> PluginProxy<T> create(Object defaultPlugin, Class<T> type, String extPoint, Object filter) {
        List<T> list = new ArrayList<>();
        for (Object p : REGISTRY.getOrDefault(extPoint, new ArrayList<>())) {
            list.add(type.cast(p));
        }
        if (list.isEmpty() && defaultPlugin != null) {
            list.add(type.cast(defaultPlugin));
        }
        return new PluginProxy<>(list);
    }

    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T p : plugins) {
            results.add(call.apply(p));
        }
        return results;
    }
}
