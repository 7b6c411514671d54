// Stand-in for the host's data-set row.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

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

    default Long getLong(int index) {
        return toLong(get(index));
    }

    default Long getLong(String column) {
        return toLong(get(column));
    }

    default Integer getInteger(String column) {
        Long value = toLong(get(column));
        return value == null ? null : value.intValue();
    }

    default Boolean getBoolean(String column) {
        Object value = get(column);
        if (value == null) {
            return null;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    default Date getDate(String column) {
        return (Date) get(column);
    }

    default BigDecimal getBigDecimal(String column) {
        Object value = get(column);
        return value == null ? null : new BigDecimal(value.toString());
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
