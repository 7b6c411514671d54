// Stand-in for the host's Yzj settings: sync mode (setting yzj.syncMode, default 0) and the
// disable-user switch (setting yzj.disableUser, default false).
package kd.bos.yzj.model;

import kd.bos.util.SystemProperties;

public class YzjConfig {

    public int getSyncMode() {
        return Integer.parseInt(SystemProperties.getWithEnv("yzj.syncMode", "0"));
    }

    public boolean isDisableuser() {
        return Boolean.parseBoolean(SystemProperties.getWithEnv("yzj.disableUser", "false"));
    }
}
