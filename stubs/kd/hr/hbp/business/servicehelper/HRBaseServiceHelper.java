// Stand-in for the HR platform's data store service: in memory, one table an entity, rows by id.
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {
    private static HashMap<String, TreeMap<Long, DynamicObject>> tables = new HashMap<>();
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public boolean isExists(QFilter[] filters) {
        return rows(filters).findAny().isPresent();
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        return rows(filters).findFirst().map(HRBaseServiceHelper::copy).orElse(null);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return rows(filters).map(HRBaseServiceHelper::copy).toArray(DynamicObject[]::new);
    }

    /** The first matching row with only the selected properties, or null. */
    public DynamicObject queryOne(String selectProperties, QFilter[] filters) {
        DynamicObject row = loadDynamicObject(filters);
        if (row == null) {
            return null;
        }
        DynamicObject result = new DynamicObject(entityName);
        for (String property : selectProperties.split(",")) {
            String name = property.trim().split("\\.")[0];
            result.set(name, row.get(name));
        }
        return result;
    }

    /** Inserts the row, or replaces the one with its id; a row with no id gets the next one. */
    public DynamicObject saveOne(DynamicObject row) {
        TreeMap<Long, DynamicObject> table = table();
        long id = row.getLong("id");
        if (id == 0L) {
            id = table.isEmpty() ? 1L : table.lastKey() + 1;
            row.set("id", id);
        }
        table.put(id, copy(row));
        return row;
    }

    public void deleteByFilter(QFilter[] filters) {
        table().values().removeIf(row -> Arrays.stream(filters).allMatch(filter -> filter.test(row)));
    }

    public static void clear() {
        tables.clear();
    }

    public static String snapshot() {
        return SerializationUtils.serializeToBase64(tables);
    }

    @SuppressWarnings("unchecked")
    public static void restore(String snapshot) {
        tables = (HashMap<String, TreeMap<Long, DynamicObject>>) SerializationUtils.deSerializeFromBase64(snapshot);
    }

    private TreeMap<Long, DynamicObject> table() {
        return tables.computeIfAbsent(entityName, name -> new TreeMap<>());
    }

    private Stream<DynamicObject> rows(QFilter[] filters) {
        return table().values().stream().filter(row -> Arrays.stream(filters).allMatch(filter -> filter.test(row)));
    }

    private static DynamicObject copy(DynamicObject row) {
        return (DynamicObject) SerializationUtils.deSerializeFromBase64(SerializationUtils.serializeToBase64(row));
    }
}
