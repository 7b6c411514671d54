// Stand-in for the host's entity property: a field with its column, type and (split) table.
package kd.bos.dataentity.metadata.dynamicobject;

import java.sql.Types;

public class DynamicProperty {
    private final String name;
    private final String alias;
    private final String dataType;
    private final String tableGroup;

    /**
     * @param dataType string, long, int, decimal, boolean, date, basedata, mulbasedata or entry
     * @param tableGroup the split table that holds the column, null for the entity's own table
     */
    public DynamicProperty(String name, String alias, String dataType, String tableGroup) {
        this.name = name;
        this.alias = alias;
        this.dataType = dataType == null ? "string" : dataType;
        this.tableGroup = tableGroup;
    }

    public String getName() {
        return name;
    }

    /** The column. */
    public String getAlias() {
        return alias;
    }

    public String getDataType() {
        return dataType;
    }

    public String getTableGroup() {
        return tableGroup;
    }

    public boolean isDbIgnore() {
        return alias == null || alias.isEmpty();
    }

    public int getDbType() {
        switch (dataType) {
            case "long":
            case "basedata":
                return Types.BIGINT;
            case "int":
                return Types.INTEGER;
            case "decimal":
                return Types.DECIMAL;
            case "boolean":
                return Types.CHAR;
            case "date":
                return Types.TIMESTAMP;
            default:
                return Types.VARCHAR;
        }
    }

    /** The value a new object holds. */
    public Object getDefaultValue() {
        switch (dataType) {
            case "long":
                return 0L;
            case "int":
                return 0;
            case "decimal":
                return java.math.BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            case "string":
                return "";
            default:
                return null;
        }
    }
}
