/*
 * Validates users before saving in two passes that share orgIdSet, phoneList and emailList.
 * validateData derives missing usernames from full pinyin (checked against the batch and the
 * database), parses user types, runs required-field checks, rejects phones and emails repeated
 * within the batch, collects org ids, and warns when an existing user's types change.
 * validateDataBase then checks the collected phones and emails against enabled database users
 * whose usertype is not "7", and fills each org relation row's orgstructure from one lookup built
 * on orgIdSet. validateData must run first because it fills the three collections.
 */
package kd.bos.sec.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.msg.UserMessage;
import kd.bos.base.utils.user.UserUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.util.UsernameValidator;
import kd.bos.sec.user.utils.UserOperateValidator;
import kd.bos.sec.user.utils.UserOperationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 用户保存前校验
 *
 */
public class UserSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Ids of every department referenced in org relation rows, filled by validateData and used
        // by validateDataBase for the single org structure lookup.
        Set<Long> orgIdSet = new HashSet<Long>();
        // 数据包内手机号需要唯一性校验
        List<String> phoneList = new ArrayList<String>();

        // 数据包内邮箱需要唯一性校验
        List<String> emailList = new ArrayList<String>();

        // 数据校验
        validateData(orgIdSet, phoneList, emailList);
        // 数据库校验
        validateDataBase(orgIdSet, phoneList, emailList);

    }

    /**
     * 进行数据校验
     * 生成空用户名, 校验必填项
     * 数据包内手机号、邮箱唯一性校验
     *
     * @param orgIdSet  组织ID集合
     * @param phoneList 手机号集合
     * @param emailList email集合
     */
    private void validateData(Set<Long> orgIdSet, List<String> phoneList, List<String> emailList) {
        // 用户名、手机号、邮箱唯一性校验

        // 首次进行唯一校验,避免每次都进行链接查询
        Set<String> existsUserNames =new HashSet<>();
        // Must run before the loop: it sets usernames where it can and fills existsUserNames,
        // which the fallback name generation below relies on.
        setUsernameByFullPinyin(existsUserNames);
        // Loaded lazily on the first row and reused for the rest of the batch.
        Map<Object, DynamicObject> userTypeMap = null;
        List<Long> updateIds = new ArrayList<>(dataEntities.length);
        Map<Long, ExtendedDataEntity> dataEntityMap = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject userObj = dataEntity.getDataEntity();

            /*
            *记录已有用户, 用于校验用户类型是否变更
             */
            long userId = userObj.getLong("id");
            // Rows loaded from the database are updates; only they are checked for user type
            // changes.
            if (userObj.getDataEntityState().getFromDatabase()) {
                updateIds.add(userId);
                dataEntityMap.put(userId, dataEntity);
            }
            if (userTypeMap == null) {
                userTypeMap = UserUtils.getAllUserType();
            }
            UserUtils.parseUserType(userObj, userTypeMap);



            // 用户名首次为空时获取生成
            if (StringUtils.isBlank(userObj.get("username"))) {
                // Reached when setUsernameByFullPinyin left the name blank, e.g. a second row with
                // the same full pinyin, or a generated name already used by another user in the
                // database.
                String userName = UserUtils.getUserNameByFullPinyin(userId, userObj.getString("fullpinyin"), existsUserNames);
                userObj.set("username", userName);
            }

            //组织关系和用户类型不能为空
            UserOperateValidator validator = new UserOperateValidator(userObj);
            String errorMsg = validator.check();
            // A row failing these checks skips the phone, email and org steps, so its phone and
            // email never enter phoneList or emailList, and thus never enter the database queries.
            if (StringUtils.isNotBlank(errorMsg)) {
                this.addErrorMessage(dataEntity, errorMsg);
                continue;
            }

            // 手机号唯一性校验
            String phone = userObj.getString("phone");
            if (StringUtils.isNotBlank(phone)) {
                // Example: rows A and B both have phone P; A adds P, B gets the duplicate error
                // and also skips its email and org steps.
                if (phoneList.contains(phone)) {
                    this.addPhoneDuplicateError(dataEntity);
                    continue;
                }

                phoneList.add(phone);
            }


            // 邮箱唯一性校验
            String email = userObj.getString("email");
            if (StringUtils.isNotBlank(email)) {
                if (emailList.contains(email)) {
                    this.addEmailDuplicateError(dataEntity);
                    continue;
                }

                emailList.add(email);
            }


            // 收集组织关系中的组织
            DynamicObjectCollection entryEntity = userObj.getDynamicObjectCollection("entryentity");
            // Users without org relation rows contribute no org ids.
            if(Utils.isListEmpty(entryEntity)) {
                continue;
            }

            // 组织关系
            for (DynamicObject entityObj : entryEntity) {
                DynamicObject orgObj = entityObj.getDynamicObject("dpt");
                if(orgObj == null) {
                    continue;
                }
                orgIdSet.add(orgObj.getLong("id"));
            }
        }

        /*
        *已有用户的用户类型是否变更
        */
        validateUserType(updateIds, dataEntityMap);
    }

    /**
     * 用户名根据全拼重置
     * @param existsUserNames 已占用的用户名
     */
    private void setUsernameByFullPinyin(Set<String> existsUserNames) {
        // Generated username → the row that received it, limited to this batch, used to detect
        // later rows with the same full pinyin and to query the database once.
        Map<String, DynamicObject> userNameObjMap = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject userObj = dataEntity.getDataEntity();
            // username,fullpinyin,firstletter
            UserUtils.transUserNamePinyin(userObj, existsUserNames, false);

            String userName = userObj.getString("username");
            // Blank after pinyin conversion means no username was given, so the full pinyin is
            // tried as the name.
            if (StringUtils.isBlank(userName)) {
                // 本批次中是否已有用户使用该全拼
                if(!userNameObjMap.containsKey(userObj.getString("fullpinyin"))) {
                    userName = userObj.getString("fullpinyin");
                    userObj.set("username", userName);
                    userNameObjMap.put(userName, userObj);
                    existsUserNames.add(userName);
                }
            }
            else
            {
                // 非自动生成用户名需要进行校验
                UsernameValidator usernameValidator = new UsernameValidator(userName, true);
                String errorMsg = usernameValidator.getErrorMsg();
                // Only user-entered names go through UsernameValidator; names taken from full
                // pinyin do not.
                if (StringUtils.isNotBlank(errorMsg)) {
                    super.addErrorMessage(dataEntity, errorMsg);
                }
            }
        }


        // No generated names means nothing to check against the database.
        if(userNameObjMap.isEmpty()) {
            return;
        }

        // 数据库内已存在相同用户名的其他用户时, 清空本次生成的用户名
        QFilter usernameFilter = new QFilter("username", "in", userNameObjMap.keySet());
        QFilter[] filters = new QFilter[]{usernameFilter};
        // Checks all users holding those names, whatever their state; every name found goes into
        // existsUserNames so later generation avoids it.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("", "bos_user",
                "id,username", filters, "")) {
            for (Row row : dataSet) {
                String userName = row.getString("username");
                existsUserNames.add(userName);
                DynamicObject userObj = userNameObjMap.get(userName);
                if(userObj != null
                        && row.getLong("id").longValue() != userObj.getLong("id")){
                    userObj.set("username","");
                }
            }
        }

    }

    private void validateUserType(List<Long> updateIds, Map<Long, ExtendedDataEntity> dataEntityMap) {
        // New users have no stored types to compare, so an empty list skips the load.
        if(updateIds.isEmpty()) {
            return;
        }
        QFilter idFilter = new QFilter("id", "in", updateIds);
        QFilter[] filters = new QFilter[]{idFilter};
        DynamicObject[] userObjArr = BusinessDataServiceHelper
                .load("bos_user", "usertypes", filters);
        Long staffTypeId = 1L;
        List<Long> partnerUserTypeIds = UserUtils.getUserTypeByCategory("2");
        for (DynamicObject userObj : userObjArr) {
            Set<Long> oldUserTypeIds = getUserTypeIds(userObj);

            // Users whose stored types include any id from UserUtils.getUserTypeByCategory("2")
            // are exempt from the change check.
            if (includePartnerUserType(oldUserTypeIds, partnerUserTypeIds)) {
                continue;
            }
            long userId = userObj.getLong("id");
            ExtendedDataEntity dataEntity = dataEntityMap.get(userId);
            boolean changeUserType = false;
            Set<Long> newUserTypeIds = getUserTypeIds(dataEntity.getDataEntity());
            int oldCount = oldUserTypeIds.size();
            int newCount = newUserTypeIds.size();
            // Decision order: no stored types means no change; several new types including
            // staffTypeId means no change; a different count means a change; otherwise the union
            // is compared. Example: stored {a,b}, new {a,c}: counts match but the union {a,b,c}
            // has size 3, not 2, so it is a change.
            if (oldCount ==0) {
                changeUserType = false;
            } else if (newCount > 1 && newUserTypeIds.contains(staffTypeId)) {
                // 内部用户可以兼多个其它类型, 不视为变更
                changeUserType = false;
            } else if (oldCount != newCount) {
                changeUserType = true;
            } else {
                oldUserTypeIds.addAll(newUserTypeIds);
                if (oldUserTypeIds.size() != oldCount) {
                    changeUserType = true;
                } else {
                    changeUserType = false;
                }
            }

            if (changeUserType) {
                // The change is reported through addMessage with code M00074, not through
                // addErrorMessage like the other checks.
                addMessage(dataEntity, UserMessage.getMessage("M00074"));

            }
        }


    }

    private boolean includePartnerUserType(Set<Long> userTypeIds, List<Long> partnerUserTypeIds) {
        // An empty set or an empty list means no match, so the user is checked normally.
        if (CollectionUtils.isEmpty(userTypeIds) || CollectionUtils.isEmpty(partnerUserTypeIds)) {
            return false;
        }
        for (Long userTypeId : userTypeIds) {
            if (partnerUserTypeIds.contains(userTypeId)) {
                return true;
            }
        }
        return false;
    }

    private Set<Long> getUserTypeIds(DynamicObject userObj) {
        DynamicObjectCollection userTypesCol = userObj.getDynamicObjectCollection("usertypes");
        Set<Long> userTypeIds = new HashSet<>(userTypesCol.size());
        if (CollectionUtils.isEmpty(userTypesCol)) {
            return userTypeIds;
        }
        for (DynamicObject userTypeBdObj : userTypesCol) {
            // Entries with no referenced type object are ignored, so they don't count toward the
            // old or new type counts.
            DynamicObject usertypeObj = userTypeBdObj.getDynamicObject("fbasedataId");
            if(usertypeObj == null) {
                continue;
            }
            userTypeIds.add(usertypeObj.getLong("id"));
        }
        return userTypeIds;
    }

    /**
     * 数据库校验
     *
     * @param orgIdSet   包含ID
     * @param phoneList  手机
     * @param emailList  email
     */
    private void validateDataBase(Set<Long> orgIdSet, List<String> phoneList, List<String> emailList) {
        // 数据库唯一校验
        Map<String, Long> duplicatePhoneMap = getDuplicatePhone(phoneList);
        Map<String, Long> duplicateEmailMap = getDuplicateEmail(emailList);

        Map<Long, DynamicObject> orgStrutMap = null;

        // 根据用户查询ID,属性值进行过滤
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject userObj = dataEntity.getDataEntity();
            long userId = userObj.getLong("id");
            // 手机号
            String phone = userObj.getString("phone");
            if (StringUtils.isNotBlank(phone)) {
                // 数据库是否存在相同的手机号
                Long existUserId = duplicatePhoneMap.get(phone);
                // The same id means the user's own stored value, as in a resave.
                if (existUserId != null && userId != existUserId.longValue()) {
                    // 手机号已被注册
                    this.addPhoneDuplicateError(dataEntity);
                }
            }

            // 邮箱
            String email = userObj.getString("email");
            if (StringUtils.isNotBlank(email)) {
                // 数据库是否存在相同的邮箱
                Long existUserId = duplicateEmailMap.get(email);
                if (existUserId != null && userId !=  existUserId.longValue()) {
                    // 邮箱已被注册
                    this.addEmailDuplicateError(dataEntity);
                }
            }

            // 根据组织、组织关系获取组织架构
            DynamicObjectCollection entryEntity = userObj.getDynamicObjectCollection("entryentity");
            if(Utils.isListEmpty(entryEntity)) {
                continue;
            }
            for (DynamicObject entityObj : entryEntity) {
                DynamicObject orgObj = entityObj.getDynamicObject("dpt");
                if(orgObj == null) {
                    continue;
                }
                // Built once, on the first non-null department, from orgIdSet for the whole batch,
                // using the org structure type obtained from that row's user object.
                if(orgStrutMap == null) {
                    orgStrutMap = UserOperationUtils.getOrgStructure(orgIdSet, UserOperationUtils.getOrgStructureDynamicObjectType(userObj));
                }
                // Departments missing from orgStrutMap give a null orgstructure; rows skipped in
                // validateData before the org step added no ids, so their departments resolve only
                // if another row shares them.
                entityObj.set("orgstructure", orgStrutMap.get(orgObj.getLong("id")));
            }
        }


    }


    /**
     * 手机号相同
     *
     * @param dataEntity ExtendedDataEntity
     */
    private void addPhoneDuplicateError(ExtendedDataEntity dataEntity) {
        this.addErrorMessage(dataEntity, UserMessage.getMessage("M00031"));
    }

    /**
     * email相同
     *
     * @param dataEntity ExtendedDataEntity
     */
    private void addEmailDuplicateError(ExtendedDataEntity dataEntity) {
        this.addErrorMessage(dataEntity, UserMessage.getMessage("M00032"));
    }

    /**
     * 数据库查询手机号是否重复
     *
     * @param phoneList phoneList
     * @return Map<String, Long>
     */
    private Map<String, Long> getDuplicatePhone(List<String> phoneList) {
        // An empty list returns an empty map without querying.
        int count = phoneList.size();
        Map<String, Long> duplicatePhoneMap = new HashMap<String, Long>(count);
        if (count == 0) {
            return duplicatePhoneMap;
        }

        String selectFields = "id,phone,usertype";

        //手机号=输入手机号列表
        QFilter phoneFilter = new QFilter("phone", "in", phoneList);
        //用户状态=启用
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);

        QFilter[] filters = new QFilter[]{phoneFilter, enableFilter};

        try (DataSet dataSet = QueryServiceHelper
                .queryDataSet("UserSaveValidator.isPhoneDuplicate", "bos_user", selectFields, filters, "")) {
            for (Row row : dataSet) {
                // usertype "7" is excluded while reading rows, not in the query filter.
                if ("7".equals(row.getString("usertype"))) {
                    // 第三方用户不需校验
                    continue;
                }
                // If several enabled users share a phone, the last row read decides the stored id.
                duplicatePhoneMap.put(row.getString("phone"), row.getLong("id"));
            }
            return duplicatePhoneMap;
        }
    }

    /**
     * 数据库查询Email是否重复
     *
     * @param emailList list数据
     * @return Map<String, Long>
     */
    private Map<String, Long> getDuplicateEmail(List<String> emailList) {
        int count = emailList.size();
        Map<String, Long> duplicateEmailMap = new HashMap<>(count);
        // An empty list returns an empty map without querying.
        if (count == 0) {
            return duplicateEmailMap;
        }

        String selectFields = "id,email,usertype";

        //邮箱=输入邮箱列表
        QFilter emailFilter = new QFilter("email", "in", emailList);
        //用户状态=启用
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);

        QFilter[] filters = new QFilter[]{emailFilter, enableFilter};

        try (DataSet dataSet = QueryServiceHelper
                .queryDataSet("UserSaveValidator.isEmailDuplicate", "bos_user", selectFields, filters, "")) {
            for (Row row : dataSet) {
                // As with phones, usertype "7" rows are dropped while reading, not in the query
                // filter.
                if ("7".equals(row.getString("usertype"))) {
                    // 第三方用户不需校验
                    continue;
                }
                // If several enabled users share an email, the last row read decides the stored
                // id.
                duplicateEmailMap.put(row.getString("email"), row.getLong("id"));
            }
            return duplicateEmailMap;
        }
    }


}
