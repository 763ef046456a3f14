package kd.bos.permission.formplugin.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;

/**
 * The permission forms' access to their page cache. Every key written through it is remembered
 * (under {@link #KEY_CUSTOM_KEYS}), so {@link #removeAllCustomCache()} can drop what the form put
 * there; the form's show parameters ("FormShowParam_" keys) stay.
 */
public class PermPageCacheUtil {
    private static final String KEY_CUSTOM_KEYS = "permPageCacheUtil_customKeys";
    private static final String PREFIX_SHOW_PARAM = "FormShowParam_";

    private final IPageCache pageCache;

    public PermPageCacheUtil(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    public String get(String key) {
        return pageCache.get(key);
    }

    public void put(String key, String value) {
        pageCache.put(key, value);
        remember(key);
    }

    public void remove(String key) {
        pageCache.remove(key);
    }

    public String getBigObject(String key) {
        return pageCache.getBigObject(key);
    }

    public void putBigObject(String key, String value) {
        pageCache.putBigObject(key, value);
        remember(key);
    }

    /** Drops every key written through this helper but the show parameters. */
    public void removeAllCustomCache() {
        for (String key : customKeys()) {
            if (!key.startsWith(PREFIX_SHOW_PARAM)) {
                pageCache.remove(key);
                pageCache.removeBigObject(key);
            }
        }
        pageCache.remove(KEY_CUSTOM_KEYS);
    }

    private void remember(String key) {
        List<String> keys = customKeys();
        if (!keys.contains(key)) {
            keys.add(key);
            pageCache.put(KEY_CUSTOM_KEYS, SerializationUtils.toJsonString(keys));
        }
    }

    @SuppressWarnings("unchecked")
    private List<String> customKeys() {
        String json = pageCache.get(KEY_CUSTOM_KEYS);
        return StringUtils.isEmpty(json) ? new ArrayList<>() : new ArrayList<>(SerializationUtils.fromJsonString(json, List.class));
    }
}
