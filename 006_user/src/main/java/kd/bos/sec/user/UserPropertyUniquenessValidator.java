/*
 * Rejects users whose values for the listed properties clash with another user in the same batch
 * or with an enabled database user whose usertype is not "7". validate first calls the list-based
 * getDuplicateData, which gathers the non-blank batch values per property and runs one query per
 * property, giving a property → (value → user id) map and filling duplicateUserIdNameMap with
 * owner names. It then walks the batch in order, reporting a clash when a value maps to a
 * different id, and otherwise registering the row's own value so later rows clash with it.
 * addDuplicateErrorMessage picks a message code by property and inserts the owner's name.
 */
package kd.bos.sec.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.msg.UserMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 用户属性唯一性校验
 * 本次提交的数据之间以及与数据库中已启用的非第三方用户比较
 *
 */
public class UserPropertyUniquenessValidator extends AbstractValidator {
    /**
     * Properties to check, set once by the constructor; a null or empty list makes validate return
     * without doing anything.
     */
    private List<String> propertyList;

    /**
     * Owner id → name, filled both from query rows and from accepted batch rows and read when
     * building messages; as an instance field it keeps entries across validate calls on the same
     * validator.
     */
    private Map<Long, String> duplicateUserIdNameMap = new HashMap<Long, String>();

    /**
     *
     * @param propertyList 实体属性,比如:用户名、手机号、电子邮箱
     */
    public UserPropertyUniquenessValidator(List<String> propertyList) {
        this.propertyList = propertyList;
    }

    @Override
    public void validate() {
        if (CollectionUtils.isEmpty(propertyList)) {
            return;
        }

        // Every property in propertyList gets a map here, possibly empty, which is why the
        // valueIdMap lookup below never yields null.
        Map<String, Map<String, Long>> duplicateMap = getDuplicateData(dataEntities, propertyList);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject userObj = dataEntity.getDataEntity();
            for (String property : propertyList) {
                String value = userObj.getString(property);
                if (StringUtils.isBlank(value)) {
                    continue;
                }

                // 属性存在重复
                Map<String, Long> valueIdMap = duplicateMap.get(property);
                Long duplicateUserId = valueIdMap.get(value);
                Long userId = userObj.getLong("id");
                // An equal id means the stored copy of the user being resaved, not a clash; e.g.
                // the database holds phone P for id 5, so saving id 5 with P passes while id 6
                // with P fails.
                if (duplicateUserId != null && !duplicateUserId.equals(userId)) {
                    addDuplicateErrorMessage(dataEntity, property, duplicateUserId);
                    // A clashing value is not registered, so the first owner stays the reference
                    // for later rows.
                    continue;
                }

                // 属性不存在重复,使用户属性值加入去重后的Map,作为参考
                valueIdMap.put(value, userId);
                duplicateMap.put(property, valueIdMap);
                duplicateUserIdNameMap.put(userId, userObj.getString("name"));
            }
        }
    }

    /**
     * Turns the batch into one value list per property and then into one query result per
     * property, keyed by property name.
     */
    private Map<String, Map<String, Long>> getDuplicateData(ExtendedDataEntity[] extendedDataEntity, List<String> propertylist) {
        // 将用户实体属性值加入Map
        Map<String, List<String>> propertyMap = new HashMap<String, List<String>>(propertylist.size());
        for (String key : propertylist) {
            propertyMap.put(key, new ArrayList<String>());
        }

        for (ExtendedDataEntity extendedData : extendedDataEntity) {
            DynamicObject user = extendedData.getDataEntity();

            for (String property : propertylist) {
                String value = user.getString(property);
                if (StringUtils.isBlank(value)) {
                    continue;
                }

                // Values repeated within the batch stay in the list; the "in" filter only needs
                // them to be present.
                propertyMap.get(property).add(value);
            }
        }

        // 查询数据库中是否存在数据
        Map<String, Map<String, Long>> returnMap = new HashMap<String, Map<String, Long>>(propertylist.size());
        for (String property : propertylist) {
            Map<String, Long> result = getDuplicateData(propertyMap.get(property), property);
            returnMap.put(property, result);
        }
        return returnMap;
    }

    /**
     * 查询重复数据
     *
     * @param values   值
     * @param property 实体属性
     * @return key是实体属性值, Long是用户的ID
     */
    private Map<String, Long> getDuplicateData(List<String> values, String property) {
        // An empty list returns an empty map without querying, so no "in" filter is ever built
        // from nothing.
        int count = values.size();
        Map<String, Long> duplicatePropValueMap = new HashMap<String, Long>(count);
        if (count == 0) {
            return duplicatePropValueMap;
        }

        //1.属性值 = 输入值
        QFilter valueQFilter = new QFilter(property, "in", values);
        //2.用户类型=非第三方
        QFilter userTypeQFilter = new QFilter("usertype", "!=", "7");
        //3.用户状态=启用
        QFilter enableQFilter = new QFilter("enable", "=", Boolean.TRUE);

        QFilter[] filters = new QFilter[]{valueQFilter, userTypeQFilter, enableQFilter};

        String selectFields;
        // For id or name, the property is already among the selected fields, so it is not appended
        // a second time.
        if ("id".equalsIgnoreCase(property) || "name".equalsIgnoreCase(property)) {
            // 属性为ID或名称时已包含在查询字段中
            selectFields = "id,name";
        } else {
            // 查询ID、名称和属性
            selectFields = "id,name," + property;
        }
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("", "bos_user", selectFields, filters, "")) {
            for (Row row : dataSet) {
                Long userId = row.getLong("id");
                // If several database rows share a value, the row read last decides the id stored
                // for it.
                duplicatePropValueMap.put(row.getString(property), userId);

                // 记录用户ID与名称的映射, 用于提示信息
                duplicateUserIdNameMap.put(userId, row.getString("name"));
            }
        }
        return duplicatePropValueMap;
    }

    private void addDuplicateErrorMessage(ExtendedDataEntity dataEntity, String property, Long duplicateUserId) {
        String msg;
        // Each of the five named properties has its own message code; any other property gets the
        // default code.
        switch (property) {
            case "number":
                msg = "M00076";
                break;

            case "username":
                msg = "M00077";
                break;

            case "phone":
                msg = "M00078";
                break;

            case "email":
                msg = "M00079";
                break;

            case "idcard":
                msg = "M00080";
                break;

            default:
                msg = "M00075";
                break;
        }
        String duplicateName = duplicateUserIdNameMap.get(duplicateUserId);
        // Owners not recorded in the map are looked up by id; if that load returns null the
        // message is still built, with a null name.
        if (duplicateName == null && duplicateUserId != null) {
            // 映射中没有名称时从缓存加载用户名称
            DynamicObject userObj = BusinessDataServiceHelper.loadSingleFromCache(duplicateUserId, "bos_user", "name");
            if (userObj != null) {
                duplicateName = userObj.getString("name");
            }
        }
        // 重复项
        addErrorMessage(dataEntity, UserMessage.getMessage(msg, new Object[]{duplicateName}));
    }
}
