/*
 * Checks, for a batch of business objects, whether each one has the requested operation and all
 * requested fields, and records the outcome per object as a Result with a localized failure
 * message. match() loads the object types from cache and runs the checks on each one. When more
 * than BATCH_LIMIT objects are given, it first loads each object's inheritance path and the set of
 * matched templates. An object with a matched template among its ancestors is accepted without its
 * own checks. The template matches are computed from the combo items of the template property and,
 * when a page cache is given, stored there under a key built from the operation and the fields.
 */
package kd.bos.permission.formplugin.oprule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.MulComboProp;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.OperationHelper;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 批量执行业务对象匹配特殊数据权限规则
 */
public class OperationRuleMatcher {

    private static final Log log = LogFactory.getLog(OperationRuleMatcher.class);

    private Set<String> entityNumbers;
    private String operation;
    private Set<String> fields;
    private IPageCache pageCache;
    /**
     * Keyed by entity number and returned directly by match(), so calling match() again adds to or
     * overwrites the same map.
     */
    private Map<String, OperationRuleMatcher.Result> resultMap;

    /**
     * 内置模板对应的操作
     */
    private Map<String, String> publicRuleOperationMap;

    /**
     * 内置模板对应的字段
     */
    private Map<String, IDataEntityProperty> publicRuleFieldMap = null;

    /**
     * 业务对象数量超过该值时，先按继承的模板对象进行匹配
     */
    private static final int BATCH_LIMIT = 20;

    /**
     * 缓存匹配的模板对象
     */
    private static final String CACHE_MATCHED_TEMPLATES = "matchedTemplates";

    /**
     * 批量执行业务对象匹配特殊数据权限规则
     *
     * @param entityNumbers 业务对象集合
     * @param operation     操作
     * @param fields        字段
     */
    public OperationRuleMatcher(Set<String> entityNumbers, String operation, Set<String> fields) {
        this(entityNumbers, operation, fields, null);
    }

    /**
     * 批量执行业务对象匹配特殊数据权限规则
     *
     * @param entityNumbers 业务对象集合
     * @param operation     操作
     * @param fields        字段
     */
    public OperationRuleMatcher(Set<String> entityNumbers, String operation, Set<String> fields, IPageCache pageCache) {
        this.entityNumbers = entityNumbers;
        this.operation = operation;
        this.fields = fields;
        this.pageCache = pageCache;
        // entityNumbers must be non-null here, because size() is called before match() gets to
        // check for an empty set.
        this.resultMap = new HashMap<>(entityNumbers.size());
    }

    /**
     * Objects that load successfully get a Result from their own entity object. Requested numbers
     * that the cache does not return get a failed "does not exist" Result, so every requested
     * number ends up in the returned map.
     */
    public Map<String, OperationRuleMatcher.Result> match() {
        if (CollectionUtils.isEmpty(entityNumbers)) {
            return resultMap;
        }

        log.info("开始批量执行业务对象匹配特殊数据权限规则：" + entityNumbers.size());
        final Map<String, List<String>> entityHierarchyMap;
        final Map<String, String> matchEntityMap;
        // For example, 21 objects take this branch and 20 do not. With the empty maps,
        // isTemplateMatched always returns false, so every object is checked on its own.
        if (entityNumbers.size() > BATCH_LIMIT) {
            entityHierarchyMap = this.getEntityHierarchy();
            matchEntityMap = this.getMatchedTemplates();
        } else {
            entityHierarchyMap = new HashMap<>(0);
            matchEntityMap = new HashMap<>(0);
        }

        // Operation info for every requested number is fetched in one call and shared by all the
        // per-object checks. An object with no entry here fails as a query failure.
        Map<String, Map<String, String>> operationTypeInfoMap = OperationHelper.getOperationTypeInfoMap(entityNumbers, null);
        List<String> compareEntityNumbers = new ArrayList<>(entityNumbers);
        Map<Object, DynamicObject> entityObjectMap = BusinessDataServiceHelper.loadFromCache(compareEntityNumbers.toArray(), "bos_objecttype");
        for (Map.Entry<Object, DynamicObject> entry : entityObjectMap.entrySet()) {
            DynamicObject entityObj = entry.getValue();
            Result result = new Result(entityObj);
            resultMap.put(result.getEntityNumber(), result);

            // A template match leaves the result in its initial successful state and skips the
            // operation and property checks.
            if (this.isTemplateMatched(result.getEntityNumber(), entityHierarchyMap, matchEntityMap)) {
                continue;
            }

            // The boolean result is ignored, because a failed check records itself in the result
            // through fail().
            this.isEntityMatched(result.getEntityNumber(), result, operationTypeInfoMap);
        }

        // Fewer loaded objects than requested numbers means some numbers were not found. removeAll
        // leaves exactly those numbers, matched against the loaded map's keys.
        if (compareEntityNumbers.size() > entityObjectMap.size()) {
            compareEntityNumbers.removeAll(entityObjectMap.keySet());
            for (String entityNumber : compareEntityNumbers) {
                // With a null entity object the constructor sets no entity number, so it is set
                // explicitly. getEntityObject() stays null for these results.
                Result result = new Result(null);
                resultMap.put(entityNumber, result);

                result.setEntityNumber(entityNumber);
                result.fail(String.format(ResManager.loadKDString("“%1$s”业务对象不存在。", "OperationRuleMatcher_6", "bos-permission-formplugin", new Object[0]), entityNumber));
            }
        }

        log.info("完成批量执行业务对象匹配特殊数据权限规则：" + resultMap.size());
        return resultMap;
    }

    /**
     * 获取实体关系
     *
     * @return 实体对应父类实体图
     */
    private Map<String, List<String>> getEntityHierarchy() {
        // Builds one "?" placeholder per number, so the values are bound as parameters rather than
        // written into the SQL text.
        StringJoiner sqlParams = new StringJoiner(",");
        List<Object> params = new ArrayList<>(entityNumbers.size());
        entityNumbers.forEach(entityNumber -> {
            sqlParams.add("?");
            params.add(entityNumber);
        });

        final Map<String, List<String>> entityHierarchyMap = new HashMap<>(sqlParams.length());
        DB.query(DBRoute.meta, String.format("select fnumber,finheritpath from t_meta_entitydesign where fnumber in (%s)", sqlParams), params.toArray(), rs -> {
            while (rs.next()) {
                String inheritPath = rs.getString("finheritpath");
                // Entities with no inheritance path get no map entry, so isTemplateMatched returns
                // false for them.
                if (inheritPath == null) {
                    continue;
                }

                // Blank segments from leading, trailing or doubled commas are dropped. For
                // example, ",a,,b" gives [a, b].
                String[] splitPathArr = inheritPath.split(",");
                List<String> paths = new ArrayList<>();
                for (String path : splitPathArr) {
                    if (StringUtils.isNotBlank(path)) {
                        paths.add(path);
                    }
                }

                if (!paths.isEmpty()) {
                    entityHierarchyMap.put(rs.getString("fnumber"), paths);
                }
            }
            // The callback's return value is not used; the map is filled as a side effect.
            return "";
        });

        return entityHierarchyMap;
    }

    /**
     * 获取特殊规则模板对象的实体对象
     */
    private Map<String, String> getMatchedTemplates() {
        // The key combines a constant prefix, the operation and the fields set's string form.
        // Different operation or field criteria therefore never share a cached result.
        StringJoiner cacheKey = new StringJoiner("@@");
        cacheKey.add(CACHE_MATCHED_TEMPLATES);
        cacheKey.add(operation);
        cacheKey.add(String.valueOf(fields));
        String cacheMatchEntities = (pageCache == null ? null : pageCache.get(cacheKey.toString()));
        if (cacheMatchEntities != null) {
            // A cached value is deserialized as a raw Map and returned without being recomputed.
            return SerializationUtils.fromJsonString(cacheMatchEntities, Map.class);
        }

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("perm_opruleassign_batch");
        // Each item value is expected in the form "entityNumber@@key". Items that split into
        // anything other than two parts are skipped in both passes.
        List<ValueMapItem> templateItems = ((MulComboProp) dataEntityType.getProperty("template")).getComboItems();
        Map<String, String> matchEntityMap = new HashMap<>(templateItems.size());
        // The first pass only collects entity numbers, so operation info for all templates is
        // fetched in a single call.
        Set<String> entNumSet = new HashSet<>(8);
        for (ValueMapItem item : templateItems) {
            String[] entityInfo = item.getValue().split("@@");
            if (entityInfo.length != 2) {
                continue;
            }
            String entityNumber = entityInfo[0];
            entNumSet.add(entityNumber);
        }
        Map<String, Map<String, String>> operationTypeInfoMap = OperationHelper.getOperationTypeInfoMap(entNumSet, null);
        for (ValueMapItem item : templateItems) {
            String[] entityInfo = item.getValue().split("@@");
            if (entityInfo.length != 2) {
                continue;
            }

            String entityNumber = entityInfo[0];
            // The operation-rule entity itself always counts as matched. Other template entities
            // are checked with a null result, so failures record no message.
            if (PermFormCommonUtil.getOperationRuleEntity().equals(entityNumber) ||
                    this.isEntityMatched(entityNumber, null, operationTypeInfoMap)) {
                // The second part of the item value is the map key that isTemplateMatched compares
                // with inheritance path entries.
                matchEntityMap.put(entityInfo[1], entityNumber);
            }
        }

        // Without a page cache, the matches are recomputed on every match() call.
        if (pageCache != null) {
            pageCache.put(cacheKey.toString(), SerializationUtils.toJsonString(matchEntityMap));
        }
        return matchEntityMap;
    }

    /**
     * Properties are checked only after the operation passes, so a result receives at most one
     * failure message.
     */
    private boolean isEntityMatched(String entity, Result result, Map<String, Map<String, String>> operationTypeInfoMap) {
        if (!this.isOperationMatched(entity, result, operationTypeInfoMap)) {
            return false;
        }

        return this.isPropertyMatched(entity, result);
    }

    private boolean isOperationMatched(String entity, Result result, Map<String, Map<String, String>> operationTypeInfoMap) {
        // A blank operation imposes no constraint, so every entity passes this check.
        if (StringUtils.isBlank(operation)) {
            return true;
        }

        // This local variable shadows the field; this.operation is the key being looked up.
        Map<String, String> operation = operationTypeInfoMap.get(entity);
        if (operation == null) {
            if (result != null) {
                result.fail(String.format(ResManager.loadKDString("“%1$s”业务对象查询失败，请联系管理员处理。", "OperationRuleMatcher_1", "bos-permission-formplugin", new Object[0]), result.getEntityObject().getString("name")));
            }
        } else if (operation.containsKey(this.operation)) {
            return true;
        } else {
            if (result != null) {
                // The display name is taken from the operation-rule entity's operations. When it
                // is unknown, the message shows only the key.
                String operationName = getPublicRuleOperationMap().get(this.operation);
                if (operationName == null) {
                    result.fail(String.format(ResManager.loadKDString("“%1$s”不存在“%2$s”操作。", "OperationRuleMatcher_2", "bos-permission-formplugin", new Object[0]), result.getEntityObject().getString("name"), this.operation));
                } else {
                    result.fail(String.format(ResManager.loadKDString("“%1$s”不存在“%2$s（%3$s）”操作。", "OperationRuleMatcher_3", "bos-permission-formplugin", new Object[0]), result.getEntityObject().getString("name"), operationName, this.operation));
                }
            }
        }

        // Reached both when the entity's operation info is missing and when the operation is
        // absent.
        return false;
    }

    private boolean isPropertyMatched(String entity, Result result) {
        // Null or empty fields impose no constraint.
        if (CollectionUtils.isEmpty(fields)) {
            return true;
        }

        // A null map means the metadata lookup threw an exception, which is reported as a query
        // failure.
        Map<String, IDataEntityProperty> fieldMap = getAllFields(entity);
        if (fieldMap == null) {
            if (result != null) {
                result.fail(String.format(ResManager.loadKDString("“%1$s”业务对象查询失败，请联系管理员处理。", "OperationRuleMatcher_1", "bos-permission-formplugin", new Object[0]), result.getEntityObject().getString("name")));
            }

            return false;
        }

        // Stops at the first missing field, so the message names only that field. For example,
        // with fields {a, b} and a missing, only a is reported, depending on the set's iteration
        // order.
        for (String filterProp : fields) {
            if (fieldMap.get(filterProp) != null) {
                continue;
            }

            if (result != null) {
                IDataEntityProperty property = getPublicRuleFieldMap().get(filterProp);
                if (property == null) {
                    result.fail(String.format(ResManager.loadKDString("“%1$s”不存在“%2$s”属性。", "OperationRuleMatcher_4", "bos-permission-formplugin", new Object[0]), result.getEntityObject().getString("name"), filterProp));
                } else {
                    result.fail(String.format(ResManager.loadKDString("“%1$s”不存在“%2$s（%3$s）”属性。", "OperationRuleMatcher_5", "bos-permission-formplugin", new Object[0]), result.getEntityObject().getString("name"), property.getDisplayName(), filterProp));
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Returns true if any ancestor in the entity's inheritance path is a key of matchEntityMap.
     */
    private boolean isTemplateMatched(String entityNumber, Map<String, List<String>> entityHierarchyMap, Map<String, String> matchEntityMap) {
        List<String> paths = entityHierarchyMap.get(entityNumber);
        if (CollectionUtils.isEmpty(paths)) {
            return false;
        }

        for (String path : paths) {
            if (matchEntityMap.containsKey(path)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Lazily loaded once per matcher. A failed load is replaced with an empty map, so it is not
     * retried and lookups never see null.
     */
    private Map<String, String> getPublicRuleOperationMap() {
        if (this.publicRuleOperationMap == null) {
            this.publicRuleOperationMap = getOperation(PermFormCommonUtil.getOperationRuleEntity());
            if (this.publicRuleOperationMap == null) {
                this.publicRuleOperationMap = new HashMap<>(0);
            }
        }

        return this.publicRuleOperationMap;
    }

    /**
     * Same lazy pattern as the operation map, built from the operation-rule entity's fields.
     */
    private Map<String, IDataEntityProperty> getPublicRuleFieldMap() {
        if (this.publicRuleFieldMap == null) {
            this.publicRuleFieldMap = getAllFields(PermFormCommonUtil.getOperationRuleEntity());
            if (this.publicRuleFieldMap ==null) {
                this.publicRuleFieldMap = new LinkedHashMap<>(0);
            }
        }

        return this.publicRuleFieldMap;
    }

    /**
     * Any exception is swallowed and turned into null; callers treat null as "not available".
     */
    private Map<String, String> getOperation(String entity) {
        try {
            return OperationHelper.getOperationInfoMap(entity);
        } catch (Exception e) {
            return null;
        }
    }

    private Map<String, IDataEntityProperty> getAllFields(String entity) {
        try {
            return EntityMetadataCache.getDataEntityType(entity).getAllFields();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A Result starts as successful, and only fail() or setSuccess() change that.
     */
    public static class Result {
        private boolean success = true;
        private String entityNumber;
        private DynamicObject entityObject;
        private String message;

        public Result(DynamicObject entityObject) {
            this.entityObject = entityObject;
            if (entityObject != null) {
                // The entity number is the primary key's string form; it stays null when no entity
                // object is given.
                this.entityNumber = entityObject.getPkValue().toString();
            }
        }

        public void fail(String message) {
            this.success = false;
            // A later failure overwrites an earlier message, so only the last message is kept.
            this.message = message;
        }

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public String getEntityNumber() {
            return entityNumber;
        }

        public void setEntityNumber(String entityNumber) {
            this.entityNumber = entityNumber;
        }

        public DynamicObject getEntityObject() {
            return entityObject;
        }

        public void setEntityObject(DynamicObject entityObject) {
            this.entityObject = entityObject;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        @Override
        public String toString() {
            return "Result{" +
                    "success=" + success +
                    ", entityNumber='" + entityNumber + '\'' +
                    ", message='" + message + '\'' +
                    '}';
        }
    }
}
