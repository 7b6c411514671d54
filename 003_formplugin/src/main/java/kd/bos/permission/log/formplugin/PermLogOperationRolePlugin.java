/*
 * Shows one operation role change from the permission log. The supervisor, users, excluded user,
 * user group and role lists are filtered to the log id. The header is filled from show parameters
 * and from the t_perm_log_diff_oprinfo row, with flag columns turned into localized yes/no and
 * enable/disable text. The old and new rule conditions go into two filter grids typed by the row's
 * entity id. Each step parses the eventId show parameter itself and falls back to 0, so all of
 * them address the same log row.
 */
package kd.bos.permission.log.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.log.formplugin.utils.PermLogCommUtil;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.util.StringUtils;

/**
 * 操作角色日志差异对比界面
 */
public class PermLogOperationRolePlugin extends AbstractFormPlugin {

    /**
     * Control keys of the five lists that get the perm_logid filter.
     */
    private static final String SUPERVISOR = "supervisor";
    private static final String USERS = "users";
    private static final String EXC_USER = "exc_user";
    private static final String USER_GROUP = "user_group";
    private static final String EXT_ROLE = "role";

    private static final String PERM_LOGID = "perm_logid";

    private static final String EVENT_ID = "eventid";
    private static final String EVENT_TYPE = "eventtype";
    private static final String OPERATION_TIME = "operationtime";


    private static final String ENTITY_NAME = "entityname";
    private static final String APP_NAME = "appname";
    private static final String ISPUBLIC = "ispublic";
    private static final String ISPRESET = "ispreset";

    /**
     * Result keys for the after-change flags. They are read only as a fallback and are never
     * written to the model under their own keys.
     */
    private static final String ISPUBLIC_AFTER = "ispublic_after";
    private static final String ISPRESET_AFTER = "ispreset_after";
    private static final String DESC = "desc";

    /**
     * Result keys double as model field names, so each old_ and new_ value lands in its own field.
     * The names are used as they stand.
     */
    private static final String OLD_ROLENAME = "old_rulename";
    private static final String OLD_OPERATION = "old_operation";
    private static final String OLD_OPERATIONCODE = "old_operationcode";

    private static final String OLD_ENABLE = "old_enable";

    private static final String NEW_ROLENAME = "new_rulename";
    private static final String NEW_OPERATION = "new_operation";
    private static final String NEW_OPERATIONCODE = "new_operationcode";
    private static final String NEW_ENABLE = "new_enable";


    /**
     * Used only as a result key. It is removed before the grids are filled and never written to
     * the model.
     */
    private static final String ENTITY_ID = "entityId";

    /**
     * Both rule keys are result keys and also the keys of the two filter grid controls.
     */
    private static final String OLD_RULE = "old_rule";

    private static final String NEW_RULE = "new_rule";

    @Override
    public void initialize() {
        super.initialize();
        addSetFilterListeners();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String eventId = (String) this.getView().getFormShowParameter().getCustomParam("eventId");
        // An empty or missing eventId leaves 0, and a non-numeric one makes Long.valueOf throw
        // NumberFormatException.
        Long logId = 0L;
        if (StringUtils.isNotEmpty(eventId)) {
            logId = Long.valueOf(eventId);
        }
        Map selectField = new HashMap(8);
        selectField.put(OLD_RULE, "frule");
        selectField.put(NEW_RULE, "frule_after");
        selectField.put(ENTITY_ID, "fentity_id");
        Map<String, String> results = PermLogUtil.selectSingleFromInfo(selectField, logId,"t_perm_log_diff_oprinfo");
        if (results != null) {
            // remove runs before the call, so the grid loop covers only old_rule and new_rule.
            fillFilterGrid(results, results.remove(ENTITY_ID));
        }

    }
    @Override
    public void afterCreateNewData(EventObject e) {
        fillBasicInformation();

    }

    private void addSetFilterListeners() {
        String eventId = (String) this.getView().getFormShowParameter().getCustomParam("eventId");
        Long logId = 0L;
        if (StringUtils.isNotEmpty(eventId)) {
            logId = Long.valueOf(eventId);
        }
        // With no eventId the lists show rows with perm_logid = 0.
        QFilter qFilter = new QFilter(PERM_LOGID, "=", logId);
        List<BillList> billLists = new ArrayList<>(8);
        billLists.add(getControl(SUPERVISOR));
        billLists.add(getControl(USERS));
        billLists.add(getControl(EXC_USER));
        billLists.add(getControl(USER_GROUP));
        billLists.add(getControl(EXT_ROLE));
        PermLogCommUtil.setFilter(billLists, qFilter);
    }
    private void fillBasicInformation() {
        // Header fields come straight from the show parameters number, type and operTime.
        this.getModel().setValue(EVENT_ID, this.getView().getFormShowParameter().getCustomParam("number"));
        this.getModel().setValue(EVENT_TYPE, this.getView().getFormShowParameter().getCustomParam("type"));
        this.getModel().setValue(OPERATION_TIME, this.getView().getFormShowParameter().getCustomParam("operTime"));
        String eventId = (String) this.getView().getFormShowParameter().getCustomParam("eventId");
        Long logId = 0L;
        if (StringUtils.isNotEmpty(eventId)) {
            logId = Long.valueOf(eventId);
        }
        // Keys are result keys and model field names; values are columns of
        // t_perm_log_diff_oprinfo.
        Map selectField = new HashMap(8);
        selectField.put(ENTITY_NAME, "fentity_name");
        selectField.put(APP_NAME, "fapp_name");
        selectField.put(ISPUBLIC, "fispublic");
        selectField.put(ISPRESET, "fispreset");

        selectField.put(ISPUBLIC_AFTER, "fispublic_after");
        selectField.put(ISPRESET_AFTER, "fispreset_after");

        selectField.put(OLD_ENABLE, "fobjenabled");
        selectField.put(OLD_OPERATION, "foperation");
        selectField.put(OLD_OPERATIONCODE, "foperation_key");
        selectField.put(OLD_ROLENAME, "fname");


        selectField.put(NEW_ENABLE, "fobjenabled_after");
        selectField.put(NEW_OPERATION, "foperation_after");
        selectField.put(NEW_OPERATIONCODE, "foperation_key_after");
        selectField.put(NEW_ROLENAME, "fname_after");

        Map<String, String> results = PermLogUtil.selectSingleFromInfo(selectField, logId, "t_perm_log_diff_oprinfo");
        if (results != null && results.size() > 0) {
            String isPublic = results.get(ISPUBLIC);
            // When the before flag is empty, the after flags fill the same two fields. For
            // example, fispublic empty and fispublic_after "0" puts the NO text in ispublic.
            if(StringUtils.isEmpty(isPublic)){
                // Only the exact string "0" maps to the NO text. Any other value, such as "1",
                // maps to YES.
                String isPublicField = results.get(ISPUBLIC_AFTER).equals("0") ? ResManager.loadKDString("否", "NO", "bos-permission-log-formplugin") : ResManager.loadKDString("是", "YES", "bos-permission-log-formplugin");
                String isPresetField = results.get(ISPRESET_AFTER).equals("0") ? ResManager.loadKDString("否", "NO", "bos-permission-log-formplugin") : ResManager.loadKDString("是", "YES", "bos-permission-log-formplugin");
                this.getModel().setValue(ISPUBLIC, isPublicField);
                this.getModel().setValue(ISPRESET, isPresetField);
            }
            else{
                String isPublicField = results.get(ISPUBLIC).equals("0") ? ResManager.loadKDString("否", "NO", "bos-permission-log-formplugin") : ResManager.loadKDString("是", "YES", "bos-permission-log-formplugin");
                String isPresetField = results.get(ISPRESET).equals("0") ? ResManager.loadKDString("否", "NO", "bos-permission-log-formplugin") : ResManager.loadKDString("是", "YES", "bos-permission-log-formplugin");
                this.getModel().setValue(ISPUBLIC, isPublicField);
                this.getModel().setValue(ISPRESET, isPresetField);
            }

            // Writes each remaining result into the model field of the same key.
            for (Map.Entry<String, String> result : results.entrySet()) {
                String key = result.getKey();
                // The four flag keys are skipped because the two shown flag fields were already
                // set above.
                if(key.equals(ISPUBLIC)||key.equals(ISPRESET)||key.equals(ISPUBLIC_AFTER)||key.equals(ISPRESET_AFTER)){
                    continue;
                }
                String value = result.getValue();
                // Enable flags become text: "1" gives ENABLE, any other non-empty value gives
                // DISENABLE, and an empty value is written unchanged.
                if ((key.equals(OLD_ENABLE)||key.equals(NEW_ENABLE))&& StringUtils.isNotEmpty(value)) {
                    value = (value.equals("1") ? ResManager.loadKDString("启用", "ENABLE", "bos-permission-log-formplugin") : ResManager.loadKDString("禁用", "DISENABLE", "bos-permission-log-formplugin"));
                }
                this.getModel().setValue(key, value);
            }
        }
        // op_desc is optional. When it is empty, the desc field is hidden and the whole view
        // refreshed; otherwise the text is shown in desc.
        String desc = (String) this.getView().getFormShowParameter().getCustomParam("op_desc");
        if (StringUtils.isEmpty(desc)) {
            this.getView().setVisible(Boolean.FALSE, DESC);
            this.getView().updateView();
        } else {
            this.getModel().setValue(DESC, desc);
        }
    }

    private void fillFilterGrid(Map<String, String> jsonMap, String entityId) {
        if(jsonMap ==null){
            return;
        }
        // A missing entity id falls back to bos_billorgtpl, so the grids still get a column set.
        if(StringUtils.isEmpty(entityId)){
            entityId = "bos_billorgtpl";
        }
        for (Map.Entry<String, String> map : jsonMap.entrySet()) {
            String value = map.getValue();
            String key = map.getKey();
            // An empty rule leaves its grid untouched, but the grid is still refreshed below.
            if (StringUtils.isNotEmpty(value)) {
                FilterGrid filterGrid = (FilterGrid) getView().getControl(key);
                filterGrid.setEntityNumber(entityId);
                EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
                // The filter columns are rebuilt for each non-empty rule, and
                // PermCommonUtil.removeExtraColumn trims them before they are set on the grid.
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
                List<Map<String, Object>> filterColumns = entityTypeUtil.getFilterColumns(entityType);
                PermCommonUtil.removeExtraColumn(filterColumns, entityType);
                filterGrid.setFilterColumns(filterColumns);
                // The stored rule is JSON for a FilterCondition, deserialized into the grid's
                // value.
                FilterCondition filterCondition = SerializationUtils.fromJsonString(value,FilterCondition.class);
                filterGrid.SetValue(filterCondition);
            }
            this.getView().updateView(key);
        }
    }




}
