// Stand-in host part: the ORM over the stand-in database. Reads, writes and queries the rows of an
// entity as its metadata lays them out (own table, split tables, child tables), and turns QFilter
// into parameterised SQL.
package kd.bos.orm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;

public class EntityStore {
    private static final Pattern NUMBER = Pattern.compile("-?\\d+");

    /** The SQL text of one entity's rows: its own table joined with its split tables. */
    static final class Sql {
        final DynamicObjectType type;
        final String alias;
        final Map<String, String> splits = new LinkedHashMap<>();
        final List<Object> params;
        final int[] counter;

        Sql(DynamicObjectType type, String alias, List<Object> params, int[] counter) {
            this.type = type;
            this.alias = alias;
            this.params = params;
            this.counter = counter;
            for (DynamicProperty p : type.getProperties()) {
                if (p.getTableGroup() != null && !splits.containsKey(p.getTableGroup().toLowerCase())) {
                    splits.put(p.getTableGroup().toLowerCase(), alias + "s" + splits.size());
                }
            }
        }

        String pk() {
            return alias + "." + type.getPrimaryKey().getAlias();
        }

        /** The FROM part; adds the parameters of the joins. */
        String from() {
            StringBuilder sb = new StringBuilder(type.getAlias()).append(' ').append(alias);
            for (Map.Entry<String, String> split : splits.entrySet()) {
                String s = split.getValue();
                sb.append(" LEFT JOIN ").append(split.getKey()).append(' ').append(s).append(" ON ").append(s)
                        .append('.').append(type.getPrimaryKey().getAlias()).append(" = ").append(pk());
                if (isLocaleTable(split.getKey())) {
                    sb.append(" AND ").append(s).append(".flocaleid = ?");
                    params.add(RequestContext.get().getLang());
                }
            }
            return sb.toString();
        }

        String column(DynamicProperty p) {
            String table = p.getTableGroup() == null ? alias : splits.get(p.getTableGroup().toLowerCase());
            return table + "." + p.getAlias();
        }

        DynamicProperty property(String name) {
            DynamicProperty p = type.findProperty(name);
            if (p == null) {
                throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + name);
            }
            return p;
        }

        Sql nested(DynamicObjectType nestedType) {
            return new Sql(nestedType, "t" + (++counter[0]), params, counter);
        }

        String where(QFilter[] filters) {
            List<String> parts = new ArrayList<>();
            if (filters != null) {
                for (QFilter f : filters) {
                    if (f != null) {
                        parts.add(condition(f));
                    }
                }
            }
            return parts.isEmpty() ? "" : " WHERE " + String.join(" AND ", parts);
        }

        String condition(QFilter f) {
            String sql = single(f.getProperty(), f.getCP(), f.getValue());
            for (QFilter.QFilterNest nest : f.getNests(false)) {
                sql = "(" + sql + " " + nest.getOp() + " " + condition(nest.getFilter()) + ")";
            }
            return sql;
        }

        private String single(String path, String cp, Object value) {
            if (NUMBER.matcher(path.trim()).matches()) {
                return compare(path.trim(), cp, value);
            }
            String[] parts = path.trim().split("\\.", 2);
            DynamicProperty p = property(parts[0]);
            if (p instanceof DynamicCollectionProperty) {
                DynamicCollectionProperty collection = (DynamicCollectionProperty) p;
                Sql child = nested(collection.getItemType());
                String rest = parts.length > 1 ? parts[1] : "id";
                String head = "EXISTS (SELECT 1 FROM " + child.from() + " WHERE " + child.alias + "." + collection.getParentKey()
                        + " = " + pk() + " AND ";
                return head + child.single(rest, cp, value) + ")";
            }
            if (p instanceof DynamicComplexProperty && parts.length > 1 && !"id".equalsIgnoreCase(parts[1])) {
                Sql ref = nested(((DynamicComplexProperty) p).getComplexType());
                String head = column(p) + " IN (SELECT " + ref.pk() + " FROM " + ref.from() + " WHERE ";
                return head + ref.single(parts[1], cp, value) + ")";
            }
            return compare(column(p), cp, value);
        }

        private String compare(String lhs, String cp, Object value) {
            switch (cp) {
                case "is null":
                    return lhs + " IS NULL";
                case "is not null":
                    return lhs + " IS NOT NULL";
                case "in":
                case "not in": {
                    List<Object> values = flatten(value);
                    if (values.isEmpty()) {
                        return "in".equals(cp) ? "1 = 0" : "1 = 1";
                    }
                    params.addAll(values);
                    return lhs + ("in".equals(cp) ? " IN (" : " NOT IN (")
                            + String.join(",", Collections.nCopies(values.size(), "?")) + ")";
                }
                default:
                    if (value == null && ("=".equals(cp) || "!=".equals(cp) || "<>".equals(cp))) {
                        return lhs + ("=".equals(cp) ? " IS NULL" : " IS NOT NULL");
                    }
                    params.add(plain(value));
                    return lhs + " " + ("!=".equals(cp) ? "<>" : cp.toUpperCase()) + " ?";
            }
        }

        /** A select item: a field, or a path through a reference, as a labelled column. */
        String selectItem(String item) {
            String[] words = item.trim().split("\\s+");
            String path = words[0];
            String label = words.length > 1 ? words[words.length - 1] : path;
            return expression(path) + " AS \"" + label + "\"";
        }

        String expression(String path) {
            String[] parts = path.split("\\.", 2);
            DynamicProperty p = property(parts[0]);
            if (p instanceof DynamicCollectionProperty) {
                throw new IllegalArgumentException("Cannot select collection " + path);
            }
            if (p instanceof DynamicComplexProperty && parts.length > 1 && !"id".equalsIgnoreCase(parts[1])) {
                Sql ref = nested(((DynamicComplexProperty) p).getComplexType());
                String from = ref.from();
                return "(SELECT " + ref.expression(parts[1]) + " FROM " + from + " WHERE " + ref.pk() + " = "
                        + column(p) + ")";
            }
            return column(p);
        }

        String orderBy(String orderBy) {
            if (orderBy == null || orderBy.trim().isEmpty()) {
                return "";
            }
            List<String> items = new ArrayList<>();
            for (String item : orderBy.split(",")) {
                String[] words = item.trim().split("\\s+");
                items.add(expression(words[0]) + (words.length > 1 ? " " + words[1] : ""));
            }
            return " ORDER BY " + String.join(", ", items);
        }
    }

    static boolean isLocaleTable(String table) {
        return table.toLowerCase().endsWith("_l");
    }

    static List<Object> flatten(Object value) {
        List<Object> values = new ArrayList<>();
        if (value instanceof Collection) {
            for (Object v : (Collection<?>) value) {
                values.add(plain(v));
            }
        } else if (value instanceof Object[]) {
            for (Object v : (Object[]) value) {
                values.add(plain(v));
            }
        } else if (value != null) {
            values.add(plain(value));
        }
        return values;
    }

    static Object plain(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    // ---------------------------------------------------------------- queries

    /** The rows of the entity as a data set of the selected fields. */
    public static DataSet query(DynamicObjectType type, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<Object> params = new ArrayList<>();
        Sql sql = new Sql(type, "m", params, new int[1]);
        List<String> items = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            if (!item.trim().isEmpty()) {
                items.add(sql.selectItem(item));
            }
        }
        String select = String.join(", ", items);
        String text = "SELECT " + (top > 0 ? "TOP " + top + " " : "") + select + " FROM " + sql.from()
                + sql.where(filters) + sql.orderBy(orderBy);
        return DB.queryDataSet("EntityStore.query", DBRoute.basedata, text, params.toArray());
    }

    /** Reads whole objects of the entity, with their collections. */
    public static List<DynamicObject> load(DynamicObjectType type, QFilter[] filters, String orderBy) {
        List<Object> params = new ArrayList<>();
        Sql sql = new Sql(type, "m", params, new int[1]);
        List<DynamicProperty> columns = storedColumns(type);
        List<String> items = new ArrayList<>();
        for (DynamicProperty p : columns) {
            items.add(sql.column(p));
        }
        String from = sql.from();
        String text = "SELECT " + String.join(", ", items) + " FROM " + from + sql.where(filters) + sql.orderBy(orderBy);
        List<DynamicObject> objects = DB.query(DBRoute.basedata, text, params.toArray(), rs -> {
            List<DynamicObject> rows = new ArrayList<>();
            while (rs.next()) {
                DynamicObject obj = new DynamicObject(type);
                for (int i = 0; i < columns.size(); i++) {
                    obj.set(columns.get(i).getName(), fromDb(columns.get(i), rs.getObject(i + 1)));
                }
                obj.getDataEntityState().setFromDatabase(true);
                rows.add(obj);
            }
            return rows;
        });
        loadCollections(type, objects);
        return objects;
    }

    private static void loadCollections(DynamicObjectType type, List<DynamicObject> parents) {
        if (parents.isEmpty()) {
            return;
        }
        for (DynamicProperty p : type.getProperties()) {
            if (!(p instanceof DynamicCollectionProperty)) {
                continue;
            }
            DynamicCollectionProperty cp = (DynamicCollectionProperty) p;
            DynamicObjectType itemType = cp.getItemType();
            Map<String, DynamicObject> byPk = new LinkedHashMap<>();
            for (DynamicObject parent : parents) {
                byPk.put(String.valueOf(parent.getPkValue()), parent);
            }
            List<DynamicProperty> columns = storedColumns(itemType);
            List<String> items = new ArrayList<>();
            for (DynamicProperty c : columns) {
                items.add("c." + c.getAlias());
            }
            String seq = itemType.findProperty("seq") != null ? "c." + itemType.findProperty("seq").getAlias() + ", " : "";
            String text = "SELECT c." + cp.getParentKey() + ", " + String.join(", ", items) + " FROM " + itemType.getAlias()
                    + " c WHERE c." + cp.getParentKey() + " IN (" + String.join(",", Collections.nCopies(byPk.size(), "?"))
                    + ") ORDER BY " + seq + "c." + itemType.getPrimaryKey().getAlias();
            Object[] pks = byPk.values().stream().map(DynamicObject::getPkValue).toArray();
            List<DynamicObject> children = DB.query(DBRoute.basedata, text, pks, rs -> {
                List<DynamicObject> rows = new ArrayList<>();
                while (rs.next()) {
                    DynamicObject parent = byPk.get(rs.getString(1).trim());
                    DynamicObject row = new DynamicObject(itemType);
                    for (int i = 0; i < columns.size(); i++) {
                        row.set(columns.get(i).getName(), fromDb(columns.get(i), rs.getObject(i + 2)));
                    }
                    row.getDataEntityState().setFromDatabase(true);
                    parent.getDynamicObjectCollection(cp.getName()).add(row);
                    rows.add(row);
                }
                return rows;
            });
            loadCollections(itemType, children);
        }
    }

    private static List<DynamicProperty> storedColumns(DynamicObjectType type) {
        List<DynamicProperty> columns = new ArrayList<>();
        for (DynamicProperty p : type.getProperties()) {
            if (!(p instanceof DynamicCollectionProperty) && !p.isDbIgnore()) {
                columns.add(p);
            }
        }
        return columns;
    }

    static Object fromDb(DynamicProperty p, Object value) {
        switch (p.getDataType()) {
            case "boolean":
                return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
            case "long":
                return value == null ? 0L : Long.valueOf(((Number) value).longValue());
            case "basedata":
                if (value instanceof Number) {
                    long id = ((Number) value).longValue();
                    return id == 0 ? null : id;
                }
                return value == null || value.toString().trim().isEmpty() ? null : value.toString().trim();
            case "int":
                return value == null ? 0 : ((Number) value).intValue();
            case "decimal":
                return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
            case "date":
                return value;
            default:
                return value == null ? "" : value.toString();
        }
    }

    static Object toDb(DynamicProperty p, Object value) {
        value = plain(value);
        switch (p.getDataType()) {
            case "boolean":
                if (value instanceof Number) {
                    return ((Number) value).longValue() != 0 ? "1" : "0";
                }
                if (value instanceof String) {
                    return "1".equals(value) || "true".equalsIgnoreCase((String) value) ? "1" : "0";
                }
                return Boolean.TRUE.equals(value) ? "1" : "0";
            case "long":
            case "int":
                return value == null || value.toString().isEmpty() ? 0 : value;
            case "basedata":
                return value == null || value.toString().isEmpty() ? 0L : value;
            case "string":
                return value == null ? "" : value.toString();
            default:
                return value;
        }
    }

    /** The referenced row of a reference property, null when there is none. */
    public static DynamicObject loadReference(DynamicComplexProperty p, Object id) {
        DynamicObjectType type = p.getComplexType();
        if (type.getAlias() == null) {
            return null;
        }
        List<DynamicObject> rows = load(type, new QFilter("id", "=", id).toArray(), null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    // ---------------------------------------------------------------- writes

    /** Writes the objects: a new id for those without one, insert or update, split and child rows. */
    public static void save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            saveOne(obj);
        }
    }

    private static boolean emptyPk(Object pk) {
        return pk == null || pk.toString().trim().isEmpty() || "0".equals(pk.toString());
    }

    private static void saveOne(DynamicObject obj) {
        DynamicObjectType type = obj.getDataEntityType();
        DynamicProperty pkProp = type.getPrimaryKey();
        if (emptyPk(obj.getPkValue())) {
            long id = DB.genLongId(type.getAlias());
            obj.set(pkProp.getName(), "long".equals(pkProp.getDataType()) ? (Object) id : String.valueOf(id));
        }
        Object pk = obj.getPkValue();
        String table = type.getAlias();
        boolean exists = DB.query(DBRoute.basedata, "SELECT 1 FROM " + table + " WHERE " + pkProp.getAlias() + " = ?",
                new Object[]{pk}, rs -> rs.next());
        Map<String, List<DynamicProperty>> byTable = new LinkedHashMap<>();
        byTable.put(table, new ArrayList<>());
        for (DynamicProperty p : storedColumns(type)) {
            if (p != pkProp) {
                byTable.computeIfAbsent(p.getTableGroup() == null ? table : p.getTableGroup(), k -> new ArrayList<>()).add(p);
            }
        }
        for (Map.Entry<String, List<DynamicProperty>> entry : byTable.entrySet()) {
            List<DynamicProperty> props = entry.getValue();
            List<Object> values = new ArrayList<>();
            List<String> cols = new ArrayList<>();
            for (DynamicProperty p : props) {
                cols.add(p.getAlias());
                values.add(toDb(p, obj.getRaw(p.getName())));
            }
            if (entry.getKey().equals(table)) {
                if (exists) {
                    if (!cols.isEmpty()) {
                        values.add(pk);
                        DB.execute(DBRoute.basedata, "UPDATE " + table + " SET " + String.join(" = ?, ", cols) + " = ? WHERE "
                                + pkProp.getAlias() + " = ?", values.toArray());
                    }
                } else {
                    insert(table, pkProp.getAlias(), pk, cols, values);
                }
            } else {
                String split = entry.getKey();
                List<Object> key = new ArrayList<>(Collections.singletonList(pk));
                String where = pkProp.getAlias() + " = ?";
                if (isLocaleTable(split)) {
                    key.add(RequestContext.get().getLang());
                    where += " AND flocaleid = ?";
                    cols.add(0, "flocaleid");
                    values.add(0, RequestContext.get().getLang());
                }
                DB.execute(DBRoute.basedata, "DELETE FROM " + split + " WHERE " + where, key.toArray());
                insert(split, pkProp.getAlias(), pk, cols, values);
            }
        }
        saveCollections(obj);
    }

    private static void insert(String table, String pkColumn, Object pk, List<String> cols, List<Object> values) {
        List<String> all = new ArrayList<>(cols);
        all.add(0, pkColumn);
        List<Object> allValues = new ArrayList<>(values);
        allValues.add(0, pk);
        DB.execute(DBRoute.basedata, "INSERT INTO " + table + " (" + String.join(", ", all) + ") VALUES ("
                + String.join(",", Collections.nCopies(all.size(), "?")) + ")", allValues.toArray());
    }

    private static void saveCollections(DynamicObject parent) {
        for (DynamicProperty p : parent.getDataEntityType().getProperties()) {
            if (!(p instanceof DynamicCollectionProperty)) {
                continue;
            }
            DynamicCollectionProperty cp = (DynamicCollectionProperty) p;
            DynamicObjectType itemType = cp.getItemType();
            deleteChildren(itemType, cp.getParentKey(), parent.getPkValue());
            DynamicObjectCollection rows = parent.getDynamicObjectCollection(cp.getName());
            int seq = 0;
            for (DynamicObject row : rows) {
                seq++;
                if (emptyPk(row.getPkValue())) {
                    row.set("id", DB.genLongId(itemType.getAlias()));
                }
                if (itemType.findProperty("seq") != null) {
                    row.set("seq", seq);
                }
                List<String> cols = new ArrayList<>(Collections.singletonList(cp.getParentKey()));
                List<Object> values = new ArrayList<>(Collections.singletonList(parent.getPkValue()));
                for (DynamicProperty c : storedColumns(itemType)) {
                    if (c != itemType.getPrimaryKey()) {
                        cols.add(c.getAlias());
                        values.add(toDb(c, row.getRaw(c.getName())));
                    }
                }
                insert(itemType.getAlias(), itemType.getPrimaryKey().getAlias(), row.getPkValue(), cols, values);
                saveCollections(row);
            }
        }
    }

    private static void deleteChildren(DynamicObjectType itemType, String parentKey, Object parentPk) {
        for (DynamicProperty p : itemType.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicCollectionProperty cp = (DynamicCollectionProperty) p;
                DB.execute(DBRoute.basedata, "DELETE FROM " + cp.getItemType().getAlias() + " WHERE " + cp.getParentKey()
                        + " IN (SELECT " + itemType.getPrimaryKey().getAlias() + " FROM " + itemType.getAlias() + " WHERE "
                        + parentKey + " = ?)", new Object[]{parentPk});
            }
        }
        DB.execute(DBRoute.basedata, "DELETE FROM " + itemType.getAlias() + " WHERE " + parentKey + " = ?", new Object[]{parentPk});
    }

    /** Deletes the rows of these pks with their split and child rows; returns how many there were. */
    public static int delete(DynamicObjectType type, Object[] pks) {
        int count = 0;
        String pkColumn = type.getPrimaryKey().getAlias();
        Set<String> splits = new LinkedHashSet<>();
        for (DynamicProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicCollectionProperty cp = (DynamicCollectionProperty) p;
                for (Object pk : pks) {
                    deleteChildren(cp.getItemType(), cp.getParentKey(), pk);
                }
            } else if (p.getTableGroup() != null) {
                splits.add(p.getTableGroup());
            }
        }
        for (Object pk : pks) {
            for (String split : splits) {
                DB.execute(DBRoute.basedata, "DELETE FROM " + split + " WHERE " + pkColumn + " = ?", new Object[]{pk});
            }
            count += DB.update(DBRoute.basedata, "DELETE FROM " + type.getAlias() + " WHERE " + pkColumn + " = ?", pk);
        }
        return count;
    }

    /** A plain object type of a data set's columns; its "id" column, when there is one, is the pk. */
    public static DynamicObjectType plainType(List<String> columns) {
        DynamicObjectType type = new DynamicObjectType("plain", null);
        for (String column : columns) {
            DynamicProperty p = new DynamicProperty(column, null, "object", null);
            if ("id".equalsIgnoreCase(column)) {
                type.setPrimaryKey(p);
            } else {
                type.addProperty(p);
            }
        }
        return type;
    }
}
