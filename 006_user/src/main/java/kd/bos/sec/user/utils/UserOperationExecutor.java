/*
 * Gives a new user whose id is 0 an id from the t_sec_user sequence before its change record is
 * built, so the record holds the real id; the change type is 1 for new users and 2 otherwise.
 */
package kd.bos.sec.user.utils;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;

/**
 * 用户保存前处理
 */
public class UserOperationExecutor {

    /**
     * 记录用户变更（新增用户先分配ID）
     *
     * @return 非空时取消保存
     */
    public String beforeSaveOperation(DynamicObject user, List<Map<String, Object>> userChangeList) {
        boolean isNew = !user.getDataEntityState().getFromDatabase();
        if (isNew && user.getLong("id") == 0L) {
            user.set("id", DB.genLongId("t_sec_user"));
        }
        userChangeList.add(UserOperationUtils.genUserChange(user, isNew ? "1" : "2"));
        return "";
    }
}
