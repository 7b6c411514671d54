package kd.bos.permission.example;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.HashMap;
import java.util.zip.GZIPOutputStream;

import kd.bos.bd.log.model.ExtHandleMsg;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.ListView;
import kd.bos.permission.log.service.GenDiffService;
import kd.bos.permission.log.timetask.PermLogArchiveTask;
import kd.bos.permission.servicehelper.PermAdgUpgradeServiceImpl;
import kd.bos.permission.util.SchemeUtil;
import kd.bos.permission.web.api.ClearAllPermCacheApi;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.threads.ThreadPools;
import standin.ConfigZooKeeper;
import standin.McServer;

/**
 * Plays the host once: boots the stand-in (database with every module's schema, a request
 * context for a user) and drives each kind of start that the project offers, printing what each
 * returned.
 */
public class Main {

    public static void main(String[] args) throws Exception {
        RequestContext.create(1001L, 100000L);

        // Facade: the host asks it before a list deletes two selected bills, one of an org the user
        // holds the item in and one of an org the user does not.
        DB.execute(DBRoute.permission, "insert into t_org_org(fid,fname) values(100000,'Head office'),(100001,'Branch')");
        DB.execute(DBRoute.permission, "insert into t_perm_permitem(fid,fname) values('exitem','删除')");
        DB.execute(DBRoute.permission, "insert into t_perm_role(fid,fenable) values('exdel','1')");
        DB.execute(DBRoute.permission, "insert into t_perm_rolepermitem values('exdel','','example_bill','exitem')");
        DB.execute(DBRoute.permission, "insert into t_perm_userrole(fid,fuserid,froleid,forgid) values(1,1001,'exdel',100000)");
        DB.execute(DBRoute.permission, "insert into t_example_bill(fid,fbillno,forgid) values(1,'B-1',100000),(2,'B-2',100001)");
        ListShowParameter list = new ListShowParameter();
        list.setBillFormId("example_bill");
        ListView view = (ListView) FormView.show(list);
        view.select(1L, 2L);
        System.out.println("list delete of both bills -> " + view.invokeOperation("delete", OperateOption.create()));
        view.select(1L);
        System.out.println("list delete of the head office bill -> " + view.invokeOperation("delete", OperateOption.create()));

        // Web API: clear every permission cache.
        System.out.println("web api clearAllPermCache -> " + new ClearAllPermCacheApi().doCustomService(new HashMap<>()));

        // Operation: delete a common role that nothing uses (RoleDelValidator checks it first).
        DB.execute(DBRoute.permission, "insert into t_perm_role(fid,fnumber,fenable) values(?,?,?)", "exrole", "EXROLE", "0");
        System.out.println("delete perm_role -> " + OperationServiceHelper.executeOperate("delete", "perm_role",
                new DynamicObject[]{BusinessDataServiceHelper.loadSingle("exrole", "perm_role")}, null));

        // Upgrade tool: the hook run after the SQL scripts moves old administrators into admin groups.
        System.out.println("upgrade old administrators -> "
                + new PermAdgUpgradeServiceImpl().afterExecuteSqlWithResult("1.0", "1", "sys", "upgrade.sql"));

        // Operation: save two new users (staff type, one org), as the user list's Save does.
        DB.execute(DBRoute.base, "MERGE INTO t_sec_usertype (fid, fname, fcategory) KEY (fid) VALUES (1, '员工', '1')");
        DB.execute(DBRoute.base, "MERGE INTO t_org_structure (fid, forgid) KEY (fid) VALUES (100001, 100000)");
        DynamicObject[] users = new DynamicObject[2];
        String[][] data = {{"张三", "13800000001"}, {"李四", "+86-13800000002"}};
        for (int i = 0; i < users.length; i++) {
            users[i] = BusinessDataServiceHelper.newDynamicObject("bos_user");
            users[i].set("name", data[i][0]);
            users[i].set("phone", data[i][1]);
            users[i].set("enable", true);
            users[i].getDynamicObjectCollection("usertypes").addNew().set("fbasedataid", 1L);
            users[i].getDynamicObjectCollection("entryentity").addNew().set("dpt", 100000L);
        }
        System.out.println("bos_user save -> " + OperationServiceHelper.executeOperate("save", "bos_user", users, null));
        ThreadPools.awaitTasks();
        for (DynamicObject user : users) {
            System.out.println("  " + user.getString("username") + " " + user.getString("phone"));
        }

        // Log service: a pending permission log (a user joined a user group) gets its diff rows.
        DB.execute(DBRoute.base, "insert into t_sec_user (fid, fnumber, ftruename) values (11, 'demo', 'Demo')");
        DB.execute(DBRoute.base, "insert into t_sec_usergroup (fid, fnumber, fname) values (21, 'g21', 'Demo group')");
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
            gz.write("{\"langStr\":\"zh_CN\",\"del\":[],\"add\":[{\"usrGrpId\":21,\"userId\":11}]}".getBytes(StandardCharsets.UTF_8));
        }
        DB.execute(DBRoute.log, "insert into t_perm_log (fid, fbusi_type, fdiff_content) values (31, 'usergroup_manageuser', ?)",
                Base64.getEncoder().encodeToString(zipped.toByteArray()));
        System.out.println("log genDiff2DB -> " + GenDiffService.genDiff2DB(new ExtHandleMsg("perm", 10)) + ", "
                + DB.query(DBRoute.log, "select fgendiff_result || ', ' || d.fop_desc from t_perm_log l join t_perm_log_diff_usrgrpu d"
                + " on d.fperm_logid = l.fid where l.fid = 31", rs -> rs.next() ? rs.getString(1) : null));

        // Log query list: open it and click a log's link, which opens the log's detail form in a new tab.
        DB.execute(DBRoute.log, "insert into t_perm_log (fid, fnumber, fbusi_type, fop_item_name, foper_time)"
                + " values (32, 'L32', 'userdirect_save', 'Demo', CURRENT_TIMESTAMP)");
        ListShowParameter logList = new ListShowParameter();
        logList.setFormId("perm_log_list");
        ListView logs = (ListView) FormView.show(logList);
        logs.clickHyperLink(32L, "number");
        FormView detail = logs.getShownForms().get(0);
        System.out.println("log list rows -> " + logs.getBillList().getRows().size() + ", link of L32 opens "
                + detail.getFormShowParameter().getFormId() + " for user " + detail.getModel().getValue("username"));

        // Log settings form, opened from the main page, saves a 2-day archive period; then the
        // scheduler runs the archive task, which moves a 3-day-old log to the archive.
        DB.execute(DBRoute.log, "insert into t_bd_logsetting values (1, 'perm', '1', 3, 3)");
        FormShowParameter setting = new FormShowParameter();
        setting.setFormId("perm_log_setting");
        FormView main = FormView.mainPage();
        main.showForm(setting);
        FormView settingView = main.getShownForms().get(main.getShownForms().size() - 1);
        settingView.getModel().setValue("archivea_period", 2);
        settingView.click("bar_setting_save");
        System.out.println("perm_log_setting save -> " + main.getNotifications() + ", closed " + settingView.isClosed());
        DB.execute(DBRoute.log, "insert into t_perm_log (fid, fhas_gendiff, foper_time) values (33, '1', ?)",
                new Timestamp(System.currentTimeMillis() - 3 * 86_400_000L));
        new PermLogArchiveTask().execute(RequestContext.get(), new HashMap<>());
        System.out.println("PermLogArchiveTask -> archived ids " + DB.query(DBRoute.log, "select fid from t_perm_log_archive",
                rs -> rs.next() ? rs.getLong(1) : null));

        // Encryption schemes, with the config ZooKeeper and MC stand-ins started: submit, then sign.
        ConfigZooKeeper zk = new ConfigZooKeeper(0);
        System.setProperty("configUrl", zk.url());
        McServer mc = new McServer(0);
        System.setProperty("mc.server.url", mc.url());
        RequestContext.get().setAccountId("example");
        DynamicObject scheme = SchemeUtil.getScheme(SchemeUtil.addNewScheme("example_aes", "Example AES", "AES", "256"));
        System.out.println("operation submit perm_encryptionscheme -> "
                + OperationServiceHelper.executeOperate("submit", "perm_encryptionscheme", new DynamicObject[]{scheme}, null));
        System.out.println("SchemeUtil.generateSignature -> " + SchemeUtil.generateSignature("hello", "example_aes"));
        mc.stop();
        zk.stop();
    }
}
