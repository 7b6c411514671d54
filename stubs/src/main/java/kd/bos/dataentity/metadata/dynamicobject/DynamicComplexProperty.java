// Stand-in for the host's reference property: a column holding the id of another entity's row.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.function.Function;

public class DynamicComplexProperty extends DynamicProperty {
    private final String complexTypeName;
    private final Function<String, DynamicObjectType> resolver;

    public DynamicComplexProperty(String name, String alias, String tableGroup, String complexTypeName,
                                  Function<String, DynamicObjectType> resolver) {
        super(name, alias, "basedata", tableGroup);
        this.complexTypeName = complexTypeName;
        this.resolver = resolver;
    }

    public String getComplexTypeName() {
        return complexTypeName;
    }

    /** The referenced entity's type. */
    public DynamicObjectType getComplexType() {
        return resolver.apply(complexTypeName);
    }
}
