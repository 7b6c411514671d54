// Stand-in for the host's filter grid: the filter columns of an entity and a condition shown in them.
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.IFormView;

public class FilterGrid extends Control {
    private String entityNumber;
    private List<Map<String, Object>> filterColumns;
    private FilterCondition value;

    public FilterGrid(String key, IFormView view) {
        super(key, view);
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    public void SetValue(FilterCondition value) {
        this.value = value;
    }

    /** Host side: the condition the grid shows. */
    public FilterCondition getValue() {
        return value;
    }
}
