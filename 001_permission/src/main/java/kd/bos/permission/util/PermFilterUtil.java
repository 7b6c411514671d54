/*
 * Builds the QFilter that limits which records of an entity a user may browse in an app, for a
 * document page or a basic-data split list. getViewPermFilter resolves the user and app, then
 * joins three parts with AND: the dimension filter from getHasPermDimFilter, the data-rule filter
 * with org, and the operation-rule filter for the "view" operation. Each part starts as the
 * always-true 1 = 1 filter and is replaced only when its source returns non-null, so a source that
 * returns null never narrows the result.
 */
package kd.bos.permission.util;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.service.PermissionServiceImpl;
import kd.bos.util.StringUtils;

/**
 * 基础资料详情页面的权限过滤条件获取
 *
 */
public class PermFilterUtil {
    /**
     * 用于获取单据界面、基础资料切分列表界面的过滤条件获取
     * 这里直接用浏览权限
     * 这里包括：操作权限维度、操作规则、数据规则
     */

    public static QFilter getViewPermFilter(Long userId, String pAppId, String entityNum) {
        // A null or zero id falls back to the user of the current request.
        if(userId == null || userId == 0L)
            userId = RequestContext.get().getCurrUserId();
        // pAppId is mapped through PermCommonUtil first, and the mapped value is what all three
        // filter sources receive.
        String appId = PermCommonUtil.getAppIdFromSuspectedAppNum(pAppId);

        PermissionServiceImpl permServ = new PermissionServiceImpl();
        QFilter finalFilter = null;

        // 默认不做过滤
        QFilter funcPermDimFilter = new QFilter("1", "=", 1);
        QFilter dataRuleFilter = new QFilter("1", "=", 1);
        QFilter opRuleFilter = new QFilter("1", "=", 1);

        QFilter tempDimFilter = getHasPermDimFilter(userId, appId, entityNum);
        if(tempDimFilter != null){
            funcPermDimFilter = tempDimFilter;
        }

        QFilter tempDataRuleFilter = permServ.getDataPermWithOrg(userId, appId, entityNum);
        if( tempDataRuleFilter != null){
            dataRuleFilter = tempDataRuleFilter;
        }

        String viewOpKey = "view";
        QFilter tempOpRuleFilter = permServ.getOperationRuleFilter(userId, appId, entityNum, viewOpKey, null);
        if(tempOpRuleFilter != null){
            opRuleFilter = tempOpRuleFilter;
        }

        // Example: with no dimension control and no operation rule, the result is 1=1 AND dataRule
        // AND 1=1, which selects the same rows as the data rule alone.
        finalFilter = funcPermDimFilter.and(dataRuleFilter).and(opRuleFilter);
        return finalFilter;
    }

    /**
     * Returns null, meaning no dimension limit, when the entity needs no dimension control or the
     * user holds the permission on all dimension objects; otherwise it matches records whose first
     * dimension field is in the permitted ids. It also returns null when no first dimension field
     * key is found, even if a second one exists.
     */
    private static QFilter getHasPermDimFilter(Long userId, String appId, String entityNum) {
        QFilter resultFilter = null;
        boolean needDimCtrl = PermCommonUtil.needDimControl(entityNum);
        if(!needDimCtrl) {
            // 不需要控制权限维度
            return null;
        }
        PermissionServiceImpl permServ = new PermissionServiceImpl();
        String viewPermId = "47150e89000000ac";
        HasPermDimObjResult hasPermDimObjs = permServ.getHasPermDimObjs(userId, appId, entityNum, viewPermId);
        if(hasPermDimObjs.hasAllDimObjPerm()) {
            // 拥有所有组织的权限
            return null;
        }
        MainEntityType met = EntityMetadataCache.getDataEntityType(entityNum);
        String firstDimFieldKey = PermCommonUtil.getCheckPermDimObjFieldKey(met, "1");
        String secDimFieldKey = PermCommonUtil.getCheckPermDimObjFieldKey(met, "2");
        if(StringUtils.isNotEmpty(firstDimFieldKey)) {
            List<Long> hasPermDimObjIds = hasPermDimObjs.getHasPermDimObjs();
            resultFilter = new QFilter(firstDimFieldKey,"in",hasPermDimObjIds);
            if(StringUtils.isNotEmpty(secDimFieldKey)) {
                // Joined with OR, so a record passes if either dimension field holds a permitted
                // id.
                resultFilter = resultFilter.or(new QFilter(secDimFieldKey,"in",hasPermDimObjIds));
            }
        }
        return resultFilter;
    }

}
