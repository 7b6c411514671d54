/*
 * Holds the string keys that the permission log form plugins share, as constants in an interface,
 * so any class that implements or refers to it can use them. They fall into three groups: fields
 * common to every log entry, keys for the grant log page, and keys for the revoke log page.
 * Interface fields are implicitly public, static and final, so the repeated modifiers change
 * nothing, and each value is a compile-time constant inlined into callers. Renaming a value here
 * therefore changes the key that every caller looks up.
 */
package kd.bos.permission.log.formplugin.constant;

/**
 *@Description 权限日志——常量相关
 **/
public interface PermLogPluginConst {


    /*
    *  ********************************************************************
    *   ***********************公共常量*************************
    *  ********************************************************************
    * */

    //  配置内功能
    public static final String FUNCTION = "function";
    // 功能字段权限
    public static final String FIELDPERM = "fieldperm";
    //数据规则
    public static final String DATARULES = "datarules";
    //数据范围关联
    public static final String DATARANGE = "datarange";

    //  ——————————————————————————————————————日志公共字段————————————————————————————————————————
    // 事件标识
    public static final String EVENT_ID = "eventid";
    // 权限日志标识
    public static final String PERM_LOGID = "perm_logid";
    // 事件类型
    public static final String EVENT_TYPE = "eventtype";
    // 操作人编号
    public static final String USER_NUM = "usernum";
    // 操作人
    public static final String USER_NAME= "username";
    // 操作时间
    public static final String OPERATION_TIME= "operationtime";
    // 参与组织
    public static final String BUSIUNIT = "busiunit";
    // 管控组织
    public static final String ADMORG = "admorg";
    // 所属应用
    public  static final String APP="app";


    /*
     *  ********************************************************************
     *   ***********************授权日志页面常量************************
     *  ********************************************************************
     * */
    // 额外授予人员
    public static final String EXTRA_USERS = "extrausers";
    // 授予
    public static final String USERS = "users";
    // 管理员
    public static final String ADMIN_GROUP = "admingroup";
    // 管理员编号
    public static final String ADMIN_NUMBER = "adminnumber";
    // 权限角色
    public static final String ROLE = "role";
    // 业务契约
    public static final String BCPERM = "bcperm";
    // 维度数据处置
    public static final String DISPERM = "disperm";
    // 维度数据范围
    public static final String DIMRANGE = "dimrange";
    // 角色ID
    public static final String ROLE_ID = "roleid";
    // 角色名称
    public static final String ROLENAME = "rolename";
    /**
     * Listed with the grant log page keys but has no comment of its own; keep the literal exactly
     * as written, because callers match it character for character.
     */
    public static final String TABAP = "tabap";

    //  授权日志页面隐藏字段：业务人员关联用户
    public static final String BIZ_USER="bizuser";
    //维度人员关联用户
    public static final String DIM_USER="dimuser";


    /*
     *  ********************************************************************
     *   ***********************回收日志页面常量************************
     *  ********************************************************************
     * */

    //用户组和组关联用户
    public static final String DIM_UG="dimug";
    //用户组与业务角色的关联表
    public static final String BUSIROLE_UG="busiroleug";
    //差异列表
    public static final String DIFF_LIST="difflist";
    //维度关联角色
    public static final String DIM_ROLE="dimrole";
    // 业务关联角色
    public static final String BIZ_ROLE="bizrole";
    //维度处置
    public static final String DIM_DIS="dimdis";
    /**
     * Belongs to the revoke log page group; its meaning is not stated here, so check the callers
     * before changing the value.
     */
    public static final String COM_ROLE="comrole";
    //  复制权限对象
    public static final String COPY_TAR="copytar";
    //来源人员
    public static final String FROM_USER="fromuser";


    //用户组用户关联表
    public static final String USRGRPUSER = "usrgrpuser";
    /**
     * Number of a user group, kept next to the user group user relation key above.
     */
    public static final String USRGRPNUMBER = "usrgrpnumber";
    /**
     * Display name that goes with the user group number.
     */
    public static final String USRGRPNAME = "usrgrpname";
    //角色
    public static final String BUSIROLENUM = "busirolenum";
    /**
     * Name that goes with the role number above.
     */
    public static final String BUSIROLENAME = "busirolename";
    //权限对象
    public static final String OPITEMNUM = "opitemnum";
    /**
     * Name of a permission object, paired with its number just above.
     */
    public static final String OPITEMNAME = "opitemname";

}
