/*
 * Checks the archive settings form: it loads period and retain days from the setting row,
 * validates them on save, writes them back, notifies its parent and closes. open rebuilds the
 * setting row (fid 31) or leaves the table empty. It then shows the settings form from a parent
 * view so the parent's notifications can be checked. stored reads the saved pair back as
 * "period/retain".
 */
package kd.bos.permission.log.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;

/** The log settings form, opened from another view. */
class PermLogSetFormPluginTest {
    /**
     * Set again by every open call; the tests read its notifications.
     */
    FormView parent;

    /**
     * With preset false no setting row exists, and period and retain are ignored.
     */
    FormView open(Integer period, Integer retain, boolean preset) {
        DB.execute(DBRoute.log, "delete from t_bd_logsetting");
        if (preset) {
            DB.execute(DBRoute.log, "insert into t_bd_logsetting values (31, 'perm', '1', ?, ?)", period, retain);
        }
        FormShowParameter p = new FormShowParameter();
        p.setFormId("perm_log_setting");
        parent = FormView.show(p);
        p = new FormShowParameter();
        p.setFormId("perm_log_setting");
        parent.showForm(p);
        return parent.getShownForms().get(0);
    }

    static String stored() {
        // Gives null when no row with fid 31 exists.
        return DB.query(DBRoute.log, "select farchivea_period || '/' || farchivea_retaindays from t_bd_logsetting where fid = 31",
                rs -> rs.next() ? rs.getString(1) : null);
    }

    @AfterEach
    void clear() {
        DB.execute(DBRoute.log, "delete from t_bd_logsetting");
    }

    @Test
    void showsStoredValuesAndSavesThem() {
        FormView view = open(5, 20, true);
        assertEquals(5, view.getModel().getValue("archivea_period"));
        assertEquals(20, view.getModel().getValue("archivea_retaindays"));
        // Loading the stored values must not mark the model as changed.
        assertFalse(view.getModel().getDataChanged());
        view.getModel().setValue("archivea_period", 7);
        view.getModel().setValue("archivea_retaindays", 1);
        view.click("bar_setting_save");
        assertEquals("7/1", stored());
        // The success message goes to the parent view, and the settings form closes.
        assertEquals(List.of("success: 保存成功。"), parent.getNotifications());
        assertTrue(view.isClosed());
    }

    @Test
    void emptyOrOutOfRangeValuesOnlyTip() {
        // Each case holds a period, a retain value and the expected tip. Period must be 1 to 7 and
        // retain 1 to 30, and an empty value has its own message.
        Object[][] cases = {{null, 3, "归档周期不能为空"}, {0, 3, "请输入1到7的整数"}, {8, 3, "请输入1到7的整数"},
                {3, null, "归档保留时长不能为空"}, {3, 0, "请输入1到30的整数"}, {3, 31, "请输入1到30的整数"}};
        for (Object[] c : cases) {
            FormView view = open(5, 20, true);
            view.getModel().setValue("archivea_period", c[0]);
            view.getModel().setValue("archivea_retaindays", c[1]);
            view.click("bar_setting_save");
            assertEquals(List.of("tip: " + c[2]), view.getNotifications());
            // A refused save keeps the stored 5/20, leaves the form open and sends nothing to the
            // parent.
            assertEquals("5/20", stored());
            assertFalse(view.isClosed());
            assertTrue(parent.getNotifications().isEmpty());
        }
    }

    @Test
    void missingValuesShowThreeAndNoPresetRowIsNotSaved() {
        // A null period and a zero retain both display the default 3.
        FormView view = open(null, 0, true);
        assertEquals(3, view.getModel().getValue("archivea_period"));
        assertEquals(3, view.getModel().getValue("archivea_retaindays"));
        view = open(null, null, false);
        assertEquals(3, view.getModel().getValue("archivea_period"));
        assertEquals(3, view.getModel().getValue("archivea_retaindays"));
        // With no setting row, save only shows a tip and writes nothing.
        view.click("bar_setting_save");
        assertEquals(List.of("tip: 尚未预置日志设置记录"), view.getNotifications());
        assertNull(stored());
        assertFalse(view.isClosed());
    }
}
