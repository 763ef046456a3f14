/*
 * Keeps the permission-assignment page's working state in an IPageCache as JSON strings, one fixed
 * cache key per collection, rather than in fields of this object. Every getter follows the same
 * path: read the string, parse it into a raw Map or Set when it is non-empty, otherwise build an
 * empty default, store its JSON and return it. Each result is a newly parsed or newly built
 * object, so a caller that changes one must serialize it back; only the two put methods here do
 * that, for the original and current assignment maps. The two assignment maps and getFpsFromCache
 * use the big-object slots, and every other collection uses the ordinary key/value slots.
 */
package kd.bos.permission.formplugin.util;

import com.fasterxml.jackson.core.exc.StreamConstraintsException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * Holds no state besides the cache reference, so several instances built over the same IPageCache
 * read and write the same entries.
 */
@SdkInternal
public class AssignPermCacheUtil {

    /**
     * The constructor stores this reference without a null check, so a null cache fails with a
     * NullPointerException on the first getter call.
     */
    private IPageCache pageCache;

    public AssignPermCacheUtil(IPageCache pageCache) {
        this.pageCache = pageCache;
    }


    /**
     * Returns the snapshot of assignments as first loaded, keyed by tree name, with
     * string-to-string inner maps. On a cache miss the skeleton is stored at once, so a later call
     * parses the stored skeleton instead of building a new one.
     */
    public Map<String, Map<String, String>> getAssignPermOriInfoMap() {
        // 当前用户已分配权限原数据
        String assignPermOriInfoMapStr = pageCache.getBigObject("assignPermOriInfoMap");
        Map<String, Map<String, String>> assignPermOriInfoMap;
        if (StringUtils.isNotEmpty(assignPermOriInfoMapStr)) {
            // Parsed through the raw Map class, so the generic types on the variable are not
            // checked at runtime; the inner maps are whatever the JSON parser produced for each
            // nested object.
            assignPermOriInfoMap = SerializationUtils.fromJsonString(assignPermOriInfoMapStr, Map.class);
        } else {
            // Seeds exactly these four tree keys with empty maps of initial capacity 16. The
            // current map is seeded with the same four keys, so both structures start with
            // matching keys.
            assignPermOriInfoMap = new HashMap<>(16);
            assignPermOriInfoMap.put("tree_funcperm", new HashMap<>(16));
            assignPermOriInfoMap.put("tree_fieldperm", new HashMap<>(16));
            assignPermOriInfoMap.put("tree_dataperm", new HashMap<>(16));
            assignPermOriInfoMap.put("tree_datarule", new HashMap<>(16));
            // 放缓存
            putAssignPermOriInfoMap(assignPermOriInfoMap);
        }
        return assignPermOriInfoMap;
    }

    /**
     * Overwrites the cached snapshot with the whole serialized map and does no merge, so the
     * caller must pass the complete structure.
     */
    public void putAssignPermOriInfoMap(Map<String, Map<String, String>> assignPermOriInfoMap) {
        // 放缓存
        pageCache.putBigObject("assignPermOriInfoMap", SerializationUtils.toJsonString(assignPermOriInfoMap));
    }

    /**
     * Uses the same read-or-seed logic as the original map, but for the working copy under its own
     * key. The body is wrapped so that a cached value exceeding the JSON parser's stream
     * constraints becomes a business message instead of a raw parse failure.
     */
    public Map<String, Map<String, String>> getAssignPermCurInfoMap() {
        // 当前用户已分配权限最新数据
        String assignPermCurInfoMapStr = null;
        // The try block also covers the seeding write, so a failure while storing the empty
        // default is rethrown wrapped as well.
        try {
            assignPermCurInfoMapStr = pageCache.getBigObject("assignPermCurInfoMap");
            Map<String, Map<String, String>> assignPermCurInfoMap;
            if (StringUtils.isNotEmpty(assignPermCurInfoMapStr)) {
                assignPermCurInfoMap = SerializationUtils.fromJsonString(assignPermCurInfoMapStr, Map.class);
            } else {
                assignPermCurInfoMap = new HashMap<>(16);
                assignPermCurInfoMap.put("tree_funcperm", new HashMap<>(16));
                assignPermCurInfoMap.put("tree_fieldperm", new HashMap<>(16));
                assignPermCurInfoMap.put("tree_dataperm", new HashMap<>(16));
                assignPermCurInfoMap.put("tree_datarule", new HashMap<>(16));
                // 放缓存
                putAssignPermCurInfoMap(assignPermCurInfoMap);
            }
            return assignPermCurInfoMap;
        } catch (Exception e) {
            // 缓存内容超出 JSON 解析限制时给出业务提示
            if (e instanceof StreamConstraintsException) {
                // Only this exception type gets the localized hint, which is loaded by key
                // UserDirectAssignPermMultiPlugin_33 from the bos-permission-formplugin resources.
                throw new KDBizException(ResManager.loadKDString("当前用户分配了太多功能权限，为避免系统处理出错，建议使用角色授权方式，或前往“安全管理-权限管理-用户授权-直接授权列表”，进行导入或删除。", "UserDirectAssignPermMultiPlugin_33",
                        "bos-permission-formplugin", new Object[0]));
            }
            // Any other failure, checked or unchecked, is wrapped, so the caller sees a
            // RuntimeException whose cause is the original error. This is one level deeper than
            // the same error would surface from getAssignPermOriInfoMap.
            throw new RuntimeException(e);
        }
    }

    /**
     * Counterpart of putAssignPermOriInfoMap for the working copy. It writes to a separate key, so
     * the original snapshot stays untouched.
     */
    public void putAssignPermCurInfoMap(Map<String, Map<String, String>> assignPermOCurInfoMap) {
        // 放缓存
        pageCache.putBigObject("assignPermCurInfoMap", SerializationUtils.toJsonString(assignPermOCurInfoMap));
    }

    /**
     * Worked case: with nothing cached, the first call stores the JSON of an empty map and returns
     * a new empty map. A second call finds that non-empty string, parses it back and returns
     * another empty but distinct map. Entries added to the first result are therefore lost unless
     * the map is serialized back under the same key.
     */
    public Map<String, String> getDimInfoMap() {
        // 维度集合
        String dimInfoMapStr = pageCache.get("dimInfoMap");
        Map<String, String> dimInfoMap;
        if (StringUtils.isNotEmpty(dimInfoMapStr)) {
            dimInfoMap = SerializationUtils.fromJsonString(dimInfoMapStr, Map.class);
        } else {
            dimInfoMap = new HashMap<>(16);
            // 放缓存
            pageCache.put("dimInfoMap", SerializationUtils.toJsonString(dimInfoMap));
        }
        return dimInfoMap;
    }

    /**
     * Parsed with the raw Set class, so element types are not checked. The empty default is cached
     * on a miss, so the key exists after the first call.
     */
    public Set<String> getDimDataChangeSet() {
        // 数据发生变化，需要保存的维度集合
        String dimDataChangeSetStr = pageCache.get("dimDataChangeSet");
        Set<String> dimDataChangeSet;
        if (StringUtils.isNotEmpty(dimDataChangeSetStr)) {
            dimDataChangeSet = SerializationUtils.fromJsonString(dimDataChangeSetStr, Set.class);
        } else {
            dimDataChangeSet = new HashSet<>(16);
            // 放缓存
            pageCache.put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
        }
        return dimDataChangeSet;
    }

    /**
     * The add, remove and change sets are independent keys, and nothing here keeps them disjoint,
     * so a dimension placed in both this set and the remove set stays in both.
     */
    public Set<String> getAddDimSet() {
        // 需要新增的维度集合
        String addDimSetStr = pageCache.get("addDimSet");
        Set<String> addDimSet;
        if (StringUtils.isNotEmpty(addDimSetStr)) {
            addDimSet = SerializationUtils.fromJsonString(addDimSetStr, Set.class);
        } else {
            addDimSet = new HashSet<>(16);
            // 放缓存
            pageCache.put("addDimSet", SerializationUtils.toJsonString(addDimSet));
        }
        return addDimSet;
    }

    /**
     * A map rather than a set, so each dimension key carries a string value. It is kept under its
     * own key and is not derived from the add or remove sets.
     */
    public Map<String, String> getEmptyDimMap() {
        // 空权限的维度集合
        String emptyDimMapStr = pageCache.get("emptyDimMap");
        Map<String, String> emptyDimMap;
        if (StringUtils.isNotEmpty(emptyDimMapStr)) {
            emptyDimMap = SerializationUtils.fromJsonString(emptyDimMapStr, Map.class);
        } else {
            emptyDimMap = new HashMap<>(16);
            // 放缓存
            pageCache.put("emptyDimMap", SerializationUtils.toJsonString(emptyDimMap));
        }
        return emptyDimMap;
    }

    public Set<String> getRemoveDimSet() {
        // 需要移除的维度集合
        String removeDimSetStr = pageCache.get("removeDimSet");
        Set<String> removeDimSet;
        if (StringUtils.isNotEmpty(removeDimSetStr)) {
            removeDimSet = SerializationUtils.fromJsonString(removeDimSetStr, Set.class);
        } else {
            removeDimSet = new HashSet<>(16);
            // 放缓存
            pageCache.put("removeDimSet", SerializationUtils.toJsonString(removeDimSet));
        }
        return removeDimSet;
    }

    /**
     * Field permissions, data permissions, data rules and function permission schemes are each
     * tracked in a change set and a matching remove set under separate keys, so one dimension may
     * appear in several of these sets at once.
     */
    public Set<String> getChangeFieldPermDimSet() {
        // 字段权限设置界面有变化的维度集合
        String changeFieldPermDimSetStr = pageCache.get("changeFieldPermDimSet");
        Set<String> changeFieldPermDimSet;
        if (StringUtils.isNotEmpty(changeFieldPermDimSetStr)) {
            changeFieldPermDimSet = SerializationUtils.fromJsonString(changeFieldPermDimSetStr, Set.class);
        } else {
            changeFieldPermDimSet = new HashSet<>(16);
            // 放缓存
            pageCache.put("changeFieldPermDimSet", SerializationUtils.toJsonString(changeFieldPermDimSet));
        }
        return changeFieldPermDimSet;
    }

    public Set<String> getRemoveFieldPermDimSet() {
        // 字段权限被移除的维度集合
        String removeFieldPermDimSetStr = pageCache.get("removeFieldPermDimSet");
        Set<String> removeFieldPermDimSet;
        if (StringUtils.isNotEmpty(removeFieldPermDimSetStr)) {
            removeFieldPermDimSet = SerializationUtils.fromJsonString(removeFieldPermDimSetStr, Set.class);
        } else {
            removeFieldPermDimSet = new HashSet<>(16);
            // 放缓存
            pageCache.put("removeFieldPermDimSet", SerializationUtils.toJsonString(removeFieldPermDimSet));
        }
        return removeFieldPermDimSet;
    }

    public Set<String> getChangeDataPermDimSet() {
        // 数据权限设置界面有变化的维度集合
        String changeDataPermDimSetStr = pageCache.get("changeDataPermDimSet");
        Set<String> changeDataPermDimSet;
        if (StringUtils.isNotEmpty(changeDataPermDimSetStr)) {
            changeDataPermDimSet = SerializationUtils.fromJsonString(changeDataPermDimSetStr, Set.class);
        } else {
            changeDataPermDimSet = new HashSet<>(16);
            // 放缓存
            pageCache.put("changeDataPermDimSet", SerializationUtils.toJsonString(changeDataPermDimSet));
        }
        return changeDataPermDimSet;
    }

    public Set<String> getRemoveDataPermDimSet() {
        // 数据权限被移除的维度集合
        String removeDataPermDimSetStr = pageCache.get("removeDataPermDimSet");
        Set<String> removeDataPermDimSet;
        if (StringUtils.isNotEmpty(removeDataPermDimSetStr)) {
            removeDataPermDimSet = SerializationUtils.fromJsonString(removeDataPermDimSetStr, Set.class);
        } else {
            removeDataPermDimSet = new HashSet<>(16);
            // 放缓存
            pageCache.put("removeDataPermDimSet", SerializationUtils.toJsonString(removeDataPermDimSet));
        }
        return removeDataPermDimSet;
    }

    public Set<String> getChangeDataRuleDimSet() {
        // 数据规则设置界面有变化的维度集合
        String changeDataRuleDimSetStr = pageCache.get("changeDataRuleDimSet");
        Set<String> changeDataRuleDimSet;
        if (StringUtils.isNotEmpty(changeDataRuleDimSetStr)) {
            changeDataRuleDimSet = SerializationUtils.fromJsonString(changeDataRuleDimSetStr, Set.class);
        } else {
            changeDataRuleDimSet = new HashSet<>(16);
            // 放缓存
            pageCache.put("changeDataRuleDimSet", SerializationUtils.toJsonString(changeDataRuleDimSet));
        }
        return changeDataRuleDimSet;
    }

    public Set<String> getChangeFpsDimSet() {
        // 功能权限方案改变的维度集合
        String setStr = pageCache.get("changeFpsDimSet");
        Set<String> set;
        if (StringUtils.isNotEmpty(setStr)) {
            set = SerializationUtils.fromJsonString(setStr, Set.class);
        } else {
            set = new HashSet<>(16);
            // 放缓存
            pageCache.put("changeFpsDimSet", SerializationUtils.toJsonString(set));
        }
        return set;
    }

    public Set<String> getRemoveDataRuleDimSet() {
        // 数据规则被移除的维度集合
        String removeDataRuleDimSetStr = pageCache.get("removeDataRuleDimSet");
        Set<String> removeDataRuleDimSet;
        if (StringUtils.isNotEmpty(removeDataRuleDimSetStr)) {
            removeDataRuleDimSet = SerializationUtils.fromJsonString(removeDataRuleDimSetStr, Set.class);
        } else {
            removeDataRuleDimSet = new HashSet<>(16);
            // 放缓存
            pageCache.put("removeDataRuleDimSet", SerializationUtils.toJsonString(removeDataRuleDimSet));
        }
        return removeDataRuleDimSet;
    }

    public Set<String> getRemoveFpsDimSet() {
        // 功能权限方案被置空的维度集合
        String setStr = pageCache.get("removeFpsDimSet");
        Set<String> set;
        if (StringUtils.isNotEmpty(setStr)) {
            set = SerializationUtils.fromJsonString(setStr, Set.class);
        } else {
            set = new HashSet<>(16);
            // 放缓存
            pageCache.put("removeFpsDimSet", SerializationUtils.toJsonString(set));
        }
        return set;
    }

    /**
     * Error details nested two levels deep. Unlike the assignment maps, the default is a bare
     * empty map with no seeded keys, so callers must handle a missing outer key.
     */
    public Map<String, Map<String, String>> getDataPermSettingErrorMap() {
        // 数据权限配置异常信息
        String dataPermSettingErrorMapStr = pageCache.get("dataPermSettingErrorMap");
        Map<String, Map<String, String>> dataPermSettingErrorMap;
        if (StringUtils.isNotEmpty(dataPermSettingErrorMapStr)) {
            dataPermSettingErrorMap = SerializationUtils.fromJsonString(dataPermSettingErrorMapStr, Map.class);
        } else {
            dataPermSettingErrorMap = new HashMap<>(16);
            // 放缓存
            pageCache.put("dataPermSettingErrorMap", SerializationUtils.toJsonString(dataPermSettingErrorMap));
        }
        return dataPermSettingErrorMap;
    }

    /**
     * Same read-or-seed pattern, with three nested levels of maps whose declared types are not
     * checked when the JSON is parsed.
     */
    public Map<String, Map<String, Map<String, String>>> getDataRuleSettingErrorMap() {
        // 数据规则配置异常信息
        String dataRuleSettingErrorMapStr = pageCache.get("dataRuleSettingErrorMap");
        Map<String, Map<String, Map<String, String>>> dataRuleSettingErrorMap;
        if (StringUtils.isNotEmpty(dataRuleSettingErrorMapStr)) {
            dataRuleSettingErrorMap = SerializationUtils.fromJsonString(dataRuleSettingErrorMapStr, Map.class);
        } else {
            dataRuleSettingErrorMap = new HashMap<>(16);
            // 放缓存
            pageCache.put("dataRuleSettingErrorMap", SerializationUtils.toJsonString(dataRuleSettingErrorMap));
        }
        return dataRuleSettingErrorMap;
    }

    /**
     * Same pattern for the fpSettingErrorMap key, whose value has the same three-level shape as
     * the data-rule error map.
     */
    public Map<String, Map<String, Map<String, String>>> getFPSettingErrorMap() {
        String settingErrorMapStr = pageCache.get("fpSettingErrorMap");
        Map<String, Map<String, Map<String, String>>> map;
        if (StringUtils.isNotEmpty(settingErrorMapStr)) {
            map = SerializationUtils.fromJsonString(settingErrorMapStr, Map.class);
        } else {
            map = new HashMap<>(16);
            pageCache.put("fpSettingErrorMap", SerializationUtils.toJsonString(map));
        }
        return map;
    }

    /**
     * Unlike the other getters, the cache key comes from the caller, and the empty default is
     * returned without being written back. Repeated misses therefore keep returning fresh empty
     * maps, and the key stays absent until the caller stores something.
     */
    public Map<String, List<String>> getFpsFromCache(String pgCacheKey) {
        Map<String, List<String>> resultMap = null;
        String jsonStr = pageCache.getBigObject(pgCacheKey);
        if (StringUtils.isEmpty(jsonStr)) {
            // A miss returns an insertion-ordered LinkedHashMap, while a hit returns whatever map
            // type the JSON parser builds. Ordering is thus guaranteed here only for the empty
            // case, where it has no effect.
            resultMap = new LinkedHashMap<>(8);
        } else {
            // The lists are declared as List of String but parsed without type information, so
            // their elements are whatever the parser produced for each JSON array entry.
            resultMap = SerializationUtils.fromJsonString(jsonStr, Map.class);
        }
        return resultMap;
    }
}
