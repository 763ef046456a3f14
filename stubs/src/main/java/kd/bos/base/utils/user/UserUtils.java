/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.base.utils.user;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/** User helpers read from the stored users (bos_user) and user types (bos_usertype). */
public class UserUtils {
    /** Whether one of the user's types (its "usertype" ids, comma separated) is of this category. */
    public static boolean checkUserTypeCategory(DynamicObject user, String category) {
        if (user == null || !user.containsProperty("usertype")) {
            return false;
        }
        List<Long> ofCategory = getUserTypeByCategory(category);
        for (String id : String.valueOf(user.get("usertype")).split(",")) {
            if (!id.trim().isEmpty() && ofCategory.contains(Long.parseLong(id.trim()))) {
                return true;
            }
        }
        return false;
    }

    /** The ids of the user types of a category. */
    public static List<Long> getUserTypeByCategory(String category) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject type : DataStore.get().query("bos_usertype", new QFilter[]{new QFilter("category", "=", category)})) {
            ids.add(type.getLong("id"));
        }
        return ids;
    }

    /** A user name from a spelling: the spelling itself, or with the first number that makes it unused. */
    public static String getUserNameByFullPinyin(long userId, String fullPinyin, Set<String> taken) {
        String name = fullPinyin;
        for (int n = 1; isTaken(name, userId, taken); n++) {
            name = fullPinyin + n;
        }
        return name;
    }

    private static boolean isTaken(String name, long userId, Set<String> taken) {
        if (taken != null && taken.contains(name)) {
            return true;
        }
        QFilter filter = new QFilter("username", "=", name).and("id", "<>", userId);
        return !DataStore.get().query("bos_user", new QFilter[]{filter}).isEmpty();
    }
}
