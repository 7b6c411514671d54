// Stand-in for the host's Yzj (cloud directory) user service contract.
package kd.bos.yzj.interfaces;

import java.util.List;

import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.user.YzjUserModel;

public interface IYzjUserService {

    YzjConfig getConfig();

    /** Updates the users found by open id (else phone); fills each model's result. */
    void update(List<YzjUserModel> users);

    /** Deletes the users by open id; fills each model's result. */
    void delete(List<YzjUserModel> users);

    /** Fills open id and status of the users found, by phone in mode 0, else by open id. */
    void getUser(int mode, List<YzjUserModel> users);
}
