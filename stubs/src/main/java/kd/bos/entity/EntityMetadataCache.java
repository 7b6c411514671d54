// Stand-in for the host's entity metadata cache: reads metadata/<number>.json from the classpath.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    /** The metadata file of an entity or form number, null when there is none. */
    public static JSONObject readMetadata(String number) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader()
                .getResourceAsStream("metadata/" + number + ".json")) {
            if (in == null) {
                return null;
            }
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = TYPES.get(number);
        if (type == null) {
            JSONObject metadata = readMetadata(number);
            if (metadata == null) {
                throw new KDBizException("No metadata of entity " + number);
            }
            type = build(number, metadata);
            TYPES.put(number, type);
        }
        return type;
    }

    private static MainEntityType build(String number, JSONObject md) {
        MainEntityType type = new MainEntityType(number, md.getString("table"), md.getString("caption"), md);
        String pkType = md.getString("pkType") == null ? "long" : md.getString("pkType");
        String pkColumn = md.getString("pk") == null ? "fid" : md.getString("pk");
        type.setPrimaryKey(new DynamicProperty("id", md.getString("table") == null ? null : pkColumn, pkType, null));
        addFields(type, md.getJSONObject("fields"), pkColumn);
        type.setMainOrg(md.getString("mainOrg"));
        JSONObject perm = md.getJSONObject("permission");
        if (perm != null) {
            PermissionControlType pct = type.getPermissionControlType();
            pct.setControlFunction(perm.getBooleanValue("controlFunction"));
            pct.setAnonymousUserControl(perm.getBooleanValue("anonymous"));
            if (perm.getString("dimension") != null) {
                pct.setDimension(perm.getString("dimension"));
            }
            pct.setDataDimensionField(perm.getString("dimensionField") == null ? "" : perm.getString("dimensionField"));
            pct.setDataAssistDimensionField(perm.getString("assistDimensionField") == null ? ""
                    : perm.getString("assistDimensionField"));
        }
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields, String parentPk) {
        if (fields == null) {
            return;
        }
        for (String key : fields.keySet()) {
            JSONObject f = fields.getJSONObject(key);
            String dataType = f.getString("type") == null ? "string" : f.getString("type");
            String column = f.getString("column");
            String table = f.getString("table");
            String fk = f.getString("fk") == null ? parentPk : f.getString("fk");
            switch (dataType) {
                case "basedata":
                    type.addProperty(new BasedataProp(key, column, table, f.getString("entity"),
                            EntityMetadataCache::getDataEntityType));
                    break;
                case "mulbasedata": {
                    DynamicObjectType item = new DynamicObjectType(type.getName() + "." + key, table);
                    item.setPrimaryKey(new DynamicProperty("id", f.getString("pk") == null ? "fpkid" : f.getString("pk"), "long", null));
                    item.addProperty(new BasedataProp("fbasedataid", column == null ? "fbasedataid" : column, null,
                            f.getString("entity"), EntityMetadataCache::getDataEntityType));
                    type.addProperty(new MulBasedataProp(key, item, fk));
                    break;
                }
                case "entry": {
                    DynamicObjectType item = new DynamicObjectType(type.getName() + "." + key, table);
                    String pk = f.getString("pk") == null ? "fentryid" : f.getString("pk");
                    item.setPrimaryKey(new DynamicProperty("id", pk, "long", null));
                    if (f.getString("seq") != null) {
                        item.addProperty(new DynamicProperty("seq", f.getString("seq"), "int", null));
                    }
                    addFields(item, f.getJSONObject("fields"), pk);
                    type.addProperty(new EntryProp(key, item, fk));
                    break;
                }
                default:
                    type.addProperty(new DynamicProperty(key, column, dataType, table));
            }
        }
    }
}
