// Stand-in for the host platform's kd.bos.dataentity.resource.ResManager: returns the default text (args filled in when given).
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resId, String project) {
        return text;
    }

    public static String loadKDString(String text, String resId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
