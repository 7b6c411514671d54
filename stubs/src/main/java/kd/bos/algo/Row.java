// Stand-in for the host's data-set row.
package kd.bos.algo;

/**
 * In this stub getLong parses text with Long.valueOf; blank text gives null.
 */
public interface Row {
    Object get(int index);

    Object get(String column);

    default String getString(int index) {
        Object value = get(index);
        return value == null ? null : value.toString();
    }

    default String getString(String column) {
        Object value = get(column);
        return value == null ? null : value.toString();
    }

    default Long getLong(String column) {
        return toLong(get(column));
    }

    private static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : Long.valueOf(text);
    }
}
