/*
 * Static, stateless helpers that answer permission questions from the app and entity metadata
 * caches and the basic-data log settings. The methods do not depend on each other and can be
 * called in any order.
 */
package kd.bos.permission.cache.util;

import java.util.List;
import java.util.Map;

import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.LogSettingHelper;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;

/**
 * 权限公共工具
 */
public class PermCommonUtil {

    /** 传入的是应用编码时返回应用id，否则原样返回 */
    public static String getAppIdFromSuspectedAppNum(String appIdOrNumber) {
        // A blank value skips the lookup; whenever the lookup yields null, the value given is
        // returned as it came.
        AppInfo app = StringUtils.isBlank(appIdOrNumber) ? null : AppMetadataCache.getAppInfo(appIdOrNumber);
        return app == null ? appIdOrNumber : app.getId();
    }

    /** 实体控制功能权限且维度不为 DIM_NULL */
    public static boolean needDimControl(String entityNum) {
        PermissionControlType pct = EntityMetadataCache.getDataEntityType(entityNum).getPermissionControlType();
        // A blank dimension and "DIM_NULL" in any letter case both count as no dimension.
        return pct.isControlFunction() && StringUtils.isNotBlank(pct.getDimension()) && !"DIM_NULL".equalsIgnoreCase(pct.getDimension());
    }

    /** "1"：维度字段（为空时取主组织）；"2"：辅助维度字段；没有时为 "" */
    public static String getCheckPermDimObjFieldKey(MainEntityType entityType, String which) {
        PermissionControlType pct = entityType.getPermissionControlType();
        // Any which other than "2", null included, selects the main dimension field, and a blank
        // one falls back to the entity's main org.
        String key = "2".equals(which) ? pct.getDataAssistDimensionField()
                : StringUtils.isBlank(pct.getDataDimensionField()) ? entityType.getMainOrg() : pct.getDataDimensionField();
        return key == null ? "" : key;
    }

    /** 权限日志设置存在且已启用 */
    public static boolean isEnablePermLog() {
        return "1".equals(LogSettingHelper.getRecord(EnumBDLogType.PERM.getType()).get("fenable"));
    }

    /** 去掉实体中没有对应字段的过滤列（"字段" 或 "基础资料.字段"） */
    public static void removeExtraColumn(List<Map<String, Object>> filterColumns, MainEntityType entityType) {
        filterColumns.removeIf(column -> {
            // The limit of 2 keeps everything after the first dot together, so "a.b.c" looks for
            // "b.c" inside a's type.
            String[] path = String.valueOf(column.get("fieldName")).split("\\.", 2);
            DynamicProperty p = entityType.findProperty(path[0]);
            // && binds tighter than ||, so an existing plain field is kept. A dotted one is kept
            // only when its first part is a complex property whose type has the second part.
            return p == null || path.length > 1 && !(p instanceof DynamicComplexProperty
                    && ((DynamicComplexProperty) p).getComplexType().findProperty(path[1]) != null);
        });
    }
}
