/*
 * Turns a compressed JSON diff for a permission log entry, holding "del", "add" and "update" lists
 * of user-group/role/dimension rows, into rows of t_perm_log_diff_ugroledim. saveLogDiff parses
 * the lists, gathers the group, role and dimension ids, and looks up their names and numbers plus
 * the users of the touched groups. saveDiffDetail and fullurd fill display fields on each row, and
 * save2DB batch-inserts them. After that, the affected users are saved and the log entry's diff
 * status is set to "success" or to the error message.
 */
package kd.bos.permission.log.handler;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.enums.EnumsDataChangeType;
import kd.bos.permission.log.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.helper.UserGroupHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.Dim;
import kd.bos.permission.cache.model.UgRoleDim;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.model.log.UsrGrpUser;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.log.service.GenDiffService;
import kd.bos.util.StringUtils;

public class UgRoleDimLogDiffHandler implements PermLogDiffHandler {

    private static Log log = LogFactory.getLog(UgRoleDimLogDiffHandler.class);

    @Override
    public void genLogDiff(Long fid, String preImage, String afterImage) {

    }

    @Override
    public void saveLogDiff(Long fid, String diffContent) {
        // Any exception from parsing, lookups or inserts is caught here and its message stored as
        // the diff status for fid, so the caller never sees it.
        try {
            String uncompress = StrUtil.uncompress(diffContent);

            //解析diffContent
            Map<String, Object> diffMap = new ObjectMapper().readValue(uncompress, Map.class);
            String langStr = (String) diffMap.get("langStr");
            //删除的
            ObjectMapper delObjMapper = new ObjectMapper();
            // Each list is converted by writing the loosely typed map value back to JSON and
            // reading it as List<UgRoleDim>; the same round trip is used for "add" and "update".
            List<UgRoleDim> delList = delObjMapper.readValue(delObjMapper.writeValueAsString(diffMap.get("del")), delObjMapper.getTypeFactory().constructParametricType(List.class, UgRoleDim.class));
            //添加的
            ObjectMapper addObjMapper = new ObjectMapper();
            List<UgRoleDim> addList = addObjMapper.readValue(addObjMapper.writeValueAsString(diffMap.get("add")), addObjMapper.getTypeFactory().constructParametricType(List.class, UgRoleDim.class));
            //修改的
            ObjectMapper updateObjMapper = new ObjectMapper();
            List<UgRoleDim> updateList = updateObjMapper.readValue(updateObjMapper.writeValueAsString(diffMap.get("update")), updateObjMapper.getTypeFactory().constructParametricType(List.class, UgRoleDim.class));

            // Ids from all three lists go into sets, so a group, role or dimension that appears in
            // several rows is looked up only once.
            Set<Long> groupIdSet = new HashSet<>(8);
            Set<String> roleIdSet = new HashSet<>(8);
            Set<Long> dimIdSet = new HashSet<>(8);

            for (UgRoleDim one : delList) {
                groupIdSet.add(one.getUsrGrpId());
                roleIdSet.add(one.getRoleId());
                dimIdSet.add(one.getDimId());
            }
            for (UgRoleDim one : addList) {
                groupIdSet.add(one.getUsrGrpId());
                roleIdSet.add(one.getRoleId());
                dimIdSet.add(one.getDimId());
            }
            for (UgRoleDim one : updateList) {
                groupIdSet.add(one.getUsrGrpId());
                roleIdSet.add(one.getRoleId());
                dimIdSet.add(one.getDimId());
            }

            //随便拿一条，得到维度类型
            String dimType = "";
            // Only one dimType is taken, from the first row of the first non-empty list in the
            // order del, add, update; it drives the dimension lookup and the type name given to
            // every row. With all lists empty it stays "".
            if (!CollectionUtils.isEmpty(delList)) {
                dimType = delList.get(0).getDimType();
            } else if (!CollectionUtils.isEmpty(addList)) {
                dimType = addList.get(0).getDimType();
            } else if (!CollectionUtils.isEmpty(updateList)) {
                dimType = updateList.get(0).getDimType();
            }

            //查询用户组、角色、维度的额外信息
            Map<Long, Dim> dimMap = IsoDimHelper.getDimMap(new LinkedList<>(dimIdSet), dimType);
            Map<String, Map<String, Object>> permCtrlTypeMap = IsoDimHelper.getPermCtrlTypeMap(langStr);
            Map<String, Object> dimTypeMap = permCtrlTypeMap.get(dimType);
            // A type missing from the control-type map gives an empty name rather than null; that
            // name feeds the operation description and each row's dimTypeDesc.
            String dimTypeName = dimTypeMap == null ? "" : (String) dimTypeMap.get("fname");

            // Users of every touched group are collected here and saved as influenced users only
            // after the diff rows are inserted.
            Set<Long> changedUserIdSet = UserGroupHelper.getUserListBySet(groupIdSet);
            Map<Long, UsrGrpUser> usrGrpInfoMap = UserGroupHelper.getUsrGrpInfoMapByIds(groupIdSet);
            Map<String, Map<String, Object>> roleMap = PermRoleHelper.getRoleMap(new ArrayList<>(roleIdSet), langStr);

            saveDiffDetail(fid, delList, addList, updateList, usrGrpInfoMap, dimMap, roleMap, dimTypeName);

            List<User> userList = UserHelper.getUserListBySet(changedUserIdSet, langStr);
            saveInfluenceUser(fid, userList);

            GenDiffService.updateHasGenDiff(fid, "success");

        } catch (Exception e) {
            log.error("UsrGrpRoleDimLogDiffHandler.saveLogDiff error", e);
            GenDiffService.updateHasGenDiff(fid, e.getMessage());
        }
    }

    /**
     * Builds the description strings once, enriches every row through fullurd, and writes del, add
     * and update rows in a single batch insert.
     */
    private void saveDiffDetail(Long fid, List<UgRoleDim> delList, List<UgRoleDim> addList, List<UgRoleDim> updateList, Map<Long, UsrGrpUser> usrGrpInfoMap
            , Map<Long, Dim> dimMap, Map<String, Map<String, Object>> roleMap, String dimTypeName) {

        EnumsDataChangeType delEnum = EnumsDataChangeType.DEL;
        EnumsDataChangeType addEnum = EnumsDataChangeType.ADD;
        EnumsDataChangeType updateEnum = EnumsDataChangeType.UPDATE;

        String dimUsrGrpDesc = ConstantsHelper.getDimUsrGrp(dimTypeName);

        String delDesc = ConstantsHelper.getDel();
        // Operation text is the change word followed by the dimension user-group phrase built from
        // the type name; add and update follow the same pattern.
        String delOpDesc = delDesc + dimUsrGrpDesc;

        String addDesc = ConstantsHelper.getAdd();
        String addOpDesc = addDesc + dimUsrGrpDesc;

        String updateDesc = ConstantsHelper.getUpdate();
        String updateOpDesc = updateDesc + dimUsrGrpDesc;

        String includeDesc = ConstantsHelper.getInclude();
        String notIncludeDesc = ConstantsHelper.getNotInclude();


        // fullurd changes and returns the same UgRoleDim it receives, so these lists hold the
        // parsed objects themselves.
        List<UgRoleDim> del = delList.stream().map(ugr -> fullurd(dimMap, usrGrpInfoMap, roleMap, ugr, delEnum, delDesc, delOpDesc, dimTypeName, includeDesc, notIncludeDesc)).collect(Collectors.toList());
        List<UgRoleDim> add = addList.stream().map(ugr -> fullurd(dimMap, usrGrpInfoMap, roleMap, ugr, addEnum, addDesc, addOpDesc, dimTypeName, includeDesc, notIncludeDesc)).collect(Collectors.toList());
        List<UgRoleDim> update = updateList.stream().map(ugr -> fullurd(dimMap, usrGrpInfoMap, roleMap, ugr, updateEnum, updateDesc, updateOpDesc, dimTypeName, includeDesc, notIncludeDesc)).collect(Collectors.toList());

        // The del list is reused as the combined list, so the rows are inserted with deletions
        // first, then additions, then updates.
        del.addAll(add);
        del.addAll(update);
        save2DB(del, fid);

    }

    /**
     * 把记录保存到数据库
     */
    private void save2DB(List<UgRoleDim> diffList, Long fid) {
        // The 21 columns and 21 placeholders must stay in the same order as the values in the
        // array built for each row below.
        StringBuilder sb = new StringBuilder();

        sb.append("insert into ").append("t_perm_log_diff_ugroledim");
        sb.append("(fid, fperm_logid, fusrgrp_id, fusrgrp_name, fusrgrp_number, frole_id, frole_number, frole_name, fdim_id, fdim_number, fdim_name, finclude_sub, finclude_sub_desc, fdimtype, fdimtypedesc, fstarttime, fendtime, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
        sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

        int size = diffList.size();
        // One generated id per row; every row of the batch shares the same creation time.
        long[] ids = ID.genLongIds(size);
        List<Object[]> paramList = new ArrayList<>(size);
        LocalDateTime curTime = LocalDateTime.now();
        Object[] obj = null;
        for (int i = 0; i < size; i++) {
            UgRoleDim one = diffList.get(i);
            // Only names, numbers and the operation text pass through nullAbleStr; include flags,
            // dimension type and times are bound exactly as they are on the row.
            String usrGrpName = StrUtil.nullAbleStr(one.getUsrGrpName());
            String usrGrpNumber = StrUtil.nullAbleStr(one.getUsrGrpNumber());
            String roleName = StrUtil.nullAbleStr(one.getRoleName());
            String roleNumber = StrUtil.nullAbleStr(one.getRoleNumber());
            String dimName = StrUtil.nullAbleStr(one.getDimName());
            String dimNumber = StrUtil.nullAbleStr(one.getDimNumber());
            String opDesc = StrUtil.nullAbleStr(one.getOpDesc());

            obj = new Object[]{
                    ids[i], fid, one.getUsrGrpId(), usrGrpName, usrGrpNumber, one.getRoleId(), roleNumber, roleName, one.getDimId(), dimNumber, dimName
                    , one.getIncludeSub(), one.getIncludeSubDesc(), one.getDimType(), one.getDimTypeDesc(), one.getStarttime(), one.getEndtime(), opDesc
                    , curTime, one.getDataChangeType().getType(), one.getDataChangeTypeDesc()
            };
            paramList.add(obj);
        }

        // Rows are written in batches of the 5000 constant through the log database route.
        SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log, true);
    }


    /**
     * Copies group, role and dimension names and numbers from the lookup maps onto the row. When a
     * lookup has no entry, those fields keep whatever the parsed row carried. It also sets the
     * include-sub text, type name, change type and operation text.
     */
    private UgRoleDim fullurd(Map<Long, Dim> dimMap, Map<Long, UsrGrpUser> usrGrpInfoMap, Map<String, Map<String, Object>> roleMap, UgRoleDim ugr, EnumsDataChangeType dataChangeType, String dataChangeTypeDesc, String opDesc
            , String dimTypeName, String includeDesc, String notIncludeDesc) {

        Long usrGrpId = ugr.getUsrGrpId();
        String roleId = ugr.getRoleId();
        Long dimId = ugr.getDimId();

        UsrGrpUser usrGrpUser = usrGrpInfoMap.get(usrGrpId);
        if (null != usrGrpUser) {
            ugr.setUsrGrpName(usrGrpUser.getUsrGrpName());
            ugr.setUsrGrpNumber(usrGrpUser.getUsrGrpNumber());
        }

        Map<String, Object> roleInfoMap = roleMap.get(roleId);
        // Role values go through String.valueOf, so a non-empty map whose fname or fnumber is null
        // stores the text "null".
        if (null != roleInfoMap && !roleInfoMap.isEmpty()) {
            ugr.setRoleName(String.valueOf(roleInfoMap.get("fname")));
            ugr.setRoleNumber(String.valueOf(roleInfoMap.get("fnumber")));
        }

        Dim dim = dimMap.get(dimId);
        if (null != dim) {
            ugr.setDimNumber(dim.getDimNumber());
            ugr.setDimName(dim.getDimName());
        }

        String includeSub = ugr.getIncludeSub();
        // A value of "1" gives the include text, any other non-empty value such as "0" gives the
        // not-include text, and null or empty gives "".
        String includeSubDesc = StringUtils.isEmpty(includeSub) ? "" : ("1".equals(includeSub) ? includeDesc : notIncludeDesc);
        ugr.setIncludeSubDesc(includeSubDesc);
        ugr.setDimTypeDesc(dimTypeName);

        ugr.setDataChangeType(dataChangeType);
        ugr.setDataChangeTypeDesc(dataChangeTypeDesc);

        ugr.setOpDesc(opDesc);

        return ugr;
    }
}
