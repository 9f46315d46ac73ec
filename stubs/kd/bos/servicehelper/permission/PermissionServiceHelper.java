// Stand-in for the host platform's permission service: permission items granted and data rules set
// for a user, as an administrator would.
package kd.bos.servicehelper.permission;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;

public class PermissionServiceHelper {
    private static final Set<String> GRANTS = new HashSet<>();
    private static final Map<String, QFilter> DATA_RULES = new HashMap<>();

    /** The data rule of a permission item on an entity, or null. */
    public static QFilter getDataRule(long userId, String appId, String entityNum, String permItemId) {
        return DATA_RULES.get(key(userId, appId, entityNum, null, permItemId));
    }

    /** The data rule of a permission item on a base-data property of an entity, or null. */
    public static QFilter getDataRuleForBdProp(long userId, String appId, String entityNum, String propKey, String permItemId) {
        return DATA_RULES.get(key(userId, appId, entityNum, propKey, permItemId));
    }

    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        return GRANTS.contains(key(userId, appId, entityNum, null, permItemId));
    }

    public static void grant(long userId, String appId, String entityNum, String permItemId) {
        GRANTS.add(key(userId, appId, entityNum, null, permItemId));
    }

    /** Sets a data rule; propKey null for the entity itself. */
    public static void setDataRule(long userId, String appId, String entityNum, String propKey, String permItemId, QFilter rule) {
        DATA_RULES.put(key(userId, appId, entityNum, propKey, permItemId), rule);
    }

    public static void clear() {
        GRANTS.clear();
        DATA_RULES.clear();
    }

    private static String key(long userId, String appId, String entityNum, String propKey, String permItemId) {
        return userId + "/" + appId + "/" + entityNum + "/" + propKey + "/" + permItemId;
    }
}
