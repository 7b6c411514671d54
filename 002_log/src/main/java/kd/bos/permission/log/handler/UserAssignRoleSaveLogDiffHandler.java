/*
 * Turns one stored, compressed permission-log diff for user-to-role assignments into detail rows
 * under the log id currLogId. saveLogDiff parses the diff into two optional sections: user-role
 * changes, handled by saveDimRoleDiff with pur2ldr, and LogDimDis changes, handled by
 * saveDimDisDiff. Both savers add the user id of every row they handle to one shared set. After
 * both have run, that set is turned into User records and saved as the influenced users. The log's
 * diff status is then set to "success", or to the exception message if any step throws.
 */
package kd.bos.permission.log.handler;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.enums.EnumsDataChangeType;
import kd.bos.permission.log.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.Dim;
import kd.bos.permission.cache.model.PermUserRole;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.log.model.LogDimDis;
import kd.bos.permission.log.model.LogDimRole;
import kd.bos.permission.log.service.GenDiffService;
import kd.bos.util.StringUtils;

/**
 * 用户关联角色保存日志差异Handler
 */
public class UserAssignRoleSaveLogDiffHandler implements PermLogDiffHandler {

    private static Log log = LogFactory.getLog(UserAssignRoleSaveLogDiffHandler.class);

    @Override
    public void genLogDiff(Long currLogId, String preLogContent, String currLogContent) {

    }

    @Override
    public void saveLogDiff(Long currLogId, String diffContent) {
        try {
            // The stored diff is compressed text; StrUtil.uncompress turns it back into the JSON
            // text parsed below.
            String uncompress = StrUtil.uncompress(diffContent); // 解压缩

            ObjectMapper mapperAll = new ObjectMapper();
            // This read is untyped, so nested sections come back as plain maps and lists. Each
            // section below becomes beans by writing it back to JSON and reading it as a typed
            // list. A missing key is read as an empty list.
            Map<String, Object> diffMap = mapperAll.readValue(uncompress,Map.class);

            // diffPURMap holds user-role rows under "del", "add" and "update"; diffDimDisMap holds
            // LogDimDis rows under "del" and "add" only.
            Map<String,Object> diffPURMap = (Map) diffMap.get("diffPURMap");
            Map<String,Object> diffDimDisMap = (Map) diffMap.get("diffDimDisMap");

            // langStr is the language passed to the role, dimension-type and user lookups.
            String langStr = (String)diffMap.get("langStr");

            // Shared by both sections: each saver adds every handled row's user id, so a user
            // touched by several rows or by both sections appears once.
            Set<Long> influenceUserIdSet = new HashSet<>(8);
            if (!CollectionUtils.isEmpty(diffPURMap)){
                ObjectMapper delMapper = new ObjectMapper();
                List<PermUserRole> del = delMapper.readValue(delMapper.writeValueAsString(diffPURMap.getOrDefault("del", Collections.emptyList())),
                        delMapper.getTypeFactory().constructParametricType(List.class, PermUserRole.class));

                ObjectMapper addMapper = new ObjectMapper();
                List<PermUserRole> add = addMapper.readValue(addMapper.writeValueAsString(diffPURMap.getOrDefault("add", Collections.emptyList())),
                        addMapper.getTypeFactory().constructParametricType(List.class, PermUserRole.class));

                ObjectMapper updateMapper = new ObjectMapper();
                List<PermUserRole> update = updateMapper.readValue(updateMapper.writeValueAsString(diffPURMap.getOrDefault("update", Collections.emptyList())),
                        updateMapper.getTypeFactory().constructParametricType(List.class, PermUserRole.class));

                // The user ids from these rows go into influenceUserIdSet here, before any lookup
                // runs.
                saveDimRoleDiff(currLogId, del, add, update, langStr, influenceUserIdSet);
            }

            if (!CollectionUtils.isEmpty(diffDimDisMap)){
                ObjectMapper delDimDisMapper = new ObjectMapper();
                List<LogDimDis> delDimDis = delDimDisMapper.readValue(delDimDisMapper.writeValueAsString(diffDimDisMap.getOrDefault("del", Collections.emptyList())),
                        delDimDisMapper.getTypeFactory().constructParametricType(List.class, LogDimDis.class));

                ObjectMapper addDimDisMapper = new ObjectMapper();
                List<LogDimDis> addDimDis = addDimDisMapper.readValue(addDimDisMapper.writeValueAsString(diffDimDisMap.getOrDefault("add", Collections.emptyList())),
                        addDimDisMapper.getTypeFactory().constructParametricType(List.class, LogDimDis.class));

                // Runs after the role section, so its user ids join the same set.
                saveDimDisDiff(currLogId, delDimDis, addDimDis, langStr, influenceUserIdSet);
            }

            // 保存影响的用户
            List<User> influenceUsers = UserHelper.getUserListBySet(influenceUserIdSet, langStr);
            // Users are resolved only after both sections have run, so the list covers ids from
            // either one.
            saveInfluenceUser(currLogId, influenceUsers);
            // 更新成功
            GenDiffService.updateHasGenDiff(currLogId,"success");

        } catch (Exception e) {
            log.error("UserAssignRoleSaveLogDiffHandler.saveLogDiff error", e);
            // Any exception from parsing, lookups or saving ends here, and the steps after it are
            // skipped. Its message is stored as the diff status in place of "success".
            GenDiffService.updateHasGenDiff(currLogId,e.getMessage());
        }
    }

    /**
     * Saves deleted and added LogDimDis rows as one batch and adds each row's user id to
     * influenceUserIdSet; it returns early when both lists are empty.
     */
    private void saveDimDisDiff(Long currLogId, List<LogDimDis> del, List<LogDimDis> add, String langStr, Set<Long> influenceUserIdSet) {
        if (CollectionUtils.isEmpty(del) && CollectionUtils.isEmpty(add)){
            return;
        }
        // del is extended in place, so the batch holds deletions first, then additions.
        del.addAll(add);
        Set<Long> influenceUserIds = del.stream().map(LogDimDis::getUserId).collect(Collectors.toSet());
        influenceUserIdSet.addAll(influenceUserIds);
        LogDimDis.save2DB(del, currLogId);
    }

    /**
     * Converts user-role changes into LogDimRole rows. It first gathers dimension ids, role ids
     * and one dimension type from all rows, then does one dimension lookup and one role lookup.
     * Each row is mapped through pur2ldr, and all rows are saved in a single batch.
     */
    private void saveDimRoleDiff(Long currLogId, List<PermUserRole> del, List<PermUserRole> add, List<PermUserRole> update, String langStr, Set<Long> influenceUserIdSet) {
        if (CollectionUtils.isEmpty(del) && CollectionUtils.isEmpty(add) && CollectionUtils.isEmpty(update)){
            return;
        }
        // dimType becomes the fdimtype of the first del row. If that is empty it comes from the
        // first add row, then from the first update row. Example: del is empty and the first add
        // row has type T, so T is used. Every row's dimension is then looked up under that one
        // type.
        String dimType = "";
        Set<Long> dimIdSet = new HashSet<>(1);
        Set<String> changedRoleIdSet = new HashSet<>(1);
        for (int i = 0; i < del.size(); i++) {
            PermUserRole pur = del.get(i);
            dimIdSet.add(pur.getForgid());
            changedRoleIdSet.add(pur.getFroleid());
            if (0 == i && StringUtils.isEmpty(dimType)){
                dimType = pur.getFdimtype();
            }
            influenceUserIdSet.add(pur.getFuserid());
        }
        for (int i = 0; i < add.size(); i++) {
            PermUserRole pur = add.get(i);
            dimIdSet.add(pur.getForgid());
            changedRoleIdSet.add(pur.getFroleid());
            if (0 == i && StringUtils.isEmpty(dimType)){
                dimType = pur.getFdimtype();
            }
            influenceUserIdSet.add(pur.getFuserid());
        }
        for (int i = 0; i < update.size(); i++) {
            PermUserRole pur = update.get(i);
            dimIdSet.add(pur.getForgid());
            changedRoleIdSet.add(pur.getFroleid());
            if (0 == i && StringUtils.isEmpty(dimType)){
                dimType = pur.getFdimtype();
            }
            influenceUserIdSet.add(pur.getFuserid());
        }
        // The dimension lookup and the type's display name are fetched once for all rows. The next
        // line needs permCtrlTypeMap to hold an entry for dimType.
        Map<Long,Dim> dimMap = IsoDimHelper.getDimMap(new LinkedList<>(dimIdSet), dimType);
        Map<String, Map<String,Object>> permCtrlTypeMap = IsoDimHelper.getPermCtrlTypeMap(langStr);
        Map<String, Object> dimTypeMap = permCtrlTypeMap.get(dimType);

        String dimTypeName = (String)dimTypeMap.get("fname");
        Map<String, Map<String,Object>> roleMap = PermRoleHelper.getRoleMap(new LinkedList<>(changedRoleIdSet), langStr);

        final EnumsDataChangeType delEnum = EnumsDataChangeType.DEL;
        final EnumsDataChangeType addEnum = EnumsDataChangeType.ADD;
        final EnumsDataChangeType updateEnum = EnumsDataChangeType.UPDATE;

        // Each operation text is the action word followed by
        // ConstantsHelper.getOrgUser(dimTypeName). It is built once and shared by every row of
        // that kind.
        String delDesc = ConstantsHelper.getDel();
        String dimTypeNameDesc = ConstantsHelper.getOrgUser(dimTypeName);
        String delOpDesc = delDesc + dimTypeNameDesc;

        String addDesc = ConstantsHelper.getAdd();
        String addOpDesc = addDesc + dimTypeNameDesc;

        String updateDesc = ConstantsHelper.getUpdate();
        String updateOpDesc = updateDesc + dimTypeNameDesc;

        String includeDesc = ConstantsHelper.getInclude();
        String notIncludeDesc = ConstantsHelper.getNotInclude();

        // Each change list maps one-to-one to LogDimRole rows. The rows differ only in the change
        // type and in the texts passed in.
        List<LogDimRole> delDimRoleList = del.stream().map(pur -> pur2ldr(dimMap, roleMap, pur, delEnum, delDesc, delOpDesc, dimTypeName, includeDesc, notIncludeDesc))
                .collect(Collectors.toList());
        List<LogDimRole> addDimRoleList = add.stream().map(pur -> pur2ldr(dimMap, roleMap, pur, addEnum, addDesc, addOpDesc, dimTypeName, includeDesc, notIncludeDesc))
                .collect(Collectors.toList());
        List<LogDimRole> updateDimRoleList = update.stream().map(pur -> pur2ldr(dimMap, roleMap, pur, updateEnum, updateDesc, updateOpDesc, dimTypeName, includeDesc, notIncludeDesc))
                .collect(Collectors.toList());

        // The saved batch is ordered deletions, additions, then updates.
        delDimRoleList.addAll(addDimRoleList);
        delDimRoleList.addAll(updateDimRoleList);

        LogDimRole.save2DB(delDimRoleList, currLogId);
    }

    /**
     * Builds one LogDimRole from a PermUserRole, copying ids, dimension type, start and end times,
     * and the change type with its texts. Role and dimension numbers and names come from the
     * prefetched maps.
     */
    private LogDimRole pur2ldr(Map<Long,Dim> dimMap, Map<String, Map<String,Object>> roleMap,
                               PermUserRole pur, EnumsDataChangeType dataChangeType, String dataChangeTypeDesc, String opDesc, String dimTypeName,
                               String includeDesc, String notIncludeDesc){
        LogDimRole ldr = new LogDimRole();

        String froleid = pur.getFroleid();
        ldr.setRoleId(froleid);
        Map<String, Object> role = roleMap.get(froleid);
        if (!CollectionUtils.isEmpty(role)){
            ldr.setRoleNumber((String)role.get("fnumber"));
            ldr.setRoleName((String)role.get("fname"));
        }
        Long dimId = pur.getForgid();
        ldr.setDimId(dimId);
        Dim dim = dimMap.get(dimId);
        if (null != dim) {
            ldr.setDimNumber(dim.getDimNumber());
            ldr.setDimName(dim.getDimName());
        }
        String fisincludesuborg = pur.getFisincludesuborg();
        ldr.setIncludesuborg(fisincludesuborg);
        // "1" gives includeDesc, any other non-empty value such as "0" gives notIncludeDesc, and
        // an empty value gives "".
        String fisincludesuborgDesc = StringUtils.isEmpty(fisincludesuborg) ? "" : ("1".equals(fisincludesuborg) ? includeDesc : notIncludeDesc);
        ldr.setIncludesuborgDesc(fisincludesuborgDesc);
        ldr.setDimType(pur.getFdimtype());
        ldr.setDimTypeDesc(dimTypeName);
        ldr.setFstarttime(pur.getFstarttime());
        ldr.setFendtime(pur.getFendtime());
        ldr.setDataChangeType(dataChangeType);
        ldr.setDataChangeTypeDesc(dataChangeTypeDesc);
        ldr.setOpDesc(opDesc);
        return ldr;
    }
}
