/*
 * Opens the permission log detail forms with custom parameters and checks what they show: list
 * rows, header fields copied from the parameters, panel visibility and filter grids built from
 * stored rules. Rows for logs 901, 902, 911, 912, 921 and 922 are seeded once, before all tests,
 * into the user table and the diff tables. Each test points a form at one log through eventId and
 * reads it back with the shared open, rows and values helpers.
 */
package kd.bos.permission.log.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.FilterGrid;
import kd.bos.list.BillList;

class PermLogDetailViewTest {

    /**
     * A filter-grid rule with one "billno equals" row. %s is filled with a digit, so the
     * assertions can tell the stored rules apart as B-1 to B-4.
     */
    static final String RULE = "{\"filterRow\":[{\"fieldName\":\"billno\",\"compareType\":\"equals\",\"value\":[\"B-%s\"]}]}";

    @BeforeAll
    static void details() {
        // Each log gets its own user row, so a form's users list can be checked for that log's
        // user alone.
        DB.execute(DBRoute.log, "INSERT INTO t_perm_log_user (fid, fperm_logid, fuser_number) VALUES (11, 901, 'a'), (12, 902, 'b'),"
                + " (13, 911, 'c'), (14, 921, 'd')");
        DB.execute(DBRoute.log, "INSERT INTO t_perm_log_diff_funcperm (fid, fperm_logid, fentity_name) VALUES (21, 901, 'E1'), (22, 902, 'E2')");
        DB.execute(DBRoute.log, "INSERT INTO t_perm_log_diff_newdr (fid, fperm_logid) VALUES (31, 901), (32, 902)");
        // Log 911 has a full before and after rule on entity test_logrule. Log 912 has no entity
        // id and only an after rule, which covers the fallback entity.
        DB.execute(DBRoute.log, "INSERT INTO t_perm_log_diff_drinfo (fid, fperm_logid, fdr_number, fdr_name, fentity_id, fentity_name,"
                + " frule, frule_after) VALUES (41, 911, 'DR1', 'Rule one', 'test_logrule', 'Test bill', ?, ?), (42, 912, '', '', NULL, '', '', ?)",
                String.format(RULE, 1), String.format(RULE, 2), String.format(RULE, 3));
        // Log 921 is an added rule, with empty before columns and filled after columns. Log 922 is
        // a changed rule with both sides filled and an empty after rule.
        DB.execute(DBRoute.log, "INSERT INTO t_perm_log_diff_oprinfo (fid, fperm_logid, fentity_name, fapp_name, fname, fname_after,"
                + " foperation, foperation_after, foperation_key, foperation_key_after, fispublic, fispublic_after, fispreset, fispreset_after,"
                + " fobjenabled, fobjenabled_after, frule_after) VALUES (51, 921, 'Bill', 'App', '', 'Opr', '', 'Save', '', 'save', '', '0', '', '1',"
                + " '', '1', ?), (52, 922, 'Bill', 'App', 'Opr', 'Opr2', 'Save', 'Save', 'save', 'save', '1', '1', '0', '0', '1', '0', '')",
                String.format(RULE, 4));
        DB.execute(DBRoute.log, "INSERT INTO t_perm_log_diff_oprdirect (fid, fperm_logid) VALUES (61, 921), (62, 922)");
    }

    static FormView open(String formId, Map<String, String> params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        // Each map entry becomes a custom parameter of the form.
        params.forEach(p::setCustomParam);
        return FormView.show(p);
    }

    static List<Object> rows(FormView view, String list) {
        // Primary keys of the list's rows, in the order the list returns them.
        return ((BillList) view.getControl(list)).getRows().stream().map(DynamicObject::getPkValue).toList();
    }

    @Test
    void userDirectViewShowsTheRowsAndHeaderOfItsLog() {
        FormView view = open("perm_log_user_direct", Map.of("eventId", "901", "number", "L901", "type", "用户授权：直接授权",
                "itemNumber", "u1", "itemName", "User one", "operTime", "2024-03-01 10:00:00"));
        // Only log 901's rows appear: funcperm 21 and newdr 31.
        assertEquals(List.of(21L), rows(view, "function"));
        assertEquals(List.of(31L), rows(view, "datarules"));
        // The header fields hold exactly the number, type, itemNumber, itemName and operTime
        // parameters.
        assertEquals(List.of("L901", "用户授权：直接授权", "u1", "User one", "2024-03-01 10:00:00"),
                List.of("eventid", "eventtype", "usernum", "username", "operationtime").stream().map(view.getModel()::getValue).toList());
    }

    @Test
    void adminAddLogHidesTheDiffPanelsAndFiltersOnlyItsUsers() {
        // With typeNum admin_add the diff panel is hidden and the function list shows both
        // funcperm rows. The users list still shows only log 902's user 12.
        FormView add = open("perm_log_admin", Map.of("eventId", "902", "typeNum", "admin_add", "itemNumber", "A1", "itemName", "G1"));
        assertFalse(add.isVisible("diff_app"));
        assertEquals(List.of(12L), rows(add, "users"));
        assertEquals(2, rows(add, "function").size());
        assertEquals("G1", add.getModel().getValue("admingroup"));
        // With a different typeNum the panel is visible and the function list is filtered to log
        // 902.
        FormView save = open("perm_log_admin", Map.of("eventId", "902", "typeNum", "admingroupperm_save"));
        assertTrue(save.isVisible("diff_app"));
        assertEquals(List.of(22L), rows(save, "function"));
    }

    @Test
    void dataRuleViewShowsTheRuleInfoAndBothRules() {
        FormView view = open("perm_log_diff_dr", Map.of("eventId", "911", "number", "L911", "type", "数据规则方案：修改"));
        assertEquals(List.of(13L), rows(view, "users"));
        // Rule number, name and entity come from log 911's drinfo row, while eventid and
        // operation_type come from the parameters.
        assertEquals(List.of("L911", "数据规则方案：修改", "DR1", "Rule one", "Test bill", "test_logrule"),
                List.of("eventid", "operation_type", "rule_num", "rule_name", "item_name", "item_number").stream()
                        .map(view.getModel()::getValue).toList());
        FilterGrid old = (FilterGrid) view.getControl("old_rule");
        assertEquals("test_logrule", old.getEntityNumber());
        // The filter columns come from the rule's filterRow, which here holds only billno.
        assertEquals(List.of("billno"), old.getFilterColumns().stream().map(c -> c.get("fieldName")).toList());
        assertEquals(List.of("B-1"), old.getValue().getFilterRow().get(0).getValue());
        assertEquals(List.of("B-2"), ((FilterGrid) view.getControl("new_rule")).getValue().getFilterRow().get(0).getValue());

        // Log 912 has no entity id. The old grid gets no entity, and the new grid falls back to
        // bos_billorgtpl with columns billno, org.number and org.name.
        FormView noEntity = open("perm_log_diff_dr", Map.of("eventId", "912"));
        assertNull(((FilterGrid) noEntity.getControl("old_rule")).getEntityNumber());
        FilterGrid after = (FilterGrid) noEntity.getControl("new_rule");
        assertEquals("bos_billorgtpl", after.getEntityNumber());
        assertEquals(Set.of("billno", "org.number", "org.name"), after.getFilterColumns().stream().map(c -> c.get("fieldName")).collect(Collectors.toSet()));
    }

    /**
     * Model values of the given fields, in argument order.
     */
    static List<Object> values(FormView view, String... fields) {
        return List.of(fields).stream().map(view.getModel()::getValue).toList();
    }

    @Test
    void operationRoleViewShowsFlagsStatesAndDescription() {
        FormView added = open("perm_log_operationrole", Map.of("eventId", "921", "number", "L921", "op_desc", "新增规则"));
        assertEquals(List.of(61L), rows(added, "supervisor"));
        assertEquals(List.of(14L), rows(added, "users"));
        // ispublic and ispreset show log 921's after flags, '0' as 否 and '1' as 是. old_enable is
        // empty because fobjenabled is empty, and the '1' after value shows as 启用. The op_desc
        // parameter fills desc.
        assertEquals(List.of("否", "是", "", "启用", "Opr", "save", "Bill", "新增规则"),
                values(added, "ispublic", "ispreset", "old_enable", "new_enable", "new_rulename", "new_operationcode", "entityname", "desc"));
        assertTrue(added.isVisible("desc"));
        FilterGrid rule = (FilterGrid) added.getControl("new_rule");
        // With no entity id the rule grid uses bos_billorgtpl and loads the after rule B-4.
        assertEquals("bos_billorgtpl", rule.getEntityNumber());
        assertEquals(List.of("B-4"), rule.getValue().getFilterRow().get(0).getValue());

        FormView changed = open("perm_log_operationrole", Map.of("eventId", "922"));
        // For log 922, after flags '1' and '0' give 是 and 否, and fobjenabled '1' → '0' gives 启用 →
        // 禁用. Without op_desc the desc field is hidden, and the empty after rule leaves new_rule
        // without an entity.
        assertEquals(List.of("是", "否", "启用", "禁用"), values(changed, "ispublic", "ispreset", "old_enable", "new_enable"));
        assertFalse(changed.isVisible("desc"));
        assertNull(((FilterGrid) changed.getControl("new_rule")).getEntityNumber());
    }
}
