/*
 * Records a batch permission assignment for a role as function-permission log rows plus the users
 * affected. saveLogDiff decompresses and parses the diff into del and add PermItem lists. It reads
 * the operation item id stored on the perm log row fid and looks up the users tied to that item.
 * saveDiffDetail maps each item through permItem2LogFuncPerm and saves the rows under fid. Success
 * or the exception message is written back with GenDiffService.updateHasGenDiff.
 */
package kd.bos.permission.log.handler;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.enums.EnumsDataChangeType;
import kd.bos.permission.log.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.model.permbase.PermItem;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.log.model.LogFuncPerm;
import kd.bos.permission.log.service.GenDiffService;
import kd.bos.permission.log.service.PermLogService;

public class CommonRoleBatchAssignPermLogDiffHandler implements PermLogDiffHandler {

	private static Log log = LogFactory.getLog(CommonRoleBatchAssignPermLogDiffHandler.class);

	@Override
	public void genLogDiff(Long fid, String beforeImage, String afterImage) {
	}

	@Override
	public void saveLogDiff(Long fid, String diffContent) {
        try {
            String uncompress = StrUtil.uncompress(diffContent);
            Map<String, Object> diffMap = new ObjectMapper().readValue(uncompress, Map.class);
            String langStr = (String) diffMap.get("langStr");

            ObjectMapper delObjMapper = new ObjectMapper();
            // The list is serialized again and read as List<PermItem> because the first parse
            // leaves elements as maps. A missing key yields null, and the failure then surfaces in
            // the catch block.
            List<PermItem> delList = delObjMapper.readValue(delObjMapper.writeValueAsString(diffMap.get("del")),
                    delObjMapper.getTypeFactory().constructParametricType(List.class, PermItem.class));

            ObjectMapper addObjMapper = new ObjectMapper();
            List<PermItem> addList = addObjMapper.readValue(addObjMapper.writeValueAsString(diffMap.get("add")),
                    addObjMapper.getTypeFactory().constructParametricType(List.class, PermItem.class));

            // Only the fop_item_id column of the log row for fid is read, returned under the key
            // itemId.
            Map<String, String> selectField = new HashMap<>(8);
            selectField.put("itemId", "fop_item_id");
            Map<String, String> results = PermLogService.selectSingleFromPermLog(selectField, fid);
            // With no log row found, the method returns before saving any detail and without
            // updating the generation status, unlike the exception path.
            if (null == results || results.isEmpty()) {
                return;
            }
            String opItemId = results.get("itemId");
            // Affected users are those PermRoleHelper returns for the operation item id, not ids
            // taken from the diff lists. langStr is used only to load those users.
            Set<Long> userIds = PermRoleHelper.getUserIds(Collections.singleton(opItemId));
            saveDiffDetail(fid, delList, addList);

            List<User> userList = UserHelper.getUserListBySet(userIds, langStr);
            saveInfluenceUser(fid, userList);
            GenDiffService.updateHasGenDiff(fid, "success");
        } catch (Exception e) {
            // Any exception is logged, and its message replaces "success" as the stored generation
            // status.
            log.error("CommonRoleBatchAssignPermLogDiffHandler.saveLogDiff error", e);
            GenDiffService.updateHasGenDiff(fid, e.getMessage());
        }
	}

	private void saveDiffDetail(Long fid, List<PermItem> delList, List<PermItem> addList) {
		EnumsDataChangeType delEnum = EnumsDataChangeType.DEL;
		EnumsDataChangeType addEnum = EnumsDataChangeType.ADD;

        String funcPermDesc = ConstantsHelper.getFuncPerm();

        String delDesc = ConstantsHelper.getDel();
        String delOpDesc = delDesc + funcPermDesc;

        String addDesc = ConstantsHelper.getAdd();
        String addOpDesc = addDesc + funcPermDesc;

        List<LogFuncPerm> del = delList.stream().map(permItem -> permItem2LogFuncPerm(permItem, delEnum, delDesc, delOpDesc)).collect(Collectors.toList());
        List<LogFuncPerm> add = addList.stream().map(permItem -> permItem2LogFuncPerm(permItem, addEnum, addDesc, addOpDesc)).collect(Collectors.toList());

        // Deleted rows come first, then added ones, and all are saved under fid in one call.
        del.addAll(add);
        LogFuncPerm.save2DB(del, fid);
	}

	/**
	 * Copies the item's permission, entity, cloud and app ids and names. It then stamps the row
	 * with the change type, its description and the operation text built in saveDiffDetail.
	 */
	private LogFuncPerm permItem2LogFuncPerm(PermItem permItem, EnumsDataChangeType dataChangeType,
			String dataChangeTypeDesc, String opDesc) {
        LogFuncPerm logFuncPerm = new LogFuncPerm();
        logFuncPerm.setPermItemId(permItem.getPermItemId());
        logFuncPerm.setPermItemName(permItem.getPermItemName());
        logFuncPerm.setEntityId(permItem.getEntityId());
        logFuncPerm.setEntityName(permItem.getEntityName());
        logFuncPerm.setCloudId(permItem.getCloudId());
        logFuncPerm.setCloudName(permItem.getCloudName());
        logFuncPerm.setAppId(permItem.getAppId());
        logFuncPerm.setAppName(permItem.getAppName());
        logFuncPerm.setDataChangeType(dataChangeType);
        logFuncPerm.setDataChangeTypeDesc(dataChangeTypeDesc);
        logFuncPerm.setOpDesc(opDesc);
        return logFuncPerm;
	}
}
