// Stand-in for the host's licence service: adds users to the all-users licence group, recorded in
// the stand-in database.
package kd.bos.license.service;

import java.util.List;

import kd.bos.license.api.ILicenseService;
import kd.bos.servicehelper.license.LicenseServiceHelper;

public class LicenseServiceImpl implements ILicenseService {

    @Override
    public void addUserAllUserLicGroup(List<Long> userIds) {
        LicenseServiceHelper.record("INSERT INTO t_lic_usergroup (fuserid, fgroup) VALUES (?, 'alluser')", userIds);
    }
}
