/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

/** Locks on an object for an operation: a lock is granted while no other user holds it. */
public class MutexHelper {
    private static final Map<String, String> LOCKS = new HashMap<>();

    public static synchronized boolean require(String entityKey, Object pk, String operationKey, StringBuilder errorInfo) {
        String lock = entityKey + "|" + pk + "|" + operationKey;
        String user = RequestContext.get().getUserId();
        String holder = LOCKS.putIfAbsent(lock, user);
        if (holder != null && !holder.equals(user)) {
            errorInfo.append(String.format("The data is locked by user %s.", holder));
            return false;
        }
        return true;
    }
}
