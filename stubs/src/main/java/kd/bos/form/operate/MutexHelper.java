/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

/** Locks on an object for an operation: one holder each, kept in this JVM. */
public class MutexHelper {
    private static final Map<String, String> HOLDERS = new HashMap<>();

    private static String key(String entity, String operation, String objectId) {
        return entity + "|" + operation + "|" + objectId;
    }

    /** Takes the lock for the current user; false when another user holds it. */
    public static synchronized boolean require(String entity, String operation, String objectId) {
        String user = RequestContext.get().getUserId();
        String holder = HOLDERS.putIfAbsent(key(entity, operation, objectId), user);
        return holder == null || holder.equals(user);
    }

    public static synchronized boolean release(String entity, String operation, String objectId) {
        return HOLDERS.remove(key(entity, operation, objectId)) != null;
    }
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
