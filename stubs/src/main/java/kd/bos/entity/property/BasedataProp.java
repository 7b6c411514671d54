// Stand-in for the host's basedata (reference) property.
package kd.bos.entity.property;

import java.util.function.Function;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BasedataProp extends DynamicComplexProperty {

    public BasedataProp(String name, String alias, String tableGroup, String baseEntityId,
                        Function<String, DynamicObjectType> resolver) {
        super(name, alias, tableGroup, baseEntityId, resolver);
    }
}
