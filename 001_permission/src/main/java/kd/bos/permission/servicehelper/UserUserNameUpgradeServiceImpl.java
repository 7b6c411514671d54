/*
 * Runs before the upgrade SQL to make usernames in t_sec_user_u unique so a unique index can be
 * added on them. It first deletes t_sec_user_u rows that have no matching t_sec_user row. Next it
 * runs two passes over bos_user that rename users whose usernames are duplicated or blank. Last,
 * it adds the unique index, but only if the duplicate query then finds nothing. New names are
 * built from full pinyin through UserUtils. The instance field exitsUsernameSet gathers every name
 * kept or assigned, so later users in either pass avoid them. Failures are logged and returned in
 * the result rather than thrown.
 */
package kd.bos.permission.servicehelper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.base.utils.user.UserUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 检查数据库中重复的用户名，并为重复的用户名添加后缀
 *
 */
public class UserUserNameUpgradeServiceImpl implements IUpgradeService {

    /**
     * Shared by all instances, and used only to record the failure in beforeExecuteSqlWithResult.
     */
    private static Log logger = LogFactory.getLog(
            UserUserNameUpgradeServiceImpl.class);
    /**
     * Returns each username held by more than one row, once per name. COUNT over the column skips
     * NULLs, so null usernames never appear here.
     */
    private static final String querySQL
            = "select fusername from t_Sec_user_u group by fusername having count(fusername)>1";
    /**
     * Selects users whose username is empty, a single space or null. These are picked up by id,
     * since the duplicate query cannot list them.
     */
    private static final String queryIDSQL
            = "select fid,fusername from t_sec_user_u where fusername = '' or fusername =' ' or fusername is null ";
    private static final String USERNAME = "username";
    /**
     * Lives for the whole run on this instance and grows across both dealUserName calls. It holds
     * the names claimed so far, so no generated name repeats one.
     */
    private Set<String> exitsUsernameSet = new HashSet<>();

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration,
            String dbKey, String sqlFileName) {
        // Success is set true up front and turned false only by the catch below.
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        result.setLog(ResManager.loadKDString(
                "开始执行人员用户名重复性检查，并对重复的用户名执行添加后缀操作。",
                "UserUserNameUpgradeService_0", "bos-mservice-permission"));
        try {
            // Orphan rows are removed first, so they are not counted by the duplicate query that
            // drives renaming and the index check.
            deleteOldData();
            // First pass: renames duplicated and blank usernames and saves them.
            dealUserName();
            // Second pass: re-runs the duplicate query against the data saved by the first,
            // renaming any duplicates still present while reusing the names already in
            // exitsUsernameSet.
            dealUserName();
            // Reached only if both passes completed without an exception.
            addUserUniqueIndex();

        } catch (Exception exception) {
            String errorInfo = ResManager.loadKDString("更新用户名重复的人员失败。",
                    "UserUserNameUpgradeService_1", "bos-mservice-permission");
            logger.error(errorInfo, exception);
            // The start message set earlier stays as the log, and the exception message becomes
            // the error info.
            result.setErrorInfo(exception.getMessage());
            result.setSuccess(false);
        }
        return result;
    }

    /**
     * Builds the set of names to rewrite from the duplicate query plus a literal single space,
     * then hands it to modifyUserName.
     */
    public void dealUserName() {
        Set<String> userNameList = getRepeatUserName();
        //空格的
        userNameList.add(" ");
        modifyUserName(userNameList);
    }

    /**
     * 查询重复的用户名称，并把重复的用户名称放到set里面
     *
     * @return
     */
    private Set<String> getRepeatUserName() {
        // The handler's own field collects the rows. A result with no duplicates gives an empty
        // set, which dealUserName still adds the space to.
        Set<String> usernameList = DB.query(DBRoute.basedata, querySQL,
                new ResultSetHandler<Set<String>>() {
                    Set<String> usernameList = new HashSet<>();

                    @Override
                    public Set<String> handle(ResultSet resultSet) throws Exception {
                        while (resultSet.next()) {
                            String value = resultSet.getString("fusername");
                            usernameList.add(value);
                        }
                        return usernameList;
                    }
                });
        return usernameList;
    }

    /**
     * 更新重复的用户名称
     */
    private void modifyUserName(Set<String> usernameList) {
        // Matches every user whose username is in the set, including the single space added by
        // dealUserName.
        QFilter usernameQFilter = new QFilter(USERNAME, "in", usernameList);
        List<Long> ids = getSpecialUser();
        // Users with empty or null names are ORed in by id. If there are none, only the username
        // filter applies.
        if (!CollectionUtils.isEmpty(ids)) {
            usernameQFilter.or(new QFilter("id", "in", ids));
        }
        QFilter[] qFilters = {usernameQFilter};
        // Loads only the fields needed to decide who keeps a name and to build a new one. All of
        // them are saved back together at the end.
        DynamicObject[] users = BusinessDataServiceHelper.load("bos_user",
                "id,username,name,fullpinyin,simplepinyin,enable", qFilters);
        HashMap<String, Integer> usernameMap=new HashMap<>();
        for (DynamicObject user : users) {
            String userNameOld = user.getString(USERNAME);
            // Disabled users and blank names are never counted, so for them the check below sees a
            // count of 0 and they fall through to renaming.
            if(user.getBoolean("enable")&&StringUtils.isNotBlank(userNameOld)){
                int count=usernameMap.getOrDefault(userNameOld,0)+1;
                usernameMap.put(userNameOld,count);
            }
            // An enabled user keeps its name when the count for that name is exactly 1 at its turn.
            // For example, enabled users u1 and u2 both named "li" give counts 1 and 2, so u1 keeps
            // "li" and u2 is renamed. A disabled user is always renamed.
            if(user.getBoolean("enable")&&usernameMap.getOrDefault(userNameOld,0)==1){
                exitsUsernameSet.add(userNameOld);
            }else{
                // Base for the new name: stored fullpinyin first, otherwise pinyin spelled from
                // the user's name, otherwise the old username itself.
                String existUsername=user.getString("fullpinyin");
                if(StringUtils.isBlank(existUsername)&&StringUtils.isNotBlank(user.getString("name"))){
                    existUsername=UserUtils.getFullSpellByName(user.getString("name"));
                }
                if(StringUtils.isBlank(existUsername)){
                    existUsername=userNameOld;
                }
                // The names UserUtils reports as taken for this base are merged both ways with
                // exitsUsernameSet, so the generator sees every name claimed so far in this run.
                Set<String> existsUserNames=UserUtils.getExistsUserNames(0L,existUsername);
                existsUserNames.addAll(exitsUsernameSet);
                exitsUsernameSet.addAll(existsUserNames);
                String userNameNew=UserUtils.getUserNameByFullPinyin(0L,existUsername,existsUserNames);
                // Recording the new name right away stops a later user in the loop, or in the
                // second pass, from being given the same one.
                exitsUsernameSet.add(userNameNew);
                user.set(USERNAME,userNameNew);
            }

        }
        // Saves every loaded user, both those that kept their name and those that were renamed.
        SaveServiceHelper.save(users);
    }


    /**
     * 获取特殊的用户列表，有些是用户名为空格的，有些用户名为null的
     *
     * @return
     */
    private ArrayList<Long> getSpecialUser() {
        // Collects the fid of each user matched by queryIDSQL. No matches give an empty list.
        ArrayList<Long> ids = DB.query(DBRoute.basedata, queryIDSQL,
                new ResultSetHandler<ArrayList<Long>>() {
                    ArrayList<Long> ids = new ArrayList<>();

                    @Override
                    public ArrayList<Long> handle(ResultSet resultSet) throws Exception {
                        while (resultSet.next()) {
                            ids.add(resultSet.getLong("fid"));
                        }
                        return ids;
                    }
                });
        return ids;
    }

    /**
     * 给用户表添加唯一索引
     */
    private void addUserUniqueIndex() {
        // Re-runs the duplicate query. Any row at all means a duplicate is left, which would make
        // the unique index fail.
        Boolean resultSetExist = DB.query(DBRoute.basedata, querySQL, (resultSet) -> {
            return resultSet.next();
        });
        if (resultSetExist) {
            // When duplicates remain, this only logs an error. No index is created and the upgrade
            // result still reports success.
            logger.error(
                    "人员表（T_SEC_USER_U）添加唯一索引失败：存在重复的编码（FUSERNAME），"
                            + "需要手工修复后才能加上唯一索引。");
        } else {
            /*
             * 先删除旧索引，再添加新的唯一索引。
             */
            String deleteOldIndexSql
                    = "EXEC p_DropIdx 'IDX_T_SEC_User_U_UserName', 'T_SEC_User_U';";
            // Drops the old username index through the p_DropIdx procedure, so the unique index
            // below replaces it.
            execute(deleteOldIndexSql);

            /*
             * 使用IF  NOT EXISTS脚本判断索引是否存在，创建新的唯一索引。
             */
            String createUniqueIndexSql
                    = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = "
                    + "'UX_T_SEC_User_U_UserName') CREATE UNIQUE INDEX "
                    + "UX_T_SEC_User_U_UserName ON T_SEC_User_U ( FUserName );";
            // The KSQL_INDEXES check makes this step skip creation when the unique index already
            // exists, so a repeated run does not fail here.
            execute(createUniqueIndexSql);
        }
    }

    /**
     * 删除遗留问题，用户自定义表的数据，没有删除干净
     */
    private void deleteOldData() {
        // Removes t_sec_user_u rows whose fid has no row in t_sec_user.
        String deleteOldSql = "delete from t_sec_user_u u where not "
                + "exists (select 1 from t_sec_user t where u.fid = t.fid );";
        execute(deleteOldSql);
    }

    /**
     * 执行SQL语句
     */
    private void execute(String sql) {
        // Every statement in this class, including the index DDL, runs on the basedata route.
        DB.execute(DBRoute.basedata, sql);
    }
}
