// Stand-in for the host's main entity type, built from metadata/<number>.json.
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private final LocaleString displayName;
    private final PermissionControlType permissionControlType = new PermissionControlType();
    private String mainOrg = "";
    private final JSONObject metadata;

    public MainEntityType(String name, String table, String caption, JSONObject metadata) {
        super(name, table);
        this.displayName = new LocaleString(caption);
        this.metadata = metadata;
    }

    public PermissionControlType getPermissionControlType() {
        return permissionControlType;
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg == null ? "" : mainOrg;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    /** Host side: the metadata the type was built from. */
    public JSONObject getMetadata() {
        return metadata;
    }

    /** Host side: the operation of that key in the metadata, null when none. */
    public JSONObject getOperation(String operationKey) {
        JSONObject operations = metadata.getJSONObject("operations");
        return operations == null ? null : operations.getJSONObject(operationKey);
    }
}
