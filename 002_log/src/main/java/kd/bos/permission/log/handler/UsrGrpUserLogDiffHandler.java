/*
 * Turns a compressed user-group membership diff into stored detail rows. saveLogDiff decompresses
 * and parses the JSON, then looks up the users and groups it names. saveDiffDetail labels each
 * entry through fullugu, and save2DB batch-inserts the entries into t_perm_log_diff_usrgrpu. After
 * the rows are written, the resolved users are saved as the affected users and the log's diff
 * status is set to success. Any exception instead stores its message as that status.
 */
package kd.bos.permission.log.handler;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.enums.EnumsDataChangeType;
import kd.bos.permission.log.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.UserGroupHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.model.log.UsrGrpUser;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.enums.GrpUsrFromTypeEnum;
import kd.bos.permission.log.service.GenDiffService;

public class UsrGrpUserLogDiffHandler implements PermLogDiffHandler
{
	private static Log log = LogFactory.getLog(UsrGrpUserLogDiffHandler.class);
	
	@Override
	public void genLogDiff(Long fid, String preImage, String afterImage)
	{
	}

	@Override
	public void saveLogDiff(Long fid, String diffContent)
	{
		try
		{
			String uncompress = StrUtil.uncompress(diffContent);
			// The decompressed JSON must be an object with the keys langStr, del and add. langStr
			// only selects the language of the user lookup below.
			Map<String,Object> diffMap = new ObjectMapper().readValue(uncompress,Map.class);
			String langStr = (String) diffMap.get("langStr");
			
			ObjectMapper delObjMapper = new ObjectMapper();
			// The del value is written back to JSON and read again so that Jackson types its
			// elements as UsrGrpUser, not as the plain maps the first parse produced. A missing
			// key becomes the text null, which reads back as a null list, so the loop below throws
			// and the catch stores the error as the status.
			List<UsrGrpUser> delList = delObjMapper.readValue(delObjMapper.writeValueAsString(diffMap.get("del")),delObjMapper.getTypeFactory().constructParametricType(List.class, UsrGrpUser.class));
			ObjectMapper addObjMapper = new ObjectMapper();
			List<UsrGrpUser> addList = addObjMapper.readValue(addObjMapper.writeValueAsString(diffMap.get("add")),addObjMapper.getTypeFactory().constructParametricType(List.class, UsrGrpUser.class));
			
			/**
			 * 收集涉及的用户和用户组，查询其详细信息后补充到差异数据中
			 */
			Set<Long> userIdSet = new HashSet<>(8);
			// Sets drop repeats, so each id is looked up once. For example, del (u1,g1) plus add
			// (u1,g2) gives users {u1} and groups {g1,g2}.
			Set<Long> groupIdSet = new HashSet<>(8);
			for(UsrGrpUser usrGrpUser : delList) 
			{
				userIdSet.add(usrGrpUser.getUserId());
				groupIdSet.add(usrGrpUser.getUsrGrpId());
			}
			for(UsrGrpUser usrGrpUser : addList) 
			{
				userIdSet.add(usrGrpUser.getUserId());
				groupIdSet.add(usrGrpUser.getUsrGrpId());
			}
			// One batch lookup per kind instead of one per row. Ids that resolve to nothing are
			// simply absent from the returned maps.
			Map<Long,User> userInfoMap = UserHelper.getUserInfoMapByIds(userIdSet, langStr);
			Map<Long,UsrGrpUser> usrGrpInfoMap = UserGroupHelper.getUsrGrpInfoMapByIds(groupIdSet);	
			
			// Detail rows go first, then the affected users, then the status. success is written
			// only after both saves return without throwing. Only users found by the lookup count
			// as affected.
			saveDiffDetail(fid,delList,addList,userInfoMap,usrGrpInfoMap);
			
			//保存哪些用户的权限变更记录
			saveInfluenceUser(fid,userInfoMap.values().stream().collect(Collectors.toList()));
			//更新日志当前状态
			GenDiffService.updateHasGenDiff(fid, "success");
		}catch (Exception e)
		{
			// Failures in decompressing, parsing, lookup or insert all land here, so the stored
			// status becomes the error text instead of success.
			log.error("UsrGrpUserLogDiffHandler.saveLogDiff error",e);
			//更新日志当前状态
			GenDiffService.updateHasGenDiff(fid, e.getMessage());
		}
	}
	
	/**
	 * Labels deletions and additions separately and then writes them as one batch.
	 */
	private void saveDiffDetail(Long fid,List<UsrGrpUser> delList,List<UsrGrpUser> addList,Map<Long,User> userInfoMap,Map<Long,UsrGrpUser> usrGrpInfoMap) 
	{
		EnumsDataChangeType delEnum = EnumsDataChangeType.DEL;
		EnumsDataChangeType addEnum = EnumsDataChangeType.ADD;
		String userGroupUserRelate = ConstantsHelper.getUserGroupUserRelate();
		String delDesc = ConstantsHelper.getDel();
		// The operation text is the change word followed by the relation label. With the default
		// texts this gives 删除用户组用户关系 and 新增用户组用户关系.
		String delOpDesc = delDesc + userGroupUserRelate;
		String addDesc = ConstantsHelper.getAdd();
		String addOpDesc = addDesc + userGroupUserRelate;
		
		List<UsrGrpUser> del = delList.stream().map( ugu ->
		{
			return fullugu(ugu,userInfoMap,usrGrpInfoMap,delEnum,delDesc,delOpDesc);
		}).collect(Collectors.toList());
		List<UsrGrpUser> add = addList.stream().map( ugu ->
		{
			return fullugu(ugu,userInfoMap,usrGrpInfoMap,addEnum,addDesc,addOpDesc);
		}).collect(Collectors.toList());
		
		// Deletions come first and additions after them in the single insert batch.
		del.addAll(add);
		save2DB(del,fid);
	}
	
	/**
	 * Fills the passed entry in place and returns that same object. If the user or group was not
	 * found, its name, number and contact fields stay unset, and save2DB passes them through
	 * StrUtil.nullAbleStr.
	 */
	private UsrGrpUser fullugu(UsrGrpUser ugu,Map<Long,User> userInfoMap,Map<Long,UsrGrpUser> usrGrpInfoMap,EnumsDataChangeType dataChangeType,String dataChangeTypeDesc,String opDesc) 
	{
		User user = userInfoMap.get(ugu.getUserId());
		if(null != user) 
		{
			ugu.setUserNumber(user.getFnumber());
			ugu.setUserName(user.getFtruename());
			ugu.setUserUserName(user.getFusername());
			ugu.setPhone(user.getFphone());
			ugu.setEmail(user.getFemail());
		}
		UsrGrpUser usrGrpUser = usrGrpInfoMap.get(ugu.getUsrGrpId());
		if(null != usrGrpUser) 
		{
			ugu.setUsrGrpNumber(usrGrpUser.getUsrGrpNumber());
			ugu.setUsrGrpName(usrGrpUser.getUsrGrpName());
		}
		ugu.setDataChangeType(dataChangeType);
		ugu.setDataChangeTypeDesc(dataChangeTypeDesc);
		ugu.setOpDesc(opDesc);
		return ugu;
	}
	
	private void save2DB(List<UsrGrpUser> diffList,Long fid)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("insert into ").append("t_perm_log_diff_usrgrpu");
		sb.append("(fid, fperm_logid, fusrgrp_id, fusrgrp_name, fusrgrp_number, fuser_id, fuser_name, fuser_number, fuser_username, fphone, femail, ffrom_type, ffrom_type_desc, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
		sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		
		int size = diffList.size();
		// One id per row, generated in a single call; ids[i] belongs to diffList.get(i).
		long[] ids = ID.genLongIds(size);
		List<Object[]> paramList = new ArrayList<>(size);
		// Every row of this batch shares one creation timestamp.
		LocalDateTime curTime = LocalDateTime.now();
		Object[] obj = null;
		for(int i = 0; i < size; i++)
		{
			UsrGrpUser one = diffList.get(i);
			String usrGrpName = StrUtil.nullAbleStr(one.getUsrGrpName());
			String usrGrpNumber = StrUtil.nullAbleStr(one.getUsrGrpNumber());
			String userName = StrUtil.nullAbleStr(one.getUserName());
			String userNumber = StrUtil.nullAbleStr(one.getUserNumber());
			String userUserName = StrUtil.nullAbleStr(one.getUserUserName());
			String phone = StrUtil.nullAbleStr(one.getPhone());
			String email = StrUtil.nullAbleStr(one.getEmail());
			String fromType = StrUtil.nullAbleStr(one.getFromType());
			// The description is derived from the fromType code through GrpUsrFromTypeEnum rather
			// than read from the diff.
			String fromTypeDesc = StrUtil.nullAbleStr(GrpUsrFromTypeEnum.getDesc(fromType));
			String opDesc = StrUtil.nullAbleStr(one.getOpDesc());
			
			// The array order must match the 17 columns of the insert text. fullugu always sets
			// the change type, so getType() has an object to read.
			obj = new Object[]{ids[i],fid,one.getUsrGrpId(),usrGrpName,usrGrpNumber,one.getUserId(),userName,userNumber,userUserName,phone,email,fromType,fromTypeDesc,opDesc,curTime,one.getDataChangeType().getType(),one.getDataChangeTypeDesc()};
			paramList.add(obj);
		}
		// Rows are inserted in batches of up to PermHelperConst.SQL_INSERT_BATCH_NUM_5000 against
		// the log database route.
		SqlUtil.syncInsert(paramList, sb.toString(),PermHelperConst.SQL_INSERT_BATCH_NUM_5000,DBRoute.log,true);
	}
}
