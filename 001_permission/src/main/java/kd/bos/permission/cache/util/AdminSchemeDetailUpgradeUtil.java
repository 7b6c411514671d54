/*
 * Fills each admin scheme's details from its old function rows inside one new transaction. The
 * scheme list is read first, then one INSERT … SELECT runs per scheme and its row count is written
 * to processInfo. All schemes commit together or, on a RuntimeException, roll back together.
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
 * Copies the old function-permission rows of each admin scheme (t_perm_adminschemefunc) into its
 * details (t_perm_adminschemedetail) where they are missing.
 */
public class AdminSchemeDetailUpgradeUtil {

    /** The count of rows copied per scheme into processInfo; false with the error there on failure. */
    public static boolean upgrade(StringBuilder processInfo) {
        // requiresNew keeps this work apart from any caller's transaction, and the handle is
        // closed when the block ends.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                List<Object[]> schemes = DB.query(DBRoute.permission, "SELECT fid, fnumber FROM t_perm_adminscheme ORDER BY fnumber", rs -> {
                    List<Object[]> rows = new ArrayList<>();
                    while (rs.next()) {
                        rows.add(new Object[]{rs.getLong(1), rs.getString(2)});
                    }
                    return rows;
                });
                for (Object[] scheme : schemes) {
                    // DISTINCT folds repeated function rows and NOT EXISTS skips pairs already
                    // present, so a rerun inserts 0. For example, rows (e1,p1), (e2,p2), (e2,p2)
                    // with detail (e1,p1) insert 1.
                    int count = DB.update(DBRoute.permission, "INSERT INTO t_perm_adminschemedetail (fschemeid, fentitytypeid, fpermitemid)"
                            + " SELECT DISTINCT f.fschemeid, f.fentitytypeid, f.fpermitemid FROM t_perm_adminschemefunc f WHERE f.fschemeid = ?"
                            + " AND NOT EXISTS (SELECT 1 FROM t_perm_adminschemedetail d WHERE d.fschemeid = f.fschemeid"
                            + " AND d.fentitytypeid = f.fentitytypeid AND d.fpermitemid = f.fpermitemid)", scheme[0]);
                    processInfo.append(ResManager.loadKDString("方案 %s：新增 %s 条功能权限明细", "AdminSchemeDetailUpgradeUtil_0",
                            "bos-mservice-permission", scheme[1], count)).append('\n');
                }
                return true;
            } catch (RuntimeException e) {
                // Lines already appended for earlier schemes stay in processInfo although their
                // inserts are undone.
                tx.markRollback();
                processInfo.append(e.getMessage());
                return false;
            }
        }
    }
}
