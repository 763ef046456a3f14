/*
 * Role-editing form plugin that keeps one role's permission data in the page cache. It covers
 * field permission schemes, field permission rows read from perm_rolefieldperm, and data rules
 * under an old and a new model. Entity keys join entity number and app id as "entityNum@appId",
 * and the superclass helpers split them back apart. When the role has no primary key yet, the
 * "copy_role_id" show parameter is used as the role id, so a copied role starts from its source's
 * permissions. Field permission edits follow a read-cache, change, write-cache cycle, and most
 * deprecated data-rule methods only move JSON maps in and out of the page cache.
 */
package kd.bos.permission.formplugin.plugin;

import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.query.ChoiceFieldPageCustomQuery;
import kd.bos.permission.cache.util.DataRuleInfoSerializeUtil;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.permission.model.EntDataRuleInfo;
import kd.bos.permission.model.perm.req.field.ComRoleFieldPermSchemeReq;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * The page-cache accessors, userFuncPermTreeUtil, hasEnableOldDataRule and the entity-key helpers
 * are not declared here and are inherited from AssignPermPlugin.
 */
public class RoleEditNewPlugin extends AssignPermPlugin implements IBillPlugin, TreeNodeQueryListener {
    /**
     * logger.
     */
    private static final Log logger = LogFactory.getLog(RoleEditNewPlugin.class);


    /**
     * 用户角色配置#按角色赋权
     */
    private void fullBcFpsCacheMap(String pgcache_fps_str,
			boolean sensitive,Map<String, List<String>> fpsCacheMap,
			Set<String> appIdSet, Set<String> entNumSet, Set<String> hasSetEntityKeys, String roleId,
			String changeFlagKey,String pgcache_maychange_fps_str, boolean isCopyRole) {
		// 角色的field permission scheme
    	fpsCacheMap = ((null != fpsCacheMap) && !fpsCacheMap.isEmpty()) ? fpsCacheMap : userFuncPermTreeUtil.getFpsFromCache(pgcache_fps_str);
		// The request takes its sensitivity filter as a set of strings, so the boolean is mapped
		// to "1" or "0".
		String sensitiveStr = (sensitive == true) ? "1" : "0";
		// Only this one role is queried, narrowed to the given apps and entities; the two null
		// arguments leave those filters unset.
		ComRoleFieldPermSchemeReq req = new ComRoleFieldPermSchemeReq(Sets.newHashSet(roleId),
    			null, appIdSet, entNumSet,
    			null, Sets.newHashSet(sensitiveStr));
		Map<String, Set<String>> entAppIdFpsIdSetMap = PermRoleHelper.getEntAppIdFpsIdSetMap(req);
		// With no schemes found, the method returns before touching the page cache, so neither the
		// change flag nor the scheme cache is rewritten.
		if (null == entAppIdFpsIdSetMap || entAppIdFpsIdSetMap.isEmpty()) {
			return;
		}
		
		// 复制角色时，记录可能发生变化的字段权限方案
		Map<String, List<String>> mayChangeFpsMap = null;
		// The may-change map is loaded only when copying; otherwise it stays null, which is why
		// every later use is guarded by isCopyRole.
		if (isCopyRole) {
			mayChangeFpsMap = userFuncPermTreeUtil.getMayChangeFpsMap(pgcache_maychange_fps_str);
		}
    	// When the argument map was null or empty, fpsCacheMap now refers to the map read from the
    	// cache, so the caller sees the merge only through the page cache.
    	for (Map.Entry<String, Set<String>> entAppIdFpsIdSet : entAppIdFpsIdSetMap.entrySet()) {
    		String key = entAppIdFpsIdSet.getKey();
			Set<String> value = entAppIdFpsIdSet.getValue();
			if (StringUtils.isEmpty(key) || null == value || value.isEmpty()) {
				continue;
			}
			// Merges without duplicates: a cached list [a] and a queried set {a, b} give [a, b].
			List<String> list = fpsCacheMap.get(key);
			if (list == null) {
				list = new ArrayList<String>(10);
				fpsCacheMap.put(key, list);
			}
			for (String valueEle : value) {
				if (!list.contains(valueEle)) {
					list.add(valueEle);
				}
			}
			// The caller's set records every entity key filled here; keys skipped for empty ids or
			// empty sets are not added.
			hasSetEntityKeys.add(key);
			
			if (isCopyRole) {
				// The may-change list gets every scheme id found for the key.
				List<String> mayChangeFpsList = mayChangeFpsMap.computeIfAbsent(key, k -> new ArrayList<String>(10));
				mayChangeFpsList.addAll(value);
			}
		}
    	if (isCopyRole) {
    		// The change flag goes through the perm page cache util, but the may-change map is
    		// written with getPageCache(), so it must be read back from that cache.
    		getPermPageCacheUtil().put(changeFlagKey, "true");
    		getPageCache().putBigObject(pgcache_maychange_fps_str, SerializationUtils.toJsonString(mayChangeFpsMap));
    	}
    	// 字段权限方案写入页面缓存
    	getPermPageCacheUtil().putBigObject(pgcache_fps_str, SerializationUtils.toJsonString(fpsCacheMap));
	}




	/**
	 * 从页面缓存获取实体的数据规则（旧模型）
	 */
	@Deprecated
	private DataRuleInfo getDataRuleInfoFromCache(String entKey, StringBuilder hasLoadedFlag){
		// "dataRuleCache" holds one JSON map from entity key to that entity's rule, either as a
		// JSON string or as a nested object.
		String allDataRuleJsonStr = getPermPageCacheUtil().get("dataRuleCache");
		// On a cache miss the method writes an empty map and returns null, so later calls find the
		// map but no entry and also return null.
		if(StringUtils.isEmpty(allDataRuleJsonStr)){
			//如果数据权限缓存不存在，则初始化缓存
			Map<String, String> allDataRuleMap = new HashMap<String, String>();
			String allDataRuleMapJsonStr = SerializationUtils.toJsonString(allDataRuleMap);
			getPermPageCacheUtil().put("dataRuleCache", 
					allDataRuleMapJsonStr);
			return null;
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> entDataRuleMap = (Map<String, Object>) SerializationUtils.fromJsonString(allDataRuleJsonStr, Map.class);
		if(entDataRuleMap == null){
			return null;
		}
		//根据应用id和实体编码获取数据规则
		Object entDataRuleJsonObj = entDataRuleMap.get(entKey);
		if (entDataRuleJsonObj == null) {
			return null;
		}
		String entDataRuleJsonStr = null;
		// After the map is parsed, values may be strings or already-parsed objects; objects are
		// turned back into JSON so one parser handles both.
		if(entDataRuleJsonObj instanceof String){
			entDataRuleJsonStr = (String)entDataRuleJsonObj;
		}else {
			entDataRuleJsonStr = SerializationUtils.toJsonString(entDataRuleJsonObj);
		}
		
		if (StringUtils.isEmpty(entDataRuleJsonStr)) {
			return null;
		}
		// The "flag_EmptyData" marker means the entity was loaded and has no rule. Appending it to
		// the caller's builder is the only way to tell this case from "not loaded", since both
		// return null.
		if ("flag_EmptyData".equals(entDataRuleJsonStr)) {
			hasLoadedFlag.append("flag_EmptyData");
			return null;
		}
		// A rule that fails to parse is logged and treated like an absent one.
		try {
			DataRuleInfo dri = DataRuleInfoSerializeUtil.fromJsonStr(entDataRuleJsonStr);
			return dri;
		} catch (Exception e) {
			logger.warn("发现数据规则的方案内容存在问题：", e);
		}
		return null;
	}

    /**
     * 从页面缓存获取数据规则（新模型），缓存不存在时从数据加载并写入缓存
     */
    private DataRulesInfo getDataRulesInfoFromCache() {
        // The new model is cached as one serialized DataRulesInfo under its own key, separate from
        // the old per-entity map.
        String allDataRuleJsonStr = getPermPageCacheUtil().get("dataRuleCache_newModel");
        if (StringUtils.isEmpty(allDataRuleJsonStr)) {
            //如果数据权限缓存不存在，则初始化缓存
            DataRulesInfo drsi = getDataRulesInfoFromData();
            if (drsi == null) {
                drsi = new DataRulesInfo();
            }
            resetDrNewMdlCache(drsi);
            return drsi;
        }
        // The parsed value is returned as is and may be null; getEntDataRuleInfoFromCache turns
        // null into an empty DataRulesInfo.
        DataRulesInfo drsi = DataRuleInfoSerializeUtil.fromJsonStrForDataRulesInfoNewMdl(allDataRuleJsonStr);
        return drsi;
    }

    /**
     * Returns the first rule entry whose app id and entity number both equal those parsed from the
     * key, skipping null entries and entries with empty ids; null when nothing matches.
     */
    private EntDataRuleInfo getEntDataRuleInfoFromCache(String pEntKey) {
        DataRulesInfo drsi = getDataRulesInfoFromCache();
        if (drsi == null) {
            drsi = new DataRulesInfo();
        }
        List<EntDataRuleInfo> entDrInfos = drsi.getEntDataRuleInfos();
        if (entDrInfos == null || entDrInfos.isEmpty()) {
            return null;
        }
        String pEntNum = getEntityNumFromEntityKey(pEntKey);
        String pAppId = getAppIdFromEntityKey(pEntKey);
        for (EntDataRuleInfo edri : entDrInfos) {
            if (edri == null) {
                continue;
            }
            String appId = edri.getAppId();
            String entNum = edri.getEntityNum();
            if (StringUtils.isEmpty(appId) || StringUtils.isEmpty(entNum)) {
                continue;
            }
            if (!Objects.equals(pAppId, appId) || !Objects.equals(pEntNum, entNum)) {
                continue;
            }

            return edri;
        }
        return null;
    }

    /**
     * <strong>说明</strong>:
     * <p>字段权限
     */
    protected Map<String, List<Map<String, String>>> getFieldPermInfoFromData(Map<String, List<Map<String, String>>> fieldPermInfoMap, String entityKey) {
        //获取当前角色id，新建时取复制来源角色id
        String roleId = (String)this.getModel().getDataEntity().getPkValue();
        // For a new role the copy source's id is used; with neither, roleId stays empty and the
        // query below matches on that value.
        if (StringUtils.isEmpty(roleId)) {
            String copyRoleId = (String) this.getView().getFormShowParameter().getCustomParam("copy_role_id");
            if (StringUtils.isNotEmpty(copyRoleId)) {
                roleId = copyRoleId;
            }
        }
        String entityNum = getEntityNumFromEntityKey(entityKey);
        // The "root" node has no field permissions; a new empty map is returned and the passed-in
        // map is left unfilled.
        if (entityNum.equals("root")) {
            return new HashMap<String, List<Map<String, String>>>(1);
        }
        return this.getFieldPermInfoFromData(fieldPermInfoMap, entityKey, roleId);
    }

    /**
     * <strong>说明</strong>:
     * <p>字段权限
     */
    protected Map<String, List<Map<String, String>>> getFieldPermInfoFromData(
            Map<String, List<Map<String, String>>> fieldPermInfoMap, String entityKey, String roleId) {
        String entityNum = getEntityNumFromEntityKey(entityKey);
        String appId = getAppIdFromEntityKey(entityKey);
        // A null argument is replaced by a new map, so callers must use the returned map.
        if (fieldPermInfoMap == null) {
            fieldPermInfoMap = new HashMap<String, List<Map<String, String>>>();
        }
        // The entity's field metadata is loaded once per call to turn each field number into a
        // display name.
        List<Map<String, String>> fieldInfoList = getFieldInfoList(entityNum);
        //select fields
        StringBuilder selFieldBuilder
                = new StringBuilder("fieldperm.fieldrule.entitytype").append(',')
                .append("fieldperm.fieldrule.fieldname").append(',')
                .append("fieldperm.fieldrule.rowcondition");
        // Loads the role's field-permission objects limited to this role, this entity and this
        // app.
        DynamicObject[] arrDObj = BusinessDataServiceHelper.load("perm_rolefieldperm",
                selFieldBuilder.toString(), new QFilter[]{
                        new QFilter("role", "=", roleId),
                        new QFilter("fieldperm.fieldrule.entitytype", "=", entityNum),
                        new QFilter("fieldperm.fieldrule.bizapp", "=", appId)
                }
        );
        // Only the first loaded object is read. Its entity key gets a fresh list that is filled
        // afterwards, and any earlier list for that key is dropped. When nothing loads, the map
        // keeps whatever it already held.
        if (arrDObj != null && arrDObj.length > 0) {
            List<Map<String, String>> fieldPermList = new ArrayList<>();
            fieldPermInfoMap.put(entityKey, fieldPermList);
            DynamicObject dObj = arrDObj[0];
            DynamicObjectCollection doc = dObj.getDynamicObjectCollection("fieldperm.fieldrule");
            if (doc != null) {
                for (DynamicObject fieldRow : doc) {
                    //判断单据实体是否为该角色查询的实体
                    String tempEntityNum = fieldRow.getString("entitytype.id");
                    String tempAppId = fieldRow.getString("bizapp.id");
                    String tempEntityKey = tempEntityNum + "@" + tempAppId;
                    if (!entityKey.equals(tempEntityKey)) {
                        continue;
                    }
                    String fieldNum = fieldRow.getString("fieldname");
                    //根据字段标识获取字段名称
                    String fieldName = findFieldName(fieldInfoList,fieldNum);
                    String rowCondition = fieldRow.getString("rowcondition");
                    // Rule "10" sets not-allow-query and "20" sets not-allow-edit; e.g. "20" gives
                    // query "false" and edit "true", and any other value leaves both "false".
                    String notAllowQuery = "10".equals(rowCondition) ? "true" : "false";
                    String notAllowEdit = "20".equals(rowCondition) ? "true" : "false";
                    // Each row becomes a flat string map under the fieldperm_* keys that the cache
                    // and tree code read.
                    Map<String, String> fieldInfoMap = new HashMap<>();
                    fieldInfoMap.put("fieldperm_fieldnum", fieldNum);
                    fieldInfoMap.put("fieldperm_fieldname", fieldName);
                    fieldInfoMap.put("fieldperm_rowcondition", rowCondition);
                    fieldInfoMap.put("fieldperm_not_allow_query", notAllowQuery);
                    fieldInfoMap.put("fieldperm_not_allow_edit", notAllowEdit);
                    fieldPermList.add(fieldInfoMap);
                }
            }
        }
        return fieldPermInfoMap;
    }

    /**
     * Report forms get their property list from the report metadata, other forms from the parsed
     * main entity type. Any exception is logged and yields an empty list, so names then come from
     * findFieldName over no entries.
     */
    private static List<Map<String, String>> getFieldInfoList(String entityNum) {

        try {
            FormConfig formConfig = FormMetadataCache.getFormConfig(entityNum);
            if (null != formConfig && Objects.equals("report", formConfig.getModelType())) {
                return FormHelper.getReportPropertyMapList(entityNum, null, null);
            } else {
                MainEntityType met = EntityMetadataCache.getDataEntityType(entityNum);
                return new ChoiceFieldPageCustomQuery().parseProperty(met);
            }
        } catch (Exception e) {
            logger.warn("RoleEditNewPlugin.getFieldInfoList error", e);
        }

        return new ArrayList<>(1);
    }

    @Override
    protected void fillFieldPermListBySelField(Map<String, Object> map) {
        // The cached map is changed in place during filling and then written back, so changes made
        // while filling are kept.
        Map<String, List<Map<String, String>>> fieldPermCache = getFieldPermInfoFromCache();
        fillFieldPermListByEntityCache(map, "tree_fieldperm", fieldPermCache);
        //设置to页面缓存
        setFieldPermInfoToCache(fieldPermCache);
    }

    @Override
    protected void modifyFieldPermCache(String appId, String entityNum, String fieldNum, String entryFieldKey, Object value) {
        Map<String, List<Map<String, String>>> entityCache = getFieldPermInfoFromCache();
        // Builds the key in the same entityNum@appId form used for every cache entry.
        String entityKey = entityNum + "@" + appId;
        modifyFieldPermCacheByEntity(entityCache, entityKey, fieldNum, entryFieldKey, value);
        setFieldPermInfoToCache(entityCache);
    }

    /**
     * 保存字段权限
     *
     * @param roleId 角色主键
     */
    @Override
    @Deprecated
    protected void saveFieldPerm(String roleId) {
    }

    /**
     * 保存之前的数据权限RULE数据到页面缓存
     */
    @Override
    @Deprecated
    @SuppressWarnings("unchecked")
    protected void recordPreviousDataPerm() {
        // The node id is expected to have been cached when focus last changed; only entity nodes,
        // whose ids contain "#entity", carry data permissions.
        String previousFocusNodeId = getPermPageCacheUtil().get("pagecache_dataperm_previous_focusNode");
        //仅处理之前选中的是实体节点的情况
        if (previousFocusNodeId == null || !previousFocusNodeId.contains("#entity")) {
            return;
        }
        String dataPermCache = getPermPageCacheUtil().get("dataPermCache");
        if (StringUtils.isEmpty(dataPermCache)) {
            return;
        }
        //同步之前的数据权限数据到缓存中
        Map<String, Object> ruleMap = (Map<String, Object>) SerializationUtils.fromJsonString(dataPermCache, Map.class);
        // An orgId entry holding one empty string is added before the map is passed to
        // checkAndUpdateDataPermStatus.
        ruleMap.put("orgId", new String[]{""});
        checkAndUpdateDataPermStatus(previousFocusNodeId, ruleMap);
    }

    /**
     * 保存数据权限数据到页面缓存
     *
     * @param focusNodeId 节点id
     * @param dataPermJson 数据权限信息（JSON格式）
     */
    @Override
    @Deprecated
    @SuppressWarnings("unchecked")
    protected void recordDataPermToCache(String focusNodeId, String dataPermJson, String dataStatus, String orgId) {
        String jsonRuleMap = getPermPageCacheUtil().get("dataPermCache");
        Map<String, String[]> ruleMap = (Map<String, String[]>) SerializationUtils.fromJsonString(jsonRuleMap, Map.class);
        // Each node id maps to a two-element array of rule JSON and status; a later call for the
        // same node replaces the earlier pair.
        ruleMap.put(focusNodeId, new String[]{dataPermJson, dataStatus});
        getPermPageCacheUtil().put("dataPermCache",
                SerializationUtils.toJsonString(ruleMap));
    }

    /**
     * @return 所有用户配置的数据权限数据
     */
    @Override
    @Deprecated
    @SuppressWarnings("unchecked")
    protected Map<String, Object> loadAllEntityDataPermFromPageCache() {
        // With the old data-rule model disabled, callers always get an empty map rather than
        // cached data.
        if (!hasEnableOldDataRule) {
            return new HashMap<>(8);
        }
        String jsonRuleMap = getPermPageCacheUtil().get("dataPermCache");
        Map<String, Object> ruleMap = null;
        // An empty cache string makes the method return null, unlike the empty map returned when
        // the old model is off.
        if (StringUtils.isNotEmpty(jsonRuleMap)) {
            ruleMap = (Map<String, Object>) SerializationUtils.fromJsonString(jsonRuleMap, Map.class);
        }
        return ruleMap;
    }

    /**
     * 加载实体数据权限
     *
     * @param focusNodeId 节点id
     * @return 数据权限数据
     */
    @Override
    @Deprecated
    protected String loadDataPermFromDb(String focusNodeId) {
        //获取当前角色id，新建时取复制来源角色id
        String roleId = (String)this.getModel().getDataEntity().getPkValue();
        // Uses the same copy-source fallback as the field-permission loader, so a copied role
        // shows the source role's data permission.
        if (StringUtils.isEmpty(roleId)) {
            String copyRoleId = (String) this.getView().getFormShowParameter().getCustomParam("copy_role_id");
            if (StringUtils.isNotEmpty(copyRoleId)) {
                roleId = copyRoleId;
            }
        }
        return loadDataPermFromDb(focusNodeId, roleId);
    }



    @Deprecated
    protected String loadDataPermFromDb(String focusNodeId, String roleId) {
        // Both ids are required; either one empty gives null without querying.
        if (StringUtils.isEmpty(roleId) || StringUtils.isEmpty(focusNodeId)) {
            return null;
        }
        // The node id carries both entity number and app id, and they are joined into the num@app
        // key used by the detail query.
        String entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(focusNodeId);
        String appId = AllFuncPermTreeUtil.getAppIdFromNodeId(focusNodeId);
        String entityKey = entityNum + "@" + appId;
        StringBuilder sbSelFields = new StringBuilder("datapermid").append(", ").append("inheritmode").append(", ").append("role");
        DynamicObject[] arrRoleDataPerm
                = BusinessDataServiceHelper.load("perm_roledataperm",
                sbSelFields.toString(), new QFilter[]{
                        new QFilter("role.id", "=", roleId),
                        new QFilter("datapermid.entitytypelist.entitytype", "=", entityNum),
                        new QFilter("datapermid.entitytypelist.bizapp", "=", appId)
                });
        if (arrRoleDataPerm == null || arrRoleDataPerm.length == 0) {
            return null;
        }
        // Only the first matching role data-permission record is used.
        DynamicObject roleDataPerm = arrRoleDataPerm[0];
        if (roleDataPerm == null) {
            return null;
        }
        DynamicObject dataPerm = (DynamicObject)roleDataPerm.get("datapermid");
        if (dataPerm == null) {
            return null;
        }
        // The single data-permission id is wrapped in a list because queryDataPermDetailById takes
        // a list, and the filter JSON it returns is passed straight back.
        String dataPermId = (String)dataPerm.get("id");
        List<String> dataPermIds = new ArrayList<>();
        dataPermIds.add(dataPermId);
        String filterConditionJson = queryDataPermDetailById(dataPermIds, entityKey);
        return filterConditionJson;
    }

   

    /**
     * 保存数据权限，已不再执行任何保存，始终返回true
     *
     * @param roleId 角色id
     * @param influencedUser 受影响用户集合
     * @return 保存是否成功
     */
    @Deprecated
    protected boolean saveDataRule(String roleId, List<Long> influencedUser) {
        boolean saveSuc = true;
        return saveSuc;
    }
}
