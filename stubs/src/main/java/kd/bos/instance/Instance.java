// Stand-in for the host's instance information.
package kd.bos.instance;

import kd.bos.util.SystemProperties;

public class Instance {

    /** The setting clusterName, "cluster" when unset. */
    public static String getClusterName() {
        return SystemProperties.getWithEnv("clusterName", "cluster");
    }
}
