// Stand-in for the host's multi-basedata property: rows of a child table, each with fbasedataid.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends DynamicCollectionProperty {

    public MulBasedataProp(String name, DynamicObjectType itemType, String parentKey) {
        super(name, "mulbasedata", itemType, parentKey);
    }
}
