// Stand-in for the host's collection property: child rows in their own table, keyed to the parent.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicCollectionProperty extends DynamicProperty {
    private final DynamicObjectType itemType;
    private final String parentKey;

    /**
     * @param itemType the child rows' type; its table is the child table
     * @param parentKey the child table's column holding the parent's pk
     */
    public DynamicCollectionProperty(String name, String dataType, DynamicObjectType itemType, String parentKey) {
        super(name, null, dataType, null);
        this.itemType = itemType;
        this.parentKey = parentKey;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public String getParentKey() {
        return parentKey;
    }
}
