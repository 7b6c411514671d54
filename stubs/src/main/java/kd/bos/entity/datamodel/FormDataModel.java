// Stand-in host part: the data model of a view over its data entity.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public class FormDataModel implements IDataModel {
    private final DynamicObject dataEntity;
    private boolean dataChanged;

    public FormDataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    public void setValue(String key, Object value) {
        dataEntity.set(key, value);
        dataChanged = true;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    public boolean getDataChanged() {
        return dataChanged;
    }
}
