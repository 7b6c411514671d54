/*
 * Shows one data rule change from the permission log. The users list is filtered to the log id,
 * and the header is filled from show parameters and from the matching t_perm_log_diff_drinfo row.
 * The old and new rule conditions are shown in two filter grids, typed by the entity id read from
 * that same row. Each step parses the eventId show parameter on its own and uses 0 when it is
 * absent or empty, so all of them address the same log row.
 */
package kd.bos.permission.log.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
 * 数据规则日志对比面板
 */
public class PermLogDataRulePlugin extends AbstractFormPlugin {

    private static final String USERS = "users";
    private static final String PERM_LOGID = "perm_logid";

    /**
     * Serves both as the result key for the entity id and as the column whose value fills
     * item_number.
     */
    private static final String ENTITY_ID = "fentity_id";
    private static final String BASIC_INFO = "basic_info";
    private static final String EVENT_ID = "eventid";
    private static final String OPERATION_TYPE = "operation_type";
    private static final String ITEM_NAME = "item_name";
    private static final String ITEM_NUMBER = "item_number";
    private static final String OPERATION_TIME = "operation_time";
    private static final String RULE_NUM = "rule_num";
    private static final String RULE_NAME = "rule_name";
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
        // Keys are result keys, and for the two rules they are also the keys of the filter grid
        // controls. Values are column names in the diff table.
        Map selectField = new HashMap(8);
        selectField.put(OLD_RULE, "frule");
        selectField.put(NEW_RULE, "frule_after");
        selectField.put(ENTITY_ID, "fentity_id");
        Map<String, String> results = PermLogUtil.selectSingleFromInfo(selectField, logId,"t_perm_log_diff_drinfo");
        if (results != null) {
            // remove is evaluated before the call, so the grid loop sees only old_rule and
            // new_rule, and the entity id travels as its own argument.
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
        // Selects rows whose perm_logid equals the parsed id. With no eventId this becomes
        // perm_logid = 0.
        QFilter qFilter = new QFilter(PERM_LOGID, "=", logId);
        List<BillList> billLists = new ArrayList<>(1);
        billLists.add(getControl(USERS));
        PermLogCommUtil.setFilter(billLists, qFilter);
    }

    private void fillBasicInformation() {
        String eventId = (String) this.getView().getFormShowParameter().getCustomParam("eventId");
        Long logId = 0L;
        if (StringUtils.isNotEmpty(eventId)) {
            logId = Long.valueOf(eventId);
        }
        // Header fields come straight from the show parameters number, type and operTime.
        this.getModel().setValue(EVENT_ID, this.getView().getFormShowParameter().getCustomParam("number"));
        this.getModel().setValue(OPERATION_TYPE, this.getView().getFormShowParameter().getCustomParam("type"));
        this.getModel().setValue(OPERATION_TIME, this.getView().getFormShowParameter().getCustomParam("operTime"));
        Map selectField = new HashMap(8);
        selectField.put(RULE_NUM, "fdr_number");
        selectField.put(RULE_NAME, "fdr_name");
        selectField.put(ITEM_NAME, "fentity_name");
        selectField.put(ITEM_NUMBER, ENTITY_ID);
        Map<String, String> results = PermLogUtil.selectSingleFromInfo(selectField, logId,"t_perm_log_diff_drinfo");
        // Each result key names a model field, so values are written in directly. item_number
        // receives the fentity_id column.
        if (results != null && results.size() > 0) {
            for (Map.Entry<String, String> result : results.entrySet()) {
                String key = result.getKey();
                String value = result.getValue();
                this.getModel().setValue(key, value);
            }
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
            // An empty rule leaves its grid unconfigured, but the grid is still refreshed below.
            if (StringUtils.isNotEmpty(value)) {
                FilterGrid filterGrid = (FilterGrid) getView().getControl(key);
                filterGrid.setEntityNumber(entityId);
                EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
                // The entity type and its filter columns are looked up again for each non-empty
                // rule. PermCommonUtil.removeExtraColumn trims the list before it is set on the
                // grid.
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
                List<Map<String, Object>> filterColumns = entityTypeUtil.getFilterColumns(entityType);
                PermCommonUtil.removeExtraColumn(filterColumns, entityType);
                filterGrid.setFilterColumns(filterColumns);
                // The stored rule is JSON for a FilterCondition, deserialized and shown as the
                // grid's value.
                FilterCondition filterCondition = SerializationUtils.fromJsonString(value,FilterCondition.class);
                filterGrid.SetValue(filterCondition);
            }
            this.getView().updateView(key);
        }
    }


}
