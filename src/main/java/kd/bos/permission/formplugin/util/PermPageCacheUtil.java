/*
 * A page cache that also holds large values: a value too long for one page-cache entry is kept in
 * numbered parts and joined again when read.
 */
package kd.bos.permission.formplugin.util;

import kd.bos.form.IPageCache;

/**
 * 页面缓存工具：支持大对象分段缓存
 */
public class PermPageCacheUtil {

    /**
     * 单个缓存项的最大长度
     */
    private static final int PART_SIZE = 100000;

    private final IPageCache pageCache;

    public PermPageCacheUtil(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    public String get(String key) {
        return pageCache.get(key);
    }

    public void put(String key, String value) {
        pageCache.put(key, value);
    }

    /**
     * 分段读取大对象
     */
    public String getBigObject(String key) {
        String count = pageCache.get(key + "_count");
        if (count == null) {
            return null;
        }
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < Integer.parseInt(count); i++) {
            value.append(pageCache.get(key + "_" + i));
        }
        return value.toString();
    }

    /**
     * 分段写入大对象
     */
    public void putBigObject(String key, String value) {
        int count = 0;
        for (int start = 0; start < value.length(); start += PART_SIZE) {
            pageCache.put(key + "_" + count++, value.substring(start, Math.min(value.length(), start + PART_SIZE)));
        }
        pageCache.put(key + "_count", String.valueOf(count));
    }

    public void remove(String key) {
        pageCache.remove(key);
    }
}
