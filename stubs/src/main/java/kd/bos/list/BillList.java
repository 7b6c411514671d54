// Stand-in for the host's list control: the rows of an entity through its filters and order.
package kd.bos.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillList extends Control {
    private final String entityId;
    private String orderBy;
    private QFilter filter;
    private Object focusRowPkId;
    private List<DynamicObject> rows = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public BillList(String key, IFormView view, String entityId) {
        super(key, view);
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public String getOrderBy() {
        return orderBy;
    }

    /** The list's own filter, used on every refresh. */
    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public QFilter getFilter() {
        return filter;
    }

    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    public void setFocusRowPkId(Object focusRowPkId) {
        this.focusRowPkId = focusRowPkId;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** Host side: the user selects these rows; the last one gets the focus. */
    public void select(Object... pks) {
        selectedRows.clear();
        for (Object pk : pks) {
            selectedRows.add(new ListSelectedRow(pk));
            focusRowPkId = pk;
        }
    }

    /** Host side: queries the rows with the list's filter and the given ones. */
    public List<DynamicObject> refresh(List<QFilter> filters) {
        List<QFilter> all = new ArrayList<>(filters);
        if (filter != null) {
            all.add(filter);
        }
        rows = Arrays.asList(BusinessDataServiceHelper.load(entityId, "", all.toArray(new QFilter[0]), orderBy));
        return rows;
    }

    /** Host side: the rows the list shows. */
    public List<DynamicObject> getRows() {
        return rows;
    }
}
