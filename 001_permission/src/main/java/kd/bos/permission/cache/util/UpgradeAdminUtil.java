/*
 * Within one new transaction, selects the old administrators of a type who belong to no admin
 * group, finds or creates the group of the given level and inserts one membership row per user. A
 * rerun finds no such user and returns true at once. On a RuntimeException every insert, including
 * a newly made group, is rolled back and the message is added to processInfo.
 */
package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * Moves old-style administrators (t_perm_oldadmin) into the admin groups: each administrator of
 * the given type who is in no admin group joins the admin group of the given level, which is
 * created when there is none.
 */
public class UpgradeAdminUtil {

    /**
     * Resource project passed to ResManager.loadKDString for both messages.
     */
    private static final String SYSTEM_TYPE = "bos-mservice-permission";

    /** One line per user moved into processInfo; false with the error there on failure. */
    public static boolean upgrade(int adminType, StringBuilder processInfo, int level) {
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // Membership in a group of any level excludes a user, not just membership in the
                // given level.
                List<Long> userIds = DB.query(DBRoute.permission, "SELECT DISTINCT o.fuserid FROM t_perm_oldadmin o WHERE o.fadmintype = ?"
                        + " AND NOT EXISTS (SELECT 1 FROM t_perm_admingroupuser g WHERE g.fuserid = o.fuserid) ORDER BY o.fuserid",
                        new Object[]{adminType}, rs -> {
                            List<Long> ids = new ArrayList<>();
                            while (rs.next()) {
                                ids.add(rs.getLong(1));
                            }
                            return ids;
                        });
                // Returning here creates no group when nobody needs one.
                if (userIds.isEmpty()) {
                    return true;
                }
                // With several groups of the level, the one with the lowest fid is taken.
                Long groupId = DB.query(DBRoute.permission, "SELECT fid FROM t_perm_admingroup WHERE flevel = ? ORDER BY fid",
                        new Object[]{level}, rs -> rs.next() ? rs.getLong(1) : null);
                if (groupId == null) {
                    // A new group gets a generated id and the number "admingroup_" plus the level,
                    // e.g. "admingroup_1".
                    groupId = DB.genLongId("t_perm_admingroup");
                    DB.execute(DBRoute.permission, "INSERT INTO t_perm_admingroup (fid, fnumber, fname, flevel) VALUES (?, ?, ?, ?)",
                            groupId, "admingroup_" + level,
                            ResManager.loadKDString("%s级管理员组", "UpgradeAdminUtil_0", SYSTEM_TYPE, level), level);
                }
                for (Long userId : userIds) {
                    DB.execute(DBRoute.permission, "INSERT INTO t_perm_admingroupuser (fadmingroupid, fuserid) VALUES (?, ?)", groupId, userId);
                    processInfo.append(ResManager.loadKDString("管理员 %s 加入管理员组 %s", "UpgradeAdminUtil_1", SYSTEM_TYPE, userId, groupId))
                            .append('\n');
                }
                return true;
            } catch (RuntimeException e) {
                tx.markRollback();
                processInfo.append(e.getMessage());
                return false;
            }
        }
    }
}
