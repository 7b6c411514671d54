// Stand-in for the host's licence service contract (found through ServiceFactory).
package kd.bos.license.api;

import java.util.List;

public interface ILicenseService {

    void addUserAllUserLicGroup(List<Long> userIds);
}
