// Stand-in for the host's data model of a form: the field values of its data entity.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {
    Object getValue(String key);

    void setValue(String key, Object value);

    DynamicObject getDataEntity();

    void setDataChanged(boolean changed);

    boolean getDataChanged();
}
