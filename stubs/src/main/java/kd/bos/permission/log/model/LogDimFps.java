/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.log.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.permission.model.perm.UserFieldPermScheme;

/** Compares a user's field permission schemes before and after a save. */
public class LogDimFps {
    /** The schemes the later set adds ("add") and those it no longer holds ("del"). */
    public static Map<String, Object> logCompare(Set<UserFieldPermScheme> before, Set<UserFieldPermScheme> after) {
        List<UserFieldPermScheme> add = new ArrayList<>(after == null ? new ArrayList<>() : after);
        List<UserFieldPermScheme> del = new ArrayList<>(before == null ? new ArrayList<>() : before);
        if (before != null) {
            add.removeAll(before);
        }
        if (after != null) {
            del.removeAll(after);
        }
        Map<String, Object> diff = new HashMap<>(2);
        diff.put("add", add);
        diff.put("del", del);
        return diff;
    }
}
