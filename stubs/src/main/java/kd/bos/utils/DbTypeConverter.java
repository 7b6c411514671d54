// Stand-in for the host's conversion of a value to a column's db type.
package kd.bos.utils;

import java.sql.Types;

public class DbTypeConverter {

    public static Object safeConvert(int dbType, Object value) {
        if (value == null) {
            return null;
        }
        switch (dbType) {
            case Types.BIGINT:
                return Long.valueOf(value.toString().trim());
            case Types.INTEGER:
                return Integer.valueOf(value.toString().trim());
            case Types.VARCHAR:
            case Types.CHAR:
                return value.toString();
            default:
                return value;
        }
    }
}
