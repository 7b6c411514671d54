// Stand-in for the host's kinds of security log entry.
package kd.bos.utils;

public enum SecurityTypeEnum {
    OVERPERMISSION
}
