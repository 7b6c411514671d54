// Stand-in for the host's org helpers.
package kd.bos.org.utils;

import java.util.Date;
import java.util.List;

public class Utils {

    public static boolean isListEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    /** Now, moved by that many days. */
    public static Date getDate(int days) {
        return new Date(System.currentTimeMillis() + days * 86_400_000L);
    }
}
