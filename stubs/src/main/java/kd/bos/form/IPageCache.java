/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form;
import java.util.Map;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);

    /** A large value, kept apart from the small ones. */
    default String getBigObject(String key) {
        return get("bigobject:" + key);
    }

    default void putBigObject(String key, String value) {
        put("bigobject:" + key, value);
    }

    default void removeBigObject(String key) {
        remove("bigobject:" + key);
    }

    void put(Map<String, String> values);

    String getPageId();

    default void batchRemove(java.util.List<String> keys) {
        for (String key : keys) {
            remove(key);
        }
    }
}
