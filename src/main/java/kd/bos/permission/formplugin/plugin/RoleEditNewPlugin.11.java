/*
 * Role edit form plugin that loads a role's permission data into the page and works out, per role
 * id, which stored permission records must be deleted and which must be added. afterCreateNewData
 * and afterLoadData fill the page cache and base info, then call sendActionReFresh with
 * "afterCreateNew" or "afterLoad". clientCallBack branches on those same names to load the tree
 * and the rest of the page. The private getWillDelAndAdd helpers read page cache state, and for
 * field and function permissions also the role's stored data through PermRoleHelper. They append
 * their results into caller-supplied maps keyed by role id, so one caller can collect all four
 * kinds of change before applying them.
 */
package kd.bos.permission.formplugin.plugin;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.FieldPermSchemeHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.enums.EnumsDataChangeType;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.permission.model.EntDataRuleInfo;
import kd.bos.permission.model.perm.ComRoleFieldPermScheme;
import kd.bos.permission.model.perm.FieldPerm;
import kd.bos.permission.model.perm.FieldPermScheme;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.NewDrPrPerm;
import kd.bos.permission.model.perm.PermItem;
import kd.bos.permission.model.perm.comrole.ComRoleFieldPerm;
import kd.bos.permission.model.perm.comrole.ComRoleFuncPerm;
import kd.bos.util.StringUtils;

/**
 * Page cache helpers, userFuncPermTreeUtil and the load methods used below are not declared here
 * and come from AssignPermPlugin.
 */
public class RoleEditNewPlugin extends AssignPermPlugin implements IBillPlugin, TreeNodeQueryListener {

    /**
     * Shared by all instances; it records the unexpected data rule change type and runtime
     * failures swallowed in clientCallBack.
     */
    private static final Log logger = LogFactory.getLog(RoleEditNewPlugin.class);


    /**
     *  根据缓存中数据规则的变更类型, 计算待删除和待新增的操作权限数据规则与基础资料属性数据规则.
     *  function:
     * 		=) ADD：只计算新加的数据规则.
     * 		=) UPDATE：按实体及每条规则的变更类型, 分别放入待删除或待新增集合.
     */
    private void getWillDelAndAddNewDrMdl(String roleId,
                                          Map<String, List<NewDrPerm>> willDelDrPermMap,
                                          Map<String, List<NewDrPerm>> willAddDrPermMap,
                                          Map<String, List<NewDrPrPerm>> willDelDrPrMap,
                                          Map<String, List<NewDrPrPerm>> willAddDrPrMap) {

        // Data rule edits are held in the page cache as one DataRulesInfo. Its top-level change
        // type picks the branch below, while the per-entity and per-rule change types are read
        // only in the UPDATE branch.
        DataRulesInfo dataRulesInfoFromCache = this.getDataRulesInfoFromCache();

        EnumsDataChangeType dataChangeType = dataRulesInfoFromCache.getDataChangeType();

        List<EntDataRuleInfo> edriInfos = dataRulesInfoFromCache.getEntDataRuleInfos();

        // With no entity rules there is nothing to add or delete, so the output maps are left
        // untouched.
        if (edriInfos == null || edriInfos.isEmpty()) {
            return;
        }

        // 默认非修改状态.
        if (EnumsDataChangeType.DEFAULT.equals(dataChangeType)) {
            // Neither map is touched here, so callers get empty results for a rule set that was
            // not edited.
            return;

            // 不应该出现的.
        } else if (EnumsDataChangeType.DEL.equals(dataChangeType)) {
            // A whole-set DEL is not turned into deletions; it is only logged and produces no
            // entries.
            logger.error("getWillDelAndAddNewDrMdl(): unexpected dataChangeType:[" + dataChangeType + "]");
            return;

        } else if (EnumsDataChangeType.ADD.equals(dataChangeType)) {


            // In ADD every rule with a non-zero id is queued as new, and the entity and rule
            // change types are ignored.
            for (EntDataRuleInfo entDataRule : edriInfos) {

                if (entDataRule == null) {
                    continue;
                }

                List<EntDataRuleInfo.PermItemsDataRule> permItemsDataRule = entDataRule.getPermItemsDataRule();
                List<EntDataRuleInfo.BdPropsDataRule> bdPropsDataRule = entDataRule.getBdPropsDataRule();

                // Entities with no rules of either kind are skipped.
                if (CollectionUtils.isEmpty(permItemsDataRule)
                        && CollectionUtils.isEmpty(bdPropsDataRule)) {
                    continue;
                }

                String appId = entDataRule.getAppId();
                String entNum = entDataRule.getEntityNum();


                // 操作权限数据规则--新增.
                for (EntDataRuleInfo.PermItemsDataRule pidr : permItemsDataRule) {

                    if (pidr == null) {
                        continue;
                    }

                    String permItemId = pidr.getPermItemId();
                    DataRuleInfo dataRule = pidr.getDataRule();

                    // Rules whose id is 0 never become records.
                    if (dataRule != null && dataRule.getId() != 0) {
                        NewDrPerm newDrPerm = new NewDrPerm();
                        newDrPerm.setAppId(appId);
                        newDrPerm.setEntityNumber(entNum);
                        newDrPerm.setPermItemId(permItemId);
                        newDrPerm.setDataRuleId(dataRule.getId());

                        // All records go into one list under the single roleId key. The capacity
                        // of 8 is only an initial size. Duplicates are not filtered, so the same
                        // rule listed twice yields two records.
                        willAddDrPermMap.computeIfAbsent(roleId, k -> new ArrayList<>(8)).add(newDrPerm);
                    }

                }


                // 基础资料属性权限数据规则--新增.
                for (EntDataRuleInfo.BdPropsDataRule bdpdr : bdPropsDataRule) {

                    if (bdpdr == null) {
                        continue;
                    }

                    String propKey = bdpdr.getPropKey();
                    String propEntNum = bdpdr.getPropEntNum();
                    DataRuleInfo dataRule = bdpdr.getDataRule();

                    if (dataRule != null && dataRule.getId() != 0) {
                        NewDrPrPerm newDrPr = new NewDrPrPerm();
                        newDrPr.setAppId(appId);
                        newDrPr.setEntityNumber(entNum);
                        newDrPr.setPropKey(propKey);
                        newDrPr.setPropEntNum(propEntNum);
                        newDrPr.setDataRuleId(dataRule.getId());

                        // Property rules also keep propKey and propEntNum, so the same data rule
                        // on two properties gives two separate records.
                        willAddDrPrMap.computeIfAbsent(roleId, k -> new ArrayList<>(8)).add(newDrPr);
                    }

                }
            }

            return;

        } else if (EnumsDataChangeType.UPDATE.equals(dataChangeType)) {


            // In UPDATE each rule is sorted by its own change type, and an entity-level DEL
            // overrides that type.
            for (EntDataRuleInfo entDataRule : edriInfos) {

                if (entDataRule == null) {
                    continue;
                }

                List<EntDataRuleInfo.PermItemsDataRule> permItemsDataRule = entDataRule.getPermItemsDataRule();
                List<EntDataRuleInfo.BdPropsDataRule> bdPropsDataRule = entDataRule.getBdPropsDataRule();

                if (CollectionUtils.isEmpty(permItemsDataRule)
                        && CollectionUtils.isEmpty(bdPropsDataRule)) {
                    continue;
                }

                String appId = entDataRule.getAppId();
                String entNum = entDataRule.getEntityNum();
                EnumsDataChangeType entDrChangeType = entDataRule.getDataChangeType();

                // When the whole entity is marked DEL, every rule under it is queued for deletion
                // whatever its own type. For example, a rule marked ADD under a DEL entity still
                // lands in willDelDrPermMap.
                boolean delCurEntAllDr = (EnumsDataChangeType.DEL).equals(entDrChangeType);

                // 操作权限数据规则--修改.
                for (EntDataRuleInfo.PermItemsDataRule pidr : permItemsDataRule) {

                    if (pidr == null) {
                        continue;
                    }

                    String permItemId = pidr.getPermItemId();
                    DataRuleInfo dataRule = pidr.getDataRule();
                    EnumsDataChangeType pidrChangeType = pidr.getDataChangeType();

                    if (dataRule != null && dataRule.getId() != 0) {
                        NewDrPerm newDrPerm = new NewDrPerm();
                        newDrPerm.setAppId(appId);
                        newDrPerm.setEntityNumber(entNum);
                        newDrPerm.setPermItemId(permItemId);
                        newDrPerm.setDataRuleId(dataRule.getId());

                        // UPDATE is not split into a delete plus an add; like ADD it goes only to
                        // the add map.
                        if (delCurEntAllDr || EnumsDataChangeType.DEL.equals(pidrChangeType)) {
                            willDelDrPermMap.computeIfAbsent(roleId, k -> new ArrayList<>(8)).add(newDrPerm);

                        } else if (EnumsDataChangeType.ADD.equals(pidrChangeType)
                                || EnumsDataChangeType.UPDATE.equals(pidrChangeType)) {
                            willAddDrPermMap.computeIfAbsent(roleId, k -> new ArrayList<>(8)).add(newDrPerm);

                        } else {
                            // Rules with DEFAULT or any other change type are treated as unchanged
                            // and produce nothing.
                            continue;
                        }
                    }

                }


                // 基础资料属性权限数据规则--修改.
                for (EntDataRuleInfo.BdPropsDataRule bdpdr : bdPropsDataRule) {

                    if (bdpdr == null) {
                        continue;
                    }

                    String propKey = bdpdr.getPropKey();
                    String propEntNum = bdpdr.getPropEntNum();
                    EnumsDataChangeType bdpdrChagenType = bdpdr.getDataChangeType();
                    DataRuleInfo dataRule = bdpdr.getDataRule();

                    if (dataRule != null && dataRule.getId() != 0) {
                        NewDrPrPerm newDrPr = new NewDrPrPerm();
                        newDrPr.setAppId(appId);
                        newDrPr.setEntityNumber(entNum);
                        newDrPr.setPropKey(propKey);
                        newDrPr.setPropEntNum(propEntNum);
                        newDrPr.setDataRuleId(dataRule.getId());

                        // Same precedence as operation rules: entity DEL first, then the rule's
                        // own DEL, then ADD or UPDATE go to the add map.
                        if (delCurEntAllDr || EnumsDataChangeType.DEL.equals(bdpdrChagenType)) {
                            willDelDrPrMap.computeIfAbsent(roleId, k -> new ArrayList<>(8)).add(newDrPr);

                        } else if (EnumsDataChangeType.ADD.equals(bdpdrChagenType)
                                || EnumsDataChangeType.UPDATE.equals(bdpdrChagenType)) {
                            willAddDrPrMap.computeIfAbsent(roleId, k -> new ArrayList<>(8)).add(newDrPr);

                        } else {
                            continue;
                        }
                    }

                }
            }

            return;

        }
    }


    /**
     * Computes field permission changes as two set differences between the page cache rows and the
     * role's stored field permissions. Each difference is wrapped in ComRoleFieldPerm records
     * under roleId.
     */
    private void getWillDelAndAddFieldPerm(String roleId,
                                           Map<String, Set<ComRoleFieldPerm>> willDelRoleFieldPermMap,
                                           Map<String, Set<ComRoleFieldPerm>> willAddRoleFieldPermMap) {
        // 获取当前页面缓存数据.
        Map<String, List<Map<String, String>>> cacheMap = this.getFieldPermInfoFromCache();
        // A null cache stops here with no changes. An empty map still goes on, and then every
        // stored field permission is queued for deletion.
        if (null == cacheMap) {
            return;
        }

        // 从db中获取该角色的字段权限.
        Set<String> roleIdSet = Sets.newHashSet(roleId);
        // The single-element role set returns a map keyed by role id. A role with no stored field
        // permissions falls back to an empty set on the next line.
        Map<String, Set<FieldPerm>> DBFieldPermSetMap = PermRoleHelper.getFieldPermSetMap(roleIdSet, null);

        // 清空 entryId, 以便与页面缓存中的字段权限比较差集.
        Set<FieldPerm> DBFieldPermSet = CollectionUtils.isEmpty(DBFieldPermSetMap.get(roleId)) ? new HashSet<>(1) : DBFieldPermSetMap.get(roleId);
        // The page-built FieldPerm objects below get only app, entity, field name and control
        // mode. The stored ones are blanked to match, which changes the objects returned by the
        // helper.
        DBFieldPermSet.forEach(x -> x.setFieldPermEntryId(""));

        Map<String, Set<FieldPerm>> curFieldPermSetMap = new HashMap<>(8);
        FieldPerm fieldPerm = null;

        for (Map.Entry<String, List<Map<String, String>>> cache : cacheMap.entrySet()) {

            String entNumAppId = cache.getKey();
            List<Map<String, String>> value = cache.getValue();

            // Cache keys combine entity number and app id. Empty keys or row lists are skipped, so
            // an entity whose rows were all removed adds nothing, and its stored rows become
            // deletions.
            if (StringUtils.isEmpty(entNumAppId) || null == value || value.isEmpty()) {
                continue;
            }

            // Both parts are split out of the same combined key by inherited helpers.
            String entNum = getEntityNumFromEntityKey(entNumAppId);
            String appId = getAppIdFromEntityKey(entNumAppId);

            for (Map<String, String> fieldPermCacheMap : value) {

                fieldPerm = new FieldPerm();
                fieldPerm.setAppId(appId);
                fieldPerm.setEntityNumber(entNum);
                // Each cached row maps entry field names to values. Only the field number and the
                // row condition are read, and the row condition is stored as the control mode.
                fieldPerm.setFieldName(fieldPermCacheMap.get("fieldperm_fieldnum"));
                fieldPerm.setControlMode(fieldPermCacheMap.get("fieldperm_rowcondition"));

                curFieldPermSetMap.computeIfAbsent(roleId, k -> new HashSet<>(8)).add(fieldPerm);
            }
        }

        // curFieldPermSetMap only ever holds roleId, so this is either the collected set or an
        // empty set when the cache had no usable rows.
        Set<FieldPerm> curFieldPermSet = CollectionUtils.isEmpty(curFieldPermSetMap.get(roleId)) ? new HashSet<>(1) : curFieldPermSetMap.get(roleId);


        // Guava's Sets.difference gives a view of the elements of the first set that are absent
        // from the second, using FieldPerm equality. Example: stored {A,B} and page {B,C} give add
        // {C} here and delete {A} below, while B is left alone.
        Sets.SetView<FieldPerm> add = Sets.difference(curFieldPermSet, DBFieldPermSet);
        add.stream().forEach(x -> {
            ComRoleFieldPerm one = new ComRoleFieldPerm();
            one.setRoleId(roleId);
            one.setAppId(x.getAppId());
            one.setEntityNumber(x.getEntityNumber());
            one.setFieldName(x.getFieldName());
            one.setControlMode(x.getControlMode());

            willAddRoleFieldPermMap.computeIfAbsent(roleId, k -> new HashSet<>(8)).add(one);
        });

        // Stored rows no longer present in the page become deletions. They carry no entry id
        // because it was blanked above.
        Sets.SetView<FieldPerm> del = Sets.difference(DBFieldPermSet, curFieldPermSet);
        del.stream().forEach(x -> {
            ComRoleFieldPerm one = new ComRoleFieldPerm();
            one.setRoleId(roleId);
            one.setAppId(x.getAppId());
            one.setEntityNumber(x.getEntityNumber());
            one.setFieldName(x.getFieldName());
            one.setControlMode(x.getControlMode());

            willDelRoleFieldPermMap.computeIfAbsent(roleId, k -> new HashSet<>(8)).add(one);
        });

    }

    /**
     * Works out field permission scheme changes for each parameter set from getFpsParamList. When
     * a set's change flag is "true", every scheme id that may have changed is queued for deletion.
     * Ids still present in the page cache and found in storage are then queued to be added back,
     * so touched schemes are removed and re-added.
     */
    private void getWillDelAndAddFps(
            String roleId,
            Map<String, Set<ComRoleFieldPermScheme>> willDelFpsMap,
            Map<String, Set<ComRoleFieldPermScheme>> willAddFpsMap) {

        // The list is built locally and always holds two entries, one for each set of page cache
        // keys.
        List<Map<String, String>> saveFpsParamList = getFpsParamList(roleId);
        if (null == saveFpsParamList || saveFpsParamList.isEmpty()) {
            return;
        }

        ComRoleFieldPermScheme willDelFps = null;
        ComRoleFieldPermScheme willAddFps = null;

        for (Map<String, String> saveFpsParam : saveFpsParamList) {

            String pgCacheChangeKey = saveFpsParam.get("pgCacheChangeKey");
            String pgCacheMaychangeKey = saveFpsParam.get("pgCacheMaychangeKey");
            String pgCacheKey = saveFpsParam.get("pgCacheKey");

            // roleId is checked inside the loop, so an empty role id skips both entries and leaves
            // both maps untouched.
            if (StringUtils.isEmpty(roleId)
                    || StringUtils.isEmpty(pgCacheChangeKey)
                    || StringUtils.isEmpty(pgCacheMaychangeKey)
                    || StringUtils.isEmpty(pgCacheKey)) {
                continue;
            }

            // The flag must equal the exact string "true"; a missing value or any other value
            // skips this scheme set.
            String fpsChanged = this.getPermPageCacheUtil().get(pgCacheChangeKey);
            if (!Objects.equals("true", fpsChanged)) {
                continue;
            }

            // fpsCacheMap maps an entity key to the scheme ids currently held in the page, and
            // mayChangeFpsMap maps the same kind of key to the ids the page may have altered.
            Map<String, List<String>> fpsCacheMap = userFuncPermTreeUtil.getFpsFromCache(pgCacheKey);

            // entityKey, fpsIds
            Map<String, List<String>> mayChangeFpsMap = userFuncPermTreeUtil.getMayChangeFpsMap(pgCacheMaychangeKey);
            if (CollectionUtils.isEmpty(mayChangeFpsMap)) {
                continue;
            }

            // 用于 查询 可能新增的字段权限方案.
            Set<String> fpsIdSet = new HashSet<>(8);
            // Current scheme ids from all entities are gathered so one helper call can look them
            // all up. Long.valueOf throws NumberFormatException if a cached id is not numeric.
            for (Map.Entry<String, List<String>> fpsCache : fpsCacheMap.entrySet()) {
                List<String> value = fpsCache.getValue();

                fpsIdSet.addAll(value);
            }
            // Ids missing from this map are never added back below, so a scheme that is no longer
            // stored stays on the delete side only.
            Map<Long, FieldPermScheme> fpsMap = FieldPermSchemeHelper.getFpsMap(fpsIdSet.stream().map(Long::valueOf).collect(Collectors.toSet()));

            for (Map.Entry<String, List<String>> mayChangeFps : mayChangeFpsMap.entrySet()) {

                String key = mayChangeFps.getKey();
                List<String> mayChangeFpsList = mayChangeFps.getValue();

                if (StringUtils.isEmpty(key) || null == mayChangeFpsList || mayChangeFpsList.isEmpty()) {
                    continue;
                }

                // Keys are entity number and app id joined by "@". For example, "ent1@app1" gives
                // entNum "ent1" and appId "app1", and a key with no "@" or with two of them is
                // skipped.
                String[] arr = key.split("@");
                if (ArrayUtils.isEmpty(arr) || !Objects.equals(2, arr.length)) {
                    continue;
                }

                String appId = arr[1];
                String entNum = arr[0];

                // Every may-change id is queued for deletion first, and whether repeats collapse
                // depends on ComRoleFieldPermScheme equality.
                for (String fieldPermSchemeId : mayChangeFpsList) {
                    willDelFps = new ComRoleFieldPermScheme();
                    willDelFps.setRoleId(roleId);
                    willDelFps.setId(Long.valueOf(fieldPermSchemeId));
                    willDelFps.setAppId(appId);
                    willDelFps.setEntityNumber(entNum);

                    // 先放入要删除的, 后面会将需要新增的加回来.
                    willDelFpsMap.computeIfAbsent(roleId, k -> new HashSet<>(8)).add(willDelFps);
                }


                // Example for one key: may-change [1,2,3] and page cache [2,3,4] queue 1, 2 and 3
                // for deletion. Then 2 and 3 are queued for adding back if fpsMap has them, and 4
                // is ignored because it was not marked as may-change.
                List<String> fpdVList = fpsCacheMap.get(key);

                if (null == fpdVList || fpdVList.isEmpty()) {
                    continue;
                }

                for (String fpsId : fpdVList) {

                    if (!mayChangeFpsList.contains(fpsId)) {
                        continue;
                    }

                    // The lookup converts the string id to Long, matching the Long keys built at
                    // the batch query above.
                    FieldPermScheme fieldPermScheme = fpsMap.get(Long.valueOf(fpsId));
                    if (null == fieldPermScheme) {
                        continue;
                    }

                    // 新增修改回来.
                    willAddFps = new ComRoleFieldPermScheme();
                    willAddFps.setRoleId(roleId);
                    willAddFps.setId(Long.valueOf(fpsId));
                    willAddFps.setAppId(appId);
                    willAddFps.setEntityNumber(entNum);

                    willAddFpsMap.computeIfAbsent(roleId, k -> new HashSet<>(8)).add(willAddFps);
                }

            }

        }

    }

    /**
     * Builds two parameter maps, each naming three page cache keys: the change flag, the
     * may-change map and the current scheme map. roleId is stored in each map, but
     * getWillDelAndAddFps uses its own argument instead.
     */
    private static List<Map<String, String>> getFpsParamList(String roleId) {
        List<Map<String, String>> saveFpsParamList = new ArrayList<>(2);
        Map<String, String> saveFpsParam1 = new HashMap<>(4);
        saveFpsParam1.put("roleId", roleId);
        saveFpsParam1.put("pgCacheChangeKey", "fps_change");
        saveFpsParam1.put("pgCacheMaychangeKey", "PGCACHE_MAYCHANGE_FPS_STR");
        saveFpsParam1.put("pgCacheKey", "PGCACHE_FPS_STR");
        saveFpsParamList.add(saveFpsParam1);


        Map<String, String> saveFpsParam2 = new HashMap<>(4);
        saveFpsParam2.put("roleId", roleId);
        saveFpsParam2.put("pgCacheChangeKey", "fps_sensitive_change");
        saveFpsParam2.put("pgCacheMaychangeKey", "PGCACHE_MAYCHANGE_FPS_SENSITIVE_STR");
        saveFpsParam2.put("pgCacheKey", "PGCACHE_FPS_SENSITIVE_STR");
        saveFpsParamList.add(saveFpsParam2);
        return saveFpsParamList;
    }

    /**
     * Computes function permission changes the same way as field permissions. The role's stored
     * permission items are compared with the rows currently held in the page, and the differences
     * become ComRoleFuncPerm records.
     */
    private void getWillDelAndAddFuncPerm(String roleId,
                                          Map<String, Set<ComRoleFuncPerm>> willDelFuncPermMap,
                                          Map<String, Set<ComRoleFuncPerm>> willAddFuncPermMap) {

        // 从db中获取该角色的功能权限.
        Set<String> roleIdSet = Sets.newHashSet(roleId);
        // A role with no stored items falls back to an empty set, so every current page row
        // becomes an addition.
        Map<String, Set<PermItem>> DBFuncPermSetMap = PermRoleHelper.getFuncPermSetMap(roleIdSet, null);
        Set<PermItem> DBFuncPermSet = CollectionUtils.isEmpty(DBFuncPermSetMap.get(roleId)) ? new HashSet<>(1) : DBFuncPermSetMap.get(roleId);

        Set<PermItem> curFuncPermSet = new HashSet<>(8);


        // Each row carries appId, entityNumber and permItemId. A null or empty list leaves the
        // current set empty, so every stored item becomes a deletion.
        List<Map<String, String>> dataLists = userFuncPermTreeUtil.getCurPermData();
        if (null != dataLists && !dataLists.isEmpty()) {

            int size = dataLists.size();

            for (int i = 0; i < size; i++) {

                // Equal rows collapse in the HashSet, according to PermItem equality.
                PermItem one = new PermItem();

                Map<String, String> data = dataLists.get(i);
                String appId = data.get("appId");
                String entityNum = data.get("entityNumber");
                String permItemId = data.get("permItemId");

                one.setAppId(appId);
                one.setEntityNumber(entityNum);
                one.setPermItemId(permItemId);

                curFuncPermSet.add(one);
            }
        }


        // Page items that are not stored become additions. For example, stored {p1,p2} and page
        // {p2,p3} give add {p3} and delete {p1}.
        Sets.SetView<PermItem> add = Sets.difference(curFuncPermSet, DBFuncPermSet);
        add.stream().forEach(x -> {
            ComRoleFuncPerm one = new ComRoleFuncPerm();
            one.setRoleId(roleId);
            one.setAppId(x.getAppId());
            one.setEntityNumber(x.getEntityNumber());
            one.setPermItemId(x.getPermItemId());

            willAddFuncPermMap.computeIfAbsent(roleId, k -> new HashSet<>(8)).add(one);
        });

        Sets.SetView<PermItem> del = Sets.difference(DBFuncPermSet, curFuncPermSet);
        del.stream().forEach(x -> {
            ComRoleFuncPerm one = new ComRoleFuncPerm();
            one.setRoleId(roleId);
            one.setAppId(x.getAppId());
            one.setEntityNumber(x.getEntityNumber());
            one.setPermItemId(x.getPermItemId());

            willDelFuncPermMap.computeIfAbsent(roleId, k -> new HashSet<>(8)).add(one);
        });
    }

    /**
     * 记录分录中选中行待删除的字段权限方案, 未选中任何行时取消操作.
     *
     * @param entryentity 分录控件标识.
     * @param e 操作前事件.
     * @param entryprop 选中的分录实体属性.
     * @param pgcacheDelKey 分录中待删除数据 放在页面的缓存.
     */
    private void opDelFpsEntry(String entryentity,
                               BeforeDoOperationEventArgs e,
                               String entryprop,
                               String pgcacheDelKey) {
        // The cast throws ClassCastException if the key names a control that is not an EntryGrid.
        EntryGrid eg = (EntryGrid) this.getControl(entryentity);

        int[] selRows = eg.getSelectRows();
        if (selRows == null || selRows.length == 0) {
            // Cancelling keeps the delete operation from running when no row is selected.
            e.setCancel(true);
            return;
        }

        int selRowsLength = selRows.length;
        // 被选中的 待删除字段权限方案.
        List<String> forDelFpsId = new ArrayList<>(selRowsLength);

        for (int i = 0; i < selRowsLength; i++) {
            // Row indexes from the grid selection are read through the model. Rows with an empty
            // property value are skipped, so the saved list can be shorter than the selection.
            DynamicObject dyn = (DynamicObject) getModel().getValue(entryprop, selRows[i]);
            if (null != dyn) {
                forDelFpsId.add(dyn.getString("id"));
            }
        }

        // Ids are stored as a JSON array under pgcacheDelKey. If every selected row was empty
        // nothing is written, and any earlier value under that key remains.
        if (null != forDelFpsId && !forDelFpsId.isEmpty()) {
            this.getPermPageCacheUtil().put(pgcacheDelKey, SerializationUtils.toJsonString(forDelFpsId));
        }
    }

    /**
     * 处理页面回调: afterLoad 时加载角色的权限数据, afterCreateNew 时只初始化页面基础数据.
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {

        // The whole handler is inside the try, so a runtime failure is only logged and not thrown
        // back to the client.
        try {
            super.clientCallBack(e);

            // The name is the one passed to sendActionReFresh by afterLoadData or
            // afterCreateNewData.
            String eName = e.getName();
            if (StringUtils.isEmpty(eName)) {
                return;
            }

            // 加载已有角色的数据.
            if ("afterLoad".equals(eName)) {
                // For an existing role these loads run in this order, and the data-changed flag is
                // reset last so that loading does not mark the form as edited.
                refreshLeftTree();
                loadPermInfo();
                loadSetupInfo();
                setParentViewIdToCache();
                loadFieldDataAndDataPerm();
                loadAssignAdminGrp();
                this.getModel().setDataChanged(false);
            }
            // 只重置页面基础数据.
            else if ("afterCreateNew".equals(eName)) {
                // A new role has no stored permissions, so only the tree, its initial view and the
                // parent view id are set up.
                refreshLeftTree();
                userFuncPermTreeUtil.initialTreeView();
                setParentViewIdToCache();
            }


            // Loading is hidden for any non-empty event name, including names matched by neither
            // branch.
            getView().hideLoading();

        } catch (RuntimeException RunEx) {
            logger.warn("Exception occurred in clientCallBack event,  may be caused by currenct FormView has been closed.", RunEx);
        }

    }

    /**
     * For a new role: fill the page cache, load base info with true, then send the refresh named
     * "afterCreateNew" that clientCallBack checks for.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.loadSomeInfoToPageCache();

        this.loadBaseInfo(true);


        this.sendActionReFresh("afterCreateNew");

        this.showOldOrNewDataRule();

        // Reset last so the values set above do not count as user edits.
        this.getModel().setDataChanged(false);
    }

    /**
     * Same sequence as for a new role, but firstLoadFieldPermCache runs before base info,
     * loadBaseInfo gets false, and the refresh is named "afterLoad".
     */
    public void afterLoadData(EventObject e) {
        this.loadSomeInfoToPageCache();

        // Runs after loadSomeInfoToPageCache and before base info and the "afterLoad" refresh; the
        // loading that follows depends on the page cache these calls fill.
        firstLoadFieldPermCache();

        // 加载基础信息.
        this.loadBaseInfo(false);

        // clientCallBack reacts to this name by loading the tree, permission, setup, field and
        // admin group data.
        this.sendActionReFresh("afterLoad");

        this.showOldOrNewDataRule();

        //  将数据改变标识符重置为false
        this.getModel().setDataChanged(false);
    }

}
