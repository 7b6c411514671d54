// Stand-in for the host's view of a list: the list control "billlistap" over the entity, its
// filter container, searches, hyperlinks, row clicks and operation column.
package kd.bos.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.events.ChatEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ListView extends FormView implements IListView {
    private final String entityId;
    private final List<QFilter> searchFilters = new ArrayList<>();
    private final Map<Object, List<String>> operationItems = new HashMap<>();

    public ListView(ListShowParameter parameter, JSONObject metadata) {
        super(parameter, metadata);
        this.entityId = parameter.getBillFormId() != null ? parameter.getBillFormId() : this.metadata.getString("entity");
    }

    @Override
    protected DynamicObject createDataEntity() {
        return new DynamicObject(new DynamicObjectType("bos_list", null));
    }

    @Override
    protected boolean isNewData() {
        return false;
    }

    @Override
    protected void addControls() {
        controls.putIfAbsent("billlistap", new BillList("billlistap", this, entityId));
    }

    @Override
    protected void bindLists() {
        refresh();
    }

    public BillList getBillList() {
        return (BillList) controls.get("billlistap");
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> list = new ArrayList<>();
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                list.add((AbstractListPlugin) p);
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- host side

    /** The list queries its rows again: plug-ins set the filters first. */
    public List<DynamicObject> refresh() {
        SetFilterEvent e = new SetFilterEvent(new ArrayList<>(searchFilters));
        listPlugins().forEach(p -> p.setFilter(e));
        List<DynamicObject> rows = getBillList().refresh(e.getQFilters());
        operationItems.clear();
        JSONObject md = metadata.getJSONObject("controls") == null ? null
                : metadata.getJSONObject("controls").getJSONObject("billlistap");
        JSONObject column = md == null ? null : md.getJSONObject("operationColumn");
        if (column != null) {
            ListOperationColumnDesc desc = new ListOperationColumnDesc(column.getString("key"),
                    column.getJSONArray("operations").toJavaList(String.class));
            for (DynamicObject row : rows) {
                List<OperationColItem> items = new ArrayList<>();
                desc.getOperationKeys().forEach(k -> items.add(new OperationColItem(k)));
                PackageDataEvent pe = new PackageDataEvent(desc, row, items);
                listPlugins().forEach(p -> p.packageData(pe));
                List<String> shown = new ArrayList<>();
                items.stream().filter(OperationColItem::isVisible).forEach(i -> shown.add(i.getOperationKey()));
                operationItems.put(row.getPkValue(), shown);
            }
        }
        return rows;
    }

    /**
     * The user searches in the filter container: listeners hear the fast filter values, then the
     * list shows the rows of the common filters and of the fast filter fields the entity holds.
     */
    public List<DynamicObject> search(List<Map<String, List<Object>>> fastFilterValues, List<QFilter> commonFilters) {
        for (Control c : controls.values()) {
            if (c instanceof FilterContainer) {
                ((FilterContainer) c).fireSearch(fastFilterValues);
            }
        }
        searchFilters.clear();
        searchFilters.addAll(commonFilters);
        for (Map<String, List<Object>> fast : fastFilterValues) {
            QFilter filter = null;
            List<Object> names = fast.get("FieldName");
            for (int i = 0; names != null && i < names.size(); i++) {
                if (EntityMetadataCache.getDataEntityType(entityId).findProperty(names.get(i).toString()) != null) {
                    QFilter f = new QFilter(names.get(i).toString(), "like", "%" + fast.get("Value").get(0) + "%");
                    filter = filter == null ? f : filter.or(f);
                }
            }
            if (filter != null) {
                searchFilters.add(filter);
            }
        }
        return refresh();
    }

    /** The user clicks the hyperlink of a row; unless a plug-in cancels, the row's bill opens. */
    public void clickHyperLink(Object pk, String fieldKey) {
        BillList list = getBillList();
        list.setFocusRowPkId(pk);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(list, fieldKey, rowIndex(pk)));
        listPlugins().forEach(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            openBill(pk);
        }
    }

    /** The user double-clicks a row; unless a plug-in cancels, the row's bill opens. */
    public void doubleClick(Object pk) {
        ListRowClickEvent e = new ListRowClickEvent(getBillList(), new ListSelectedRow(pk));
        listPlugins().forEach(p -> p.listRowDoubleClick(e));
        if (!e.isCancel()) {
            openBill(pk);
        }
    }

    /** The user starts a chat on the list; returns whether a plug-in cancelled it. */
    public boolean chat() {
        ChatEvent e = new ChatEvent(this);
        listPlugins().forEach(p -> p.chat(e));
        return e.isCancel();
    }

    /** The user selects rows. */
    public void select(Object... pks) {
        getBillList().select(pks);
    }

    /** The operation keys the operation column shows on a row. */
    public List<String> getOperationItems(Object pk) {
        return operationItems.get(pk);
    }

    private int rowIndex(Object pk) {
        List<DynamicObject> rows = getBillList().getRows();
        for (int i = 0; i < rows.size(); i++) {
            if (pk.equals(rows.get(i).getPkValue())) {
                return i;
            }
        }
        return -1;
    }

    private void openBill(Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(entityId);
        p.setPkId(pk);
        showForm(p);
    }

    @Override
    protected String operationEntityId() {
        return entityId;
    }

    @Override
    protected ListSelectedRowCollection selectedRows() {
        return getBillList().getSelectedRows();
    }

    @Override
    protected DynamicObject[] operationData() {
        List<Object> pks = new ArrayList<>();
        selectedRows().forEach(r -> pks.add(r.getPrimaryKeyValue()));
        return pks.isEmpty() ? new DynamicObject[0]
                : BusinessDataServiceHelper.load(pks.toArray(), EntityMetadataCache.getDataEntityType(entityId));
    }
}
