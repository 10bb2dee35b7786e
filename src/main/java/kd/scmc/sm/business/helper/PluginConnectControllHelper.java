package kd.scmc.sm.business.helper;

import kd.bos.form.IPageCache;

/**
 * Lets one plug-in tell the plug-ins after it to skip their handler of the current event. The
 * flag lives in the page cache and is consumed by the first check, so it never outlives the event.
 */
public class PluginConnectControllHelper {

    private static final String STOP_LISTENER_PREFIX = "stoplistener_";

    public static void stopListener(IPageCache pageCache, String eventName) {
        pageCache.put(STOP_LISTENER_PREFIX + eventName, "true");
    }

    public static boolean isStopListener(IPageCache pageCache, String eventName) {
        String key = STOP_LISTENER_PREFIX + eventName;
        boolean stop = "true".equals(pageCache.get(key));
        if (stop) {
            pageCache.remove(key);
        }
        return stop;
    }
}
