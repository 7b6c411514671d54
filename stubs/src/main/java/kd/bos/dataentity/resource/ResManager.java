// Stand-in for the host's resource manager: returns the given default text, formatted.
package kd.bos.dataentity.resource;

public class ResManager {

    /** The default text; with arguments, %s places are filled in order. */
    public static String loadKDString(String defaultText, String resourceKey, String resourceProject, Object... args) {
        if (args == null || args.length == 0) {
            return defaultText;
        }
        return String.format(defaultText, args);
    }

    /** The template with %1, %2, ... replaced by the arguments. */
    public static String loadResFormat(String template, String resourceKey, String resourceProject, Object... args) {
        String text = template;
        for (int i = args.length; i >= 1; i--) {
            text = text.replace("%" + i, String.valueOf(args[i - 1]));
        }
        return text;
    }
}
