/*
 * Static helpers used around user operations. genUserChange captures a user's id, number, name,
 * the acting user and the time into a map. saveUserChange writes a list of such maps to
 * t_sec_userchange in one batch insert, giving each row a freshly generated id. genUserModel
 * copies open id, phone and name into a Yzj person model. The two organisation helpers work as a
 * pair: the first finds the record type behind the entryentity orgstructure field, and the second
 * loads records of that type for a set of organisation ids.
 */
package kd.bos.sec.user.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.yzj.model.user.YzjUserModel;

/**
 * 用户操作工具：变更记录、云之家人员模型、组织架构
 */
public class UserOperationUtils {

    /**
     * 生成用户变更记录（操作前的用户信息）
     *
     * @param changeType 1 新增，2 修改，12 解禁，13 禁用
     */
    public static Map<String, Object> genUserChange(DynamicObject user, String changeType) {
        // Capacity 8 at the default load factor holds the six entries without a resize.
        Map<String, Object> change = new HashMap<>(8);
        change.put("userid", user.getLong("id"));
        change.put("changetype", changeType);
        change.put("number", user.getString("number"));
        change.put("name", user.getString("name"));
        // Needs a current RequestContext; the creator is the user running the operation, not the
        // user being changed.
        change.put("creatorid", RequestContext.get().getCurrUserId());
        change.put("createtime", new Date());
        return change;
    }

    /**
     * 保存用户变更记录
     */
    public static void saveUserChange(DynamicObject user, List<Map<String, Object>> userChangeList) {
        List<Object[]> rows = new ArrayList<>(userChangeList.size());
        for (Map<String, Object> change : userChangeList) {
            // Each array's order must match the INSERT column list: id, user, type, number, name,
            // creator, time.
            rows.add(new Object[]{DB.genLongId("t_sec_userchange"), change.get("userid"), change.get("changetype"),
                    change.get("number"), change.get("name"), change.get("creatorid"), change.get("createtime")});
        }
        DB.executeBatch(DBRoute.base, "INSERT INTO t_sec_userchange (fid, fuserid, fchangetype, fnumber, fname, fcreatorid, "
                + "fcreatetime) VALUES (?,?,?,?,?,?,?)", rows);
    }

    /**
     * 生成云之家人员
     */
    public static YzjUserModel genUserModel(DynamicObject user) {
        YzjUserModel model = new YzjUserModel();
        model.setOpenId(user.getString("useropenid"));
        model.setPhone(user.getString("phone"));
        model.setName(user.getString("name"));
        return model;
    }

    /**
     * 组织关系中组织架构的类型
     */
    public static DynamicObjectType getOrgStructureDynamicObjectType(DynamicObject user) {
        DynamicObjectType entryType = user.getDynamicObjectCollection("entryentity").getDynamicObjectType();
        // The cast requires orgstructure to be a base data property; its complex type describes
        // the referenced records.
        return ((BasedataProp) entryType.getProperty("orgstructure")).getComplexType();
    }

    /**
     * 组织的组织架构
     *
     * @return key 为组织ID
     */
    public static Map<Long, DynamicObject> getOrgStructure(Set<Long> orgIds, DynamicObjectType type) {
        Map<Long, DynamicObject> orgStructMap = new HashMap<>(orgIds.size());
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        // Only id and org are loaded; when several structures share an organisation, putIfAbsent
        // keeps the first one returned.
        for (DynamicObject orgStruct : BusinessDataServiceHelper.load(type.getName(), "id,org", orgFilter.toArray())) {
            orgStructMap.putIfAbsent(orgStruct.getLong("org"), orgStruct);
        }
        return orgStructMap;
    }
}
