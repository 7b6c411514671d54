/*
 * Edits the archive settings of the permission log type. After data binding, the stored record is
 * loaded into the period and retain-days fields, falling back to 3 when it is missing or not
 * positive, and the form is marked unchanged. The save button, registered in registerListener,
 * validates both fields and updates the stored record by its id. It then notifies the parent view
 * and closes this form.
 */
package kd.bos.permission.log.formplugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.LogSettingHelper;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;

/***
 * @desc 日志记录保存设置
 */
public class PermLogSetFormPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(PermLogSetFormPlugin.class);

    public static final String BUTTON_SETTING_SAVE = "bar_setting_save";

    public static final String ARCHIVEA_PERIOD = "archivea_period";

    public static final String ARCHIVEA_RETAINDAYS = "archivea_retaindays";

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only the save button key is acted on; it reaches this method because registerListener
        // adds its click listener.
        switch (((Control) evt.getSource()).getKey()) {
            case BUTTON_SETTING_SAVE:
                saveLogSetting();
                break;
            default:
                break;
        }
    }

    //保存日志设置记录
    private void saveLogSetting() {
        Object archivea_period = getModel().getValue(ARCHIVEA_PERIOD);
        if (null == archivea_period) {
            getView().showTipNotification(ResManager.loadKDString("归档周期不能为空", "ARCHIVEA_PERIOD_CANNOT_EMPTY", "bos-permission-log-formplugin", new Object[0]));
            return;
        }
        // The value is read through its string form, so it must be integer text.
        Long periodDay = Long.parseLong(String.valueOf(archivea_period));
        // The archive period is accepted only from 1 to 7 inclusive.
        if (periodDay < 1L || periodDay > 7L) {
            getView().showTipNotification(ResManager.loadKDString("请输入1到7的整数", "ARCHIVEA_PERIOD_NUMBER_RANGE", "bos-permission-log-formplugin", new Object[0]));
            return;
        }

        Object archivea_retaindays = getModel().getValue(ARCHIVEA_RETAINDAYS);
        if (null == archivea_retaindays) {
            getView().showTipNotification(ResManager.loadKDString("归档保留时长不能为空", "ARCHIVEA_RETAINDAYS_CANNOT_EMPTY", "bos-permission-log-formplugin", new Object[0]));
            return;
        }
        Long retaindays = Long.parseLong(String.valueOf(archivea_retaindays));
        // The retain-days value is accepted only from 1 to 30 inclusive.
        if (retaindays < 1L || retaindays > 30L) {
            getView().showTipNotification(ResManager.loadKDString("请输入1到30的整数", "ARCHIVEA_RETAINDAYS_NUMBER_RANGE", "bos-permission-log-formplugin", new Object[0]));
            return;
        }
        Long id = LogSettingHelper.getId(EnumBDLogType.PERM.getType());
        // An id of 0 means no preset PERM record exists, so nothing is saved.
        if (0 == id) {
            getView().showTipNotification(ResManager.loadKDString("尚未预置日志设置记录", "HAS_NOT_PRE_SETTING_RECORD", "bos-permission-log-formplugin", new Object[0]));
            return;
        }
        //更新指定id的日志设置记录
        LogSettingHelper.updateRetainDaysById(id, periodDay, retaindays);

        // The success message is shown on the parent because this view closes. sendFormAction
        // pushes it to the parent before close().
        IFormView parentView = this.getView().getParentView();
        parentView.showSuccessNotification(ResManager.loadKDString("保存成功。", "SAVE_OK", "bos-permission-log-formplugin", new Object[0]));
        getView().sendFormAction(parentView);
        this.getView().close();
    }

    private void getLogSetting() {
        Map<String, Object> map = LogSettingHelper.getRecord(EnumBDLogType.PERM.getType());
        // When no stored record exists, both fields default to 3; only the period field is
        // refreshed in this branch.
        if (CollectionUtils.isEmpty(map)) {
            //数据库中无预置记录
            getModel().setValue(ARCHIVEA_PERIOD, 3);
            getModel().setValue(ARCHIVEA_RETAINDAYS, 3);
            getView().updateView(ARCHIVEA_PERIOD);
        } else {
            // The cast assumes the column holds an Integer; null or non-positive values are
            // replaced by 3.
            Integer farchivea_period = (Integer) map.get("farchivea_period");
            if (farchivea_period == null || farchivea_period <= 0) {
                getModel().setValue(ARCHIVEA_PERIOD, 3);
            } else {
                getModel().setValue(ARCHIVEA_PERIOD, farchivea_period);
            }
            getView().updateView(ARCHIVEA_PERIOD);

            Integer farchivea_retaindays = (Integer) map.get("farchivea_retaindays");
            if (farchivea_retaindays == null || farchivea_retaindays <= 0) {
                getModel().setValue(ARCHIVEA_RETAINDAYS, 3);
            } else {
                getModel().setValue(ARCHIVEA_RETAINDAYS, farchivea_retaindays);
            }
            getView().updateView(ARCHIVEA_RETAINDAYS);
        }
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        getLogSetting();
        // Clearing the changed flag keeps the loaded values from counting as user edits.
        this.getView().getModel().setDataChanged(false);
    }

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // This wires the save button to click().
        addClickListeners(BUTTON_SETTING_SAVE);
    }
}
