/*
 * Backs the permission log list: rows are sorted newest first, chat and double-click are blocked,
 * the perm_diff operation item is hidden, and a hyperlink click opens the event's detail form in a
 * new main tab. A search listener on the filter container saves the searchkw fast-filter values to
 * the page cache as JSON. setFilter later reads them, turns them into an id filter through
 * LogQueryHelper, and adds it to the query. Before that, check drops the raw searchkw filters and
 * rejects operation-time ranges longer than one year. The bar_set toolbar item opens the settings
 * form as a modal.
 */
package kd.bos.permission.log.formplugin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.events.ChatEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.log.enums.EnumPermBusiType;
import kd.bos.permission.log.helper.LogQueryHelper;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.util.StringUtils;

/**
 * 权限日志查询列表插件
 *
 */
public class PermLogQueryListPlugin extends AbstractListPlugin implements PagerClickListener{
    /**
     * Only the date-parse failure in check writes to this logger.
     */
    private static Log logger = LogFactory.getLog(PermLogQueryListPlugin.class);
    public static final String BUTTON_OPERSET = "bar_set";
    /**
     * Serves as the page-cache key for the stored keywords and as the fast-filter field name
     * looked for in FieldName; check also removes filters whose value text contains it.
     */
    private static final String SEARCHKW = "searchkw";

    @Override
    public void addClickListeners(String... fieldKeys) {
        super.addClickListeners(fieldKeys);
    }

    @Override
    public void chat(ChatEvent evt) {
        // Cancelling suppresses the list's chat action on every row.
        evt.setCancel(true);
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default hyperlink handling is cancelled because the detail form is opened below
        // instead.
        args.setCancel(true);
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        // The cast assumes the list's primary key is a Long.
        Long focusRowPkId = (Long) billList.getFocusRowPkId();

        // Each key becomes a custom parameter name of the detail form, and each value is the
        // log-table column read for the focused row.
        Map<String, String> selectField = new HashMap<>(8);
        selectField.put("typeNum", "fbusi_type");
        selectField.put("type", "fbusi_from");
        selectField.put("eventId", "fid");
        selectField.put("number", "fnumber");
        selectField.put("itemNumber", "fop_item_number");
        selectField.put("itemName", "fop_item_name");
        selectField.put("operTime", "foper_time");
        selectField.put("op_desc", "fop_desc");
        Map<String, String> results = PermLogService.selectSingleFromPermLog(selectField, focusRowPkId);

        // If no row comes back, nothing is opened.
        if (results == null) {
            return;
        }
        // The business type number picks the enum. An unknown type leaves formId empty, so the
        // check below opens nothing.
        EnumPermBusiType anEnum = EnumPermBusiType.getEnum(results.get("typeNum"));
        String formId = "";
        if (anEnum != null) {
            formId = anEnum.getDetailForm();
        }
        // The page id is built from the parent page id, the event id and the form id, so the same
        // event maps to the same tab. For example, parent "p1", event "42" and form "f" give
        // "p1|42|f".
        String newPageId = getView().getParentView().getPageId() + "|" + results.get("eventId") + "|" + formId;
        IFormView view = this.getView().getView(newPageId);

        if (StringUtils.isNotEmpty(formId)) {
            if (view != null) {
                // When the tab is already open, it is activated in the parent's _submaintab_
                // container, and the action is sent to the parent view so the switch takes effect
                // there.
                Tab tab = (Tab) this.getView().getParentView().getControl("_submaintab_");
                if (tab != null) {
                    tab.activeTab(newPageId);
                    this.getView().sendFormAction(this.getView().getParentView());
                }
            } else {
                FormShowParameter lsp = new FormShowParameter();

                lsp.setFormId(formId);
                lsp.setPageId(newPageId);
                lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);

                // Every selected column value is handed to the detail form under its selectField
                // key.
                for (Map.Entry<String, String> result : results.entrySet()) {
                    lsp.setCustomParam(result.getKey(), result.getValue());
                }

                this.getView().showForm(lsp);
            }
        }
    }

    @Override
    public void packageData(PackageDataEvent evt) {
        // Only the operation column is changed: perm_diff is hidden with a case-insensitive match,
        // and the influence_user branch changes nothing.
        if (evt.getSource() instanceof ListOperationColumnDesc) {
            List<OperationColItem> operationColItems = (List<OperationColItem>) evt.getFormatValue();
            for (OperationColItem operationColItem : operationColItems) {
                String operationKey = operationColItem.getOperationKey();
                if ("perm_diff".equalsIgnoreCase(operationKey)) {
                    operationColItem.setVisible(false);
                } else if ("influence_user".equals(operationKey)) {
                }
            }
        }
        super.packageData(evt);
    }

    @Override
    public void initialize() {
        BillList billList = this.getControl("billlistap");
        // The order is set before super.initialize(); it makes the newest operation time come
        // first.
        billList.setOrderBy("oper_time desc");
        super.initialize();
        addListener();
    }

    //增加自定义的过滤框查找回调方法
    private void addListener() {
        FilterContainer fc = this.getControl("filtercontainerap");
        // The keyword saved by this callback is read back in setFilter when the query filters are
        // built.
        fc.addSearchClickListener(new SearchClickListener() {

            @Override
            public void click(SearchClickEvent searchClickEvent) {
                // Only the searchkw value of each fast filter group is kept, taken at the same
                // position in Value as searchkw has in FieldName. A group without searchkw adds none.
                List<Map<String, List<Object>>> fastFilterValues = searchClickEvent.getFastFilterValues();
                if (CollectionUtils.isEmpty(fastFilterValues)) {
                    // Writing an empty string clears any earlier keyword, so setFilter adds no id
                    // filter.
                    getPageCache().put(SEARCHKW, "");
                    return;
                }
                List<String> searchkwList = new ArrayList<>(8);
                for (Map<String, List<Object>> fastFilterValue : fastFilterValues) {
                    List<Object> fieldNameList = fastFilterValue.get("FieldName");
                    List<Object> valueList = fastFilterValue.get("Value");
                    if (!CollectionUtils.isEmpty(fieldNameList) && !CollectionUtils.isEmpty(valueList)) {
                        int index = 0;
                        for (Object o : fieldNameList) {
                            if (SEARCHKW.equals(o)) {
                                break;
                            } else {
                                index++;
                            }
                        }
                        // The index equals the list size when searchkw is absent. For example,
                        // FieldName [a, searchkw] with Value [x, y] gives index 1 and keeps "y".
                        if (index < fieldNameList.size()) {
                            searchkwList.add(String.valueOf(valueList.get(index)));
                        }
                    }
                }
                // Stored as a JSON list because the page cache holds strings; setFilter reads it
                // back with the same serializer. No keyword is stored as empty, like no fast filter.
                getPageCache().put(SEARCHKW, searchkwList.isEmpty() ? "" : SerializationUtils.toJsonString(searchkwList));
            }
        });
    }

    @Override
    public void setFilter(SetFilterEvent evt) {
        // The list is changed in place: check removes entries from it, and the id filter is
        // appended to it.
        final List<QFilter> qfilters = evt.getQFilters();
        // When the range check fails, an error notification is shown and the keyword filter is
        // skipped.
        if (!check(qfilters)) {
            //限制查询范围必须在1年以内
            getView().showErrorNotification(ResManager.loadKDString("操作时间查询范围不能超过一年", "LogOperactionListPlugin_0", "bos-log-formplugin", new Object[0]));
            return;
        }

        final String searchkw = getPageCache().get(SEARCHKW);
        // If no keyword is stored, the query gets no id restriction.
        if (StringUtils.isEmpty(searchkw)) {
            return;
        }

        // This reverses the JSON list written by the search listener.
        List<String> searchkwList = SerializationUtils.fromJsonString(searchkw, List.class);
        Set<Long> logIdSet = LogQueryHelper.getLogIdSet(searchkwList);
        if (CollectionUtils.isEmpty(logIdSet)) {
            // The condition 1 != 1 never holds, so a keyword with no matching log ids yields no
            // rows instead of all rows.
            QFilter logIdFilter = new QFilter("1", QCP.not_equals, 1);
            qfilters.add(logIdFilter);
        } else {
            // Matching log ids narrow the list to those records.
            QFilter logIdFilter = new QFilter("id", QCP.in, logIdSet);
            qfilters.add(logIdFilter);
        }
    }

    /**
     * Returns false when an oper_time range spans more than one year. Each oper_time filter
     * overwrites the result, so the last one parsed decides.
     */
    private boolean check(final List<QFilter> qfilters) {
        boolean checkResult = true;
        // A null or empty filter list passes.
        if (qfilters == null || qfilters.isEmpty()) {
            checkResult = true;
            return checkResult;
        }
        //去除过滤条件中的自定义过滤字段回调
        qfilters.removeIf(x -> String.valueOf(x.getValue()).contains(SEARCHKW));

        for(QFilter filter:qfilters){
            if (!"oper_time".equals(filter.getProperty())) {
                continue;
            }
            String filterStr = filter.toString();
            final List<QFilter.QFilterNest> qfilterNests = filter.getNests(true);
            // Only oper_time filters with nested conditions are parsed, since a range carries its
            // second bound as a nest.
            if (CollectionUtils.isEmpty(qfilterNests)) {
                continue;
            }
            String startTime =null;
            String endTime = null;
            // 从过滤条件字符串中按单引号截取起止时间
            filterStr = filterStr.substring(filterStr.indexOf('\'') + "\'".length());
            startTime = filterStr.substring(0, filterStr.indexOf('\''));
            filterStr = filterStr.substring(filterStr.indexOf('\'')+ "\'".length());
            filterStr = filterStr.substring(filterStr.indexOf('\'')+ "\'".length());
            endTime = filterStr.substring(0, filterStr.indexOf('\''));

            // The quoted text must match this pattern; otherwise parse throws ParseException.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                Date startDate = simpleDateFormat.parse(startTime);
                Calendar cal = Calendar.getInstance();
                cal.setTime(startDate);
                // The end may equal, but not pass, the start plus one year. An end exactly one
                // year later passes.
                cal.add(Calendar.YEAR, 1);
                startDate = cal.getTime();
                Date endDate = simpleDateFormat.parse(endTime);
                int compare = endDate.compareTo(startDate);
                if (compare > 0) {
                    checkResult = false;
                } else {
                    checkResult = true;
                }
            } catch (ParseException px) {
                // A parse failure is logged, and the result computed so far is returned, skipping
                // any later filters.
                logger.error(px);
                return checkResult;
            }
        }
        return checkResult;
    }

    @Override
    public void pagerClick(PagerClickEvent evt) {
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Only bar_set is handled; other items are left to the superclass.
        switch (evt.getItemKey()) {
            case BUTTON_OPERSET:
                showLogSetting();
                break;
            default:
                break;
        }
    }

    private void showLogSetting() {
        FormShowParameter para = new FormShowParameter();
        // The settings form opens as a modal dialog over this list.
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setFormId("perm_log_setting");
        para.setCustomParam("isOpenNewTab", Boolean.TRUE);
        this.getView().showForm(para);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        // Double-click is cancelled, so only the hyperlink opens a record.
        evt.setCancel(true);
    }
}
