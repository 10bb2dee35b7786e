package kd.scmc.sm.business.helper;

import kd.bos.form.IPageCache;

/**
 * One on/off flag in the page cache, shared by all plug-ins of a form, that tells them to skip
 * their property-change handling while a plug-in writes values itself. A plain flag, not a
 * counter: any release clears it.
 */
public class PropertyChangeHelper {

    private static final String STOP_PROPERTY_CHANGE = "stoppropertychange";

    public static void stopPropertyChange(IPageCache pageCache) {
        pageCache.put(STOP_PROPERTY_CHANGE, "true");
    }

    public static void releasePropertyChange(IPageCache pageCache) {
        pageCache.remove(STOP_PROPERTY_CHANGE);
    }

    public static boolean isStopPropertyChange(IPageCache pageCache) {
        return "true".equals(pageCache.get(STOP_PROPERTY_CHANGE));
    }
}
