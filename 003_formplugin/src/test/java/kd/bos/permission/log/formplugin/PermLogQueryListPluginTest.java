/*
 * Drives the permission log list through keyword search over affected users and the one-year limit
 * on operation time. It also covers hyperlink, double-click and toolbar handling that open detail
 * and setting forms. Three logs are seeded once: 801, a common-role save with user Alice; 802,
 * admin_add with user Bob; and 803, with an unknown business type and no user. ids keeps only
 * these three, so other rows in the table cannot change the assertions.
 */
package kd.bos.permission.log.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.list.ListShowParameter;
import kd.bos.list.ListView;
import kd.bos.orm.query.QFilter;

class PermLogQueryListPluginTest {

    @BeforeAll
    static void logs() {
        // Log 803's business type maps to no detail form, which the hyperlink test relies on.
        DB.execute(DBRoute.log, "INSERT INTO t_perm_log (fid, fnumber, fbusi_type, fbusi_from, fop_item_number, fop_item_name, foper_time)"
                + " VALUES (801, 'L801', 'common_role_add_save', '通用角色：新增', 'R1', 'Role one', '2024-03-01 10:00:00'),"
                + " (802, 'L802', 'admin_add', '', '', '', '2024-03-02 10:00:00'), (803, 'L803', 'no_such_type', '', '', '', '2024-02-01 10:00:00')");
        DB.execute(DBRoute.log, "INSERT INTO t_perm_log_user (fid, fperm_logid, fuser_number, fuser_name, fuser_username)"
                + " VALUES (1, 801, 'u801', 'Alice', 'alice'), (2, 802, 'u802', 'Bob', 'bobby')");
    }

    static ListView open() {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("perm_log_list");
        return (ListView) FormView.show(p);
    }

    static List<Object> ids(List<DynamicObject> rows) {
        // Keeps only the seeded ids and preserves the list's order.
        return rows.stream().map(DynamicObject::getPkValue).filter(List.of(801L, 802L, 803L)::contains).toList();
    }

    static Map<String, List<Object>> keyword(String kw) {
        // One search entry in the shape the list takes: a list of field names and a list of
        // values.
        return Map.of("FieldName", List.of("searchkw"), "Value", List.of(kw));
    }

    @Test
    void keywordSearchKeepsTheLogsOfMatchingAffectedUsers() {
        ListView list = open();
        // Default order is newest operation time first: 802 (Mar 2), then 801 (Mar 1), then 803
        // (Feb 1).
        assertEquals(List.of(802L, 801L, 803L), ids(list.getBillList().getRows()));
        // "u80" matches both user numbers; 803 has no user and drops out.
        assertEquals(List.of(802L, 801L), ids(list.search(List.of(keyword("u80")), List.of())));
        // Keywords are ORed: "ali" matches Alice and "nobody" matches no one, so only 801 remains.
        assertEquals(List.of(801L), ids(list.search(List.of(keyword("ali"), keyword("nobody")), List.of())));
        // No match gives an empty result rather than all rows; it is compared raw, not through
        // ids.
        assertEquals(List.of(), list.search(List.of(keyword("nobody")), List.of()));
        // A field other than the keyword goes through as an ordinary filter.
        assertEquals(List.of(801L), ids(list.search(List.of(Map.of("FieldName", List.of("number"), "Value", List.of("L801"))), List.of())));
        assertEquals(3, ids(list.search(List.of(), List.of())).size());
    }

    static QFilter operTime(String from, String to) {
        return new QFilter("oper_time", ">=", Timestamp.valueOf(from)).and("oper_time", "<=", Timestamp.valueOf(to));
    }

    @Test
    void operationTimeRangeOverOneYearIsRefused() {
        ListView list = open();
        // A range of exactly one year (2024-03-01 to 2025-03-01) passes without notice, while one
        // second more is refused with an error.
        assertEquals(List.of(802L, 801L), ids(list.search(List.of(), List.of(operTime("2024-03-01 00:00:00", "2025-03-01 00:00:00")))));
        assertEquals(List.of(), list.getNotifications());
        list.search(List.of(), List.of(operTime("2024-03-01 00:00:00", "2025-03-01 00:00:01")));
        assertEquals(List.of("error: 操作时间查询范围不能超过一年"), list.getNotifications());
    }

    @Test
    void hyperlinkOpensTheDetailFormOfTheLogOnce() {
        ListView list = open();
        list.clickHyperLink(801L, "number");
        assertEquals(1, list.getShownForms().size());
        FormView detail = list.getShownForms().get(0);
        // The detail page id joins the main page id, the log id and the form id with "|", so the
        // same log maps to the same page.
        String pageId = FormView.mainPage().getPageId() + "|801|perm_log_role";
        assertEquals("perm_log_role", detail.getFormShowParameter().getFormId());
        assertEquals(pageId, detail.getPageId());
        // Each header value of the log row becomes a custom parameter; op_desc is empty here.
        assertEquals(Map.of("typeNum", "common_role_add_save", "type", "通用角色：新增", "eventId", "801", "number", "L801",
                "itemNumber", "R1", "itemName", "Role one", "operTime", "2024-03-01 10:00:00", "op_desc", ""),
                detail.getFormShowParameter().getCustomParams());
        assertEquals("Role one", detail.getModel().getValue("rolename"));

        // A second click on 801 activates its existing tab instead of opening another form, and
        // 803 opens nothing, so the count stays at 1.
        list.clickHyperLink(801L, "number");
        list.clickHyperLink(803L, "number");
        assertEquals(1, list.getShownForms().size());
        assertEquals(pageId, ((Tab) FormView.mainPage().getControl("_submaintab_")).getActiveTabKey());

        // A double-click opens no form.
        list.doubleClick(802L);
        assertEquals(1, list.getShownForms().size());
        assertTrue(list.chat());
        // Row 802 offers only the influence_user operation.
        assertEquals(List.of("influence_user"), list.getOperationItems(802L));

        // The setting button opens perm_log_setting as a modal form with isOpenNewTab set to TRUE.
        list.itemClick("bar_set");
        FormShowParameter setting = list.getShownForms().get(1).getFormShowParameter();
        assertEquals("perm_log_setting", setting.getFormId());
        assertEquals(ShowType.Modal, setting.getOpenStyle().getShowType());
        assertEquals(Boolean.TRUE, setting.getCustomParam("isOpenNewTab"));
    }
}
