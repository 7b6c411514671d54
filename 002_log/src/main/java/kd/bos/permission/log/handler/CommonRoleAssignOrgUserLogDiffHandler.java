/*
 * Turns a compressed diff of role-to-organization user assignments into stored log detail rows and
 * a list of affected users. saveLogDiff decompresses and parses the diff, rebuilds its del, add
 * and update lists as PermUserRole objects, and gathers every user id they mention. saveDiffDetail
 * then resolves dimension and user details and maps each entry through pur2ldu into a LogDimUser
 * row saved under fid. The result is recorded with GenDiffService.updateHasGenDiff: "success" when
 * every step finishes, otherwise the exception message.
 */
package kd.bos.permission.log.handler;

import com.fasterxml.jackson.databind.ObjectMapper;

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
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.Dim;
import kd.bos.permission.cache.model.PermUserRole;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.log.model.LogDimUser;
import kd.bos.permission.log.service.GenDiffService;
import kd.bos.util.StringUtils;

public class CommonRoleAssignOrgUserLogDiffHandler implements PermLogDiffHandler {

	private static Log log = LogFactory.getLog(CommonRoleAssignOrgUserLogDiffHandler.class);

	@Override
	public void genLogDiff(Long fid, String beforeImage, String afterImage) {
	}

	@Override
	public void saveLogDiff(Long fid, String diffContent) {
        try {
            String uncompress = StrUtil.uncompress(diffContent);
            // The decompressed text is a JSON object: langStr picks the language for looked-up
            // names, and del, add and update hold the changed assignments.
            Map<String, Object> diffMap = new ObjectMapper().readValue(uncompress, Map.class);
            String langStr = (String) diffMap.get("langStr");

            ObjectMapper delObjMapper = new ObjectMapper();
            // Each list is written back to JSON and read again as List<PermUserRole>, because the
            // first parse leaves its elements as plain maps. A missing key reads back as null, so
            // the stream call below throws and the catch block records the failure.
            List<PermUserRole> del = delObjMapper.readValue(delObjMapper.writeValueAsString(diffMap.get("del")),
                    delObjMapper.getTypeFactory().constructParametricType(List.class, PermUserRole.class));

            ObjectMapper addObjMapper = new ObjectMapper();
            List<PermUserRole> add = addObjMapper.readValue(addObjMapper.writeValueAsString(diffMap.get("add")),
                    addObjMapper.getTypeFactory().constructParametricType(List.class, PermUserRole.class));

            ObjectMapper updateObjMapper = new ObjectMapper();
            List<PermUserRole> update = updateObjMapper.readValue(updateObjMapper.writeValueAsString(diffMap.get("update")),
                    updateObjMapper.getTypeFactory().constructParametricType(List.class, PermUserRole.class));

            Set<Long> delUserIdSet = del.stream().map(PermUserRole::getFuserid).collect(Collectors.toSet());
            Set<Long> addUserIdSet = add.stream().map(PermUserRole::getFuserid).collect(Collectors.toSet());
            Set<Long> updateUserIdSet = update.stream().map(PermUserRole::getFuserid).collect(Collectors.toSet());
            // delUserIdSet is mutated into the union of users from all three lists, so a user
            // appearing in several lists is counted once. The same set feeds both the name lookup
            // in saveDiffDetail and the influenced-user list.
            delUserIdSet.addAll(addUserIdSet);
            delUserIdSet.addAll(updateUserIdSet);

            saveDiffDetail(fid, del, add, update, delUserIdSet, langStr);

            List<User> userList = UserHelper.getUserListBySet(delUserIdSet, langStr);
            saveInfluenceUser(fid, userList);
            GenDiffService.updateHasGenDiff(fid, "success");
        } catch (Exception e) {
            // Any failure, from decompression through the user lookup, is logged and its message
            // stored as the generation status in place of success.
            log.error("CommonRoleAssignOrgUserLogDiffHandler.saveLogDiff error", e);
            GenDiffService.updateHasGenDiff(fid, e.getMessage());
        }
	}

	private void saveDiffDetail(Long fid, List<PermUserRole> delList, List<PermUserRole> addList, List<PermUserRole> updateList, Set<Long> changedUserIdSet,
								String langStr) {
        Set<Long> delDimIdSet = delList.stream().map(PermUserRole::getForgid).collect(Collectors.toSet());
        Set<Long> addDimIdSet = addList.stream().map(PermUserRole::getForgid).collect(Collectors.toSet());
        Set<Long> updateDimIdSet = updateList.stream().map(PermUserRole::getForgid).collect(Collectors.toSet());
        // Org ids from all three lists are merged so dimension details are fetched in a single
        // call.
        delDimIdSet.addAll(addDimIdSet);
        delDimIdSet.addAll(updateDimIdSet);

        // The dimension type comes from the first entry of the first non-empty list, checked in
        // del, add, update order, and is applied to every row. With all three lists empty it stays
        // the empty string.
        String dimType = "";
        if (!CollectionUtils.isEmpty(delList)) {
            dimType = delList.get(0).getFdimtype();
        } else if (!CollectionUtils.isEmpty(addList)) {
            dimType = addList.get(0).getFdimtype();
        } else if (!CollectionUtils.isEmpty(updateList)) {
            dimType = updateList.get(0).getFdimtype();
        }

        Map<Long, Dim> dimMap = IsoDimHelper.getDimMap(new LinkedList<>(delDimIdSet), dimType);
        Map<String, Map<String, Object>> permCtrlTypeMap = IsoDimHelper.getPermCtrlTypeMap(langStr);
        Map<String, Object> dimTypeMap = permCtrlTypeMap.get(dimType);
        // A dim type missing from the control-type map gives an empty display name rather than an
        // error.
        String dimTypeName = dimTypeMap == null ? "" : (String) dimTypeMap.get("fname");
        Map<Long, User> userInfoMap = UserHelper.getUserInfoMapByIds(changedUserIdSet, langStr);

		EnumsDataChangeType delEnum = EnumsDataChangeType.DEL;
		EnumsDataChangeType addEnum = EnumsDataChangeType.ADD;
        EnumsDataChangeType updateEnum = EnumsDataChangeType.UPDATE;

        String orgUserDesc = ConstantsHelper.getOrgUser(dimTypeName);

        String delDesc = ConstantsHelper.getDel();
        // Operation text is the change word followed by the org-user label built from dimTypeName;
        // add and update follow the same pattern.
        String delOpDesc = delDesc + orgUserDesc;

        String addDesc = ConstantsHelper.getAdd();
        String addOpDesc = addDesc + orgUserDesc;

        String updateDesc = ConstantsHelper.getUpdate();
        String updateOpDesc = updateDesc + orgUserDesc;

		String includeDesc = ConstantsHelper.getInclude();
		String notIncludeDesc = ConstantsHelper.getNotInclude();

        List<LogDimUser> del = delList.stream().map(pur -> pur2ldu(dimMap, userInfoMap, pur, delEnum, delDesc, delOpDesc, dimTypeName, includeDesc, notIncludeDesc)).collect(Collectors.toList());
        List<LogDimUser> add = addList.stream().map(pur -> pur2ldu(dimMap, userInfoMap, pur, addEnum, addDesc, addOpDesc, dimTypeName, includeDesc, notIncludeDesc)).collect(Collectors.toList());
		List<LogDimUser> update = updateList.stream().map(pur -> pur2ldu(dimMap, userInfoMap, pur, updateEnum, updateDesc, updateOpDesc, dimTypeName, includeDesc, notIncludeDesc)).collect(Collectors.toList());

        // The del list is reused as the combined list, so rows are saved in the order deletions,
        // additions, updates in one call.
        del.addAll(add);
        del.addAll(update);
        LogDimUser.save2DB(del, fid);
	}

	/**
	 * Copies one assignment into a log row. User and dimension fields are filled only when the id
	 * is found in the lookup maps; otherwise the row still carries the bare user and org ids.
	 */
	private LogDimUser pur2ldu(Map<Long, Dim> dimMap, Map<Long, User> userInfoMap, PermUserRole pur, EnumsDataChangeType dataChangeType,
			String dataChangeTypeDesc, String opDesc, String dimTypeName, String includeDesc, String notIncludeDesc) {
		LogDimUser ldu = new LogDimUser();
		Long fuserid = pur.getFuserid();
		ldu.setUserId(fuserid);
		User user = userInfoMap.get(fuserid);
		if (null != user) {
			ldu.setTrueName(user.getFtruename());
			ldu.setUserNumber(user.getFnumber());
			ldu.setUserName(user.getFusername());
			ldu.setPhone(user.getFphone());
			ldu.setEmail(user.getFemail());
		}
		Long dimId = pur.getForgid();
		ldu.setDimId(dimId);
		Dim dim = dimMap.get(dimId);
		if (null != dim) {
			ldu.setDimNumber(dim.getDimNumber());
			ldu.setDimName(dim.getDimName());
		}

		String fisincludesuborg = pur.getFisincludesuborg();
		ldu.setIncludesuborg(fisincludesuborg);
		// A flag of "1" maps to includeDesc, any other non-empty value to notIncludeDesc, and null
		// or empty to an empty description.
		String fisincludesuborgDesc = StringUtils.isEmpty(fisincludesuborg) ? "" : ("1".equals(fisincludesuborg) ? includeDesc : notIncludeDesc);
		ldu.setIncludesuborgDesc(fisincludesuborgDesc);
		ldu.setDimType(pur.getFdimtype());
		ldu.setDimTypeDesc(dimTypeName);
		ldu.setStarTime(pur.getFstarttime());
        ldu.setEndTime(pur.getFendtime());
		ldu.setDataChangeType(dataChangeType);
		ldu.setDataChangeTypeDesc(dataChangeTypeDesc);
		ldu.setOpDesc(opDesc);
		return ldu;
	}
}
