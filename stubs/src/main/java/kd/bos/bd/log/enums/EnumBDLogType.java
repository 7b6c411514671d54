// Stand-in for the host's business-log types.
package kd.bos.bd.log.enums;

public enum EnumBDLogType {
    BD("bd", "基础资料日志"),
    PERM("perm", "权限日志");

    private final String type;
    private final String descri;

    EnumBDLogType(String type, String descri) {
        this.type = type;
        this.descri = descri;
    }

    /** The type of that code, null when there is none. */
    public static EnumBDLogType getEnum(String type) {
        for (EnumBDLogType one : values()) {
            if (one.type.equals(type)) {
                return one;
            }
        }
        return null;
    }

    public static String getDescriByType(String type) {
        EnumBDLogType one = getEnum(type);
        return one == null ? "" : one.descri;
    }

    public String getType() {
        return type;
    }

    public String getDescri() {
        return descri;
    }
}
