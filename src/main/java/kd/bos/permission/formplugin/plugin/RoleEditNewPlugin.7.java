/*
 * Keeps the role edit form's page cache in step with the field-permission and data-rule grids, and
 * rebuilds the data-rule tree when needed. Field-permission ids are cached per entity key (entity
 * number, "@", app id) as add/del operations arrive, and each change is also logged in a
 * may-change map and raises a change flag. Data rules take one of two paths, chosen by
 * hasEnableRoleDataRuleNewModel. The new model reconciles a cached DataRulesInfo against the grid
 * rows and tags each rule ADD, UPDATE, DEL or DEFAULT; the old model is handled by inherited
 * helpers. Cached maps are read, changed and then written back as JSON, so every change must end
 * in a put.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.enums.EnumsDataChangeType;
import kd.bos.permission.formplugin.util.UserFuncPermTreeUtil;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.permission.model.EntDataRuleInfo;
import kd.bos.util.StringUtils;

/**
 * Form plugin for role editing that also listens to tree node queries. Most of its state comes
 * from AssignPermPlugin helpers and the page cache.
 */
public class RoleEditNewPlugin
  extends AssignPermPlugin
  implements IBillPlugin, TreeNodeQueryListener
{
  /**
   * Chooses between the new DataRulesInfo cache model and the old per-entity cache for every
   * data-rule method below; false selects the old model.
   */
  protected boolean hasEnableRoleDataRuleNewModel = false;
  /**
   * Passed as the control type when userFuncPermTreeUtil is built lazily.
   */
  private String permCtrlType;
  
  /**
   * Applies an add or del of field-permission ids to the focused entity's cached list, logs the
   * affected ids as may-change, then recomputes whether that entity still counts as having field
   * permissions set.
   */
  private void setFpsPageCacheByView(List<Object> pkIds, String operate, String pgCacheKey, String mayChangePgCacheKey, String changeFlagKey)
  {
    // Null or empty ids, or no operation, leave every cache untouched.
    if ((null == pkIds) || (pkIds.isEmpty()) || (StringUtils.isEmpty(operate))) {
      return;
    }
    // Index 0 of the focus info is the app id and index 1 is the entity number; with no focused
    // field-perm node there is nothing to key on.
    String[] entityInfo = getFocusEntityInfo("tree_fieldperm");
    if ((entityInfo == null) || (entityInfo.length == 0)) return;
    String appId = entityInfo[0];
    String entityNum = entityInfo[1];
    
    // Example: entity "bd_x" in app "app1" gives the key "bd_x@app1", the same form used by the
    // data-rule methods.
    String entityKey = entityNum + "@" + appId;
    // Built on first use and then reused, so later calls share the same tree views and app number.
    if (null == userFuncPermTreeUtil) {
      userFuncPermTreeUtil = new UserFuncPermTreeUtil(getAllFuncPermTreeView(), new TreeView[] { getFuncPermTreeView(), getFieldPermTreeView(), getDataPermTreeView() }, 
        new ArrayList(1), getPermPageCacheUtil().get("FormShowParam_appNum"), 
        permCtrlType, Long.valueOf(-1L));
    }
    
    Map<String, List<String>> pgcacheFpsMap = userFuncPermTreeUtil.getFpsFromCache(pgCacheKey);
    
    List<String> fpsList = pgcacheFpsMap.get(entityKey);
    // A new list is attached to the map only by the put after the branches, so the entity gets an
    // entry only when the code reaches that put.
    if (null == fpsList) {
      fpsList = new ArrayList<>(10);
    }
    
    Map<String, List<String>> mayChangeFpsMap = userFuncPermTreeUtil.getMayChangeFpsMap(mayChangePgCacheKey);
    
    // Every id is compared as a String because the cached lists hold strings.
    if (Objects.equals("add", operate)) {
      List<String> addCol = pkIds.stream().map(String::valueOf).collect(Collectors.toList());
      // When nothing is cached yet, all ids go in at once without a membership check.
      if (fpsList.isEmpty()) {
        fpsList.addAll(addCol);
        mayChangeFpsMap.computeIfAbsent(entityKey, k -> new ArrayList<>(10)).addAll(addCol);
        getPermPageCacheUtil().put(changeFlagKey, "true");
      } else {
        // Keeps only ids not already cached. Example: cached ["1","2"] and incoming [2,3] leave
        // ["3"] to add and log.
        List<String> addList = ListUtil.removeAll(addCol, fpsList);
        if ((null == addList) || (addList.isEmpty())) {
          // Every id was already present, so the method returns before any cache write or flag
          // change.
          return;
        }
        fpsList.addAll(addList);
        mayChangeFpsMap.computeIfAbsent(entityKey, k -> new ArrayList<>(10)).addAll(addList);
        getPermPageCacheUtil().put(changeFlagKey, "true");
      }
    } else if (Objects.equals("del", operate)) {
      // Nothing is cached for this entity, so there is nothing to delete and nothing is rewritten.
      if (fpsList.isEmpty()) return;
      // Collects only the ids that are really present, so ids unknown to the cache are not logged
      // as changes.
      Set<String> nedd2Del = new HashSet<>(8);
      List<String> delCol = pkIds.stream().map(String::valueOf).collect(Collectors.toList());
      for (String del : delCol) {
        if (fpsList.contains(del)) {
          nedd2Del.add(del);
        }
      }
      if ((null == nedd2Del) || (nedd2Del.isEmpty())) {
        return;
      }
      // The result of removeAll replaces fpsList, which is why the updated list is put back into
      // the map below.
      fpsList = ListUtil.removeAll(fpsList, new ArrayList(nedd2Del));
      // Removed ids go into the same may-change map as added ones, so that map holds every touched
      // id, not only additions.
      mayChangeFpsMap.computeIfAbsent(entityKey, k -> new ArrayList<>(10)).addAll(nedd2Del);
      getPermPageCacheUtil().put(changeFlagKey, "true");
    }
    pgcacheFpsMap.put(entityKey, fpsList);

    // Both maps are persisted as big objects; changes made only in memory would be lost because
    // every read rebuilds the maps from the page cache.
    getPageCache().putBigObject(pgCacheKey, SerializationUtils.toJsonString(pgcacheFpsMap));
    
    getPageCache().putBigObject(mayChangePgCacheKey, SerializationUtils.toJsonString(mayChangeFpsMap));
    
    // From here on the entity's "has field permission" mark is recomputed from the three grids,
    // and this runs for any operation value, not only add or del.
    List<String> hasSetEntityKeys = userFuncPermTreeUtil.getHasSetPermEntityKeys(getPageCacheSetFieldPermKey(null));
    int fpsSensitiveCount = getModel().getEntryRowCount("entryentity_fps_sensitive");
    int fpsCount = getModel().getEntryRowCount("entryentity_fps");
    int fieldPermdetailCount = getModel().getEntryRowCount("list_fieldperm");
    // Any row in the sensitive, plain or detail field-permission grid marks the entity as set; the
    // set removes duplicate keys before it goes back into a list.
    if ((fpsSensitiveCount > 0) || (fpsCount > 0) || (fieldPermdetailCount > 0)) {
      Set<String> setTempEntityKeys = new HashSet<>(hasSetEntityKeys);
      setTempEntityKeys.add(entityKey);
      hasSetEntityKeys = new ArrayList<>(setTempEntityKeys);
    } else {
      // With all three grids empty, the entity key leaves the list of entities marked as set.
      hasSetEntityKeys.remove(entityKey);
    }
    getPermPageCacheUtil().put(getPageCacheSetFieldPermKey(null), 
      SerializationUtils.toJsonString(hasSetEntityKeys));
  }
  
  /**
   * Rebuilds the data-rule tree with no search text.
   */
  private void refreshDataRuleTreeView(boolean newValue)
  {
    refreshDataRuleTreeView(newValue, null);
  }
  
  /**
   * Clears and rebuilds the data-rule tree. When hasSetFlag is true only a root with filtered
   * cloud nodes is shown; otherwise the full tree is built. It then resets the rule grids and the
   * focus.
   */
  private void refreshDataRuleTreeView(boolean hasSetFlag, String searchText)
  {
    // Old nodes are removed first so the rebuild does not leave duplicates behind.
    getDataRuleTreeView().deleteAllNodes();
    if (hasSetFlag) {
      TreeNode rootNode = dataRuleTreeUtil.createRootNode(ConstantsHelper.getAssignObj());
      setDataRuleTreeUtilFilterInfo(searchText);
      Set<String> filterEntNums = dataRuleTreeUtil.getFilterEntNums();
      // A null filter set means no filter. A non-null empty set means nothing matched, so only a
      // childless root is added and the grid reset below is skipped.
      if ((filterEntNums != null) && (filterEntNums.isEmpty())) {
        rootNode.setChildren(null);
        getDataRuleTreeView().addNode(rootNode);
        return;
      }
      dataRuleTreeUtil.addCloudNode(rootNode, null, true);
      // Expanded so the matching cloud nodes are visible at once.
      getDataRuleTreeView().expand(rootNode.getId());
    } else {
      dataRuleTreeUtil.initTree(true, ConstantsHelper.getAssignObj());
    }
    // Both rule grids are emptied and the tab hidden because no entity is focused after a rebuild;
    // removing the cached focus node id keeps later handlers from using a stale selection.
    clearAllEntryRow("entryentity_datarule");
    clearAllEntryRow("entryentity_bddatarule");
    getView().setVisible(Boolean.FALSE, new String[] { "tab_datarule" });
    getPermPageCacheUtil().remove("datarule_focusentitynodeid");
  }
  
  /**
   * After a save, rebuilds the data-rule cache from the saved data so later diffs start from the
   * persisted state rather than from the pre-save change tags.
   */
  private void refreshDataRuleCacheAfterSave()
  {
    if (hasEnableRoleDataRuleNewModel) {
      DataRulesInfo drsi = getDataRulesInfoFromData();
      
      resetDrNewMdlCache(drsi);
    } else {
      Map<String, DataRuleInfo> dataRuleInfoFromData = getDataRuleInfoFromData();
      // The old model keeps the whole rule map as JSON under one page-cache key.
      getPermPageCacheUtil().put("dataRuleCache", 
        SerializationUtils.toJsonString(dataRuleInfoFromData));
    }
  }
  
  /**
   * Returns the entity keys that still hold at least one data rule not tagged DEL.
   */
  private Set<String> getHasSetDataRuleEntKeys()
  {
    // The old model reads, or first fills, its own cached key set.
    if (!hasEnableRoleDataRuleNewModel)
      return getHasSetDataRuleEntKeysInOldMdl();
    DataRulesInfo dataRulesInfoFromCache = getDataRulesInfoFromCache();
    Set<String> hasSetDataRuleEntKeys = new HashSet<>();
    
    List<EntDataRuleInfo> entDataRuleInfos = dataRulesInfoFromCache.getEntDataRuleInfos();
    for (EntDataRuleInfo entDataRuleInfo : entDataRuleInfos)
    {
      if (entDataRuleInfo == null) {
        continue;
      }
      String appId = entDataRuleInfo.getAppId();
      String entNum = entDataRuleInfo.getEntityNum();
      String entKey = entNum + "@" + appId;
      
      List<EntDataRuleInfo.PermItemsDataRule> pidrList = entDataRuleInfo.getPermItemsDataRule();
      List<EntDataRuleInfo.BdPropsDataRule> bdPdrList = entDataRuleInfo.getBdPropsDataRule();
      // An entity with no permission-item rules and no base-data rules is skipped before the tag
      // scan.
      if (((pidrList != null) && (!pidrList.isEmpty())) || ((bdPdrList != null) && (!bdPdrList.isEmpty()))) {
        boolean existAtLeastOnePidr = false;
        if (pidrList != null) {
          // One rule not tagged DEL is enough. Example: rules tagged [DEL, ADD] keep the entity,
          // while [DEL, DEL] with no base-data rules drop it.
          for (EntDataRuleInfo.PermItemsDataRule pidr : pidrList)
          {
            if (EnumsDataChangeType.DEL.equals(pidr.getDataChangeType())) continue;
            existAtLeastOnePidr = true;
          }
        }
        boolean existAtLeastOneBdPdr = false;
        if (bdPdrList != null) {
          for (EntDataRuleInfo.BdPropsDataRule bdPdr : bdPdrList)
          {
            if (EnumsDataChangeType.DEL.equals(bdPdr.getDataChangeType())) continue;
            existAtLeastOneBdPdr = true;
          }
        }
        
        if ((existAtLeastOnePidr) || (existAtLeastOneBdPdr))
        {
          hasSetDataRuleEntKeys.add(entKey);
        }
      }
    }
    return hasSetDataRuleEntKeys;
  }
  
  /**
   * Old-model key set. It is worked out once from the stored role rules and then served from the
   * page cache.
   */
  private Set<String> getHasSetDataRuleEntKeysInOldMdl() {
    Set<String> hasSetDataRuleEntKeys = new HashSet<>();
    
    String hasSetEntKeysCache = getPermPageCacheUtil().get("pageCache_DataRule_hasSetEntKeys");
    if (StringUtils.isEmpty(hasSetEntKeysCache)) {
      // A new record has no id, so a copied role's id given in the show parameter is used to
      // pre-fill the set.
      String roleId = (String)getModel().getDataEntity().getPkValue();
      if (StringUtils.isEmpty(roleId)) {
        String copyRoleId = (String)getView().getFormShowParameter().getCustomParam("copy_role_id");
        if (StringUtils.isNotEmpty(copyRoleId))
          roleId = copyRoleId;
      }
      if (StringUtils.isNotEmpty(roleId))
      {
        List<String> queryRoleIds = new ArrayList<>();
        queryRoleIds.add(roleId);
        // Only common role data rules for this one role are fetched; the result is keyed by role
        // id.
        Map<String, DataRulesInfo> queryCommonRoleDataRules = DataRuleCache.queryCommonRoleDataRules(queryRoleIds, true);
        if (queryCommonRoleDataRules != null) {
          DataRulesInfo roleDatatRules = queryCommonRoleDataRules.get(roleId);
          if (roleDatatRules != null) {
            List<DataRulesInfo.DataRulesEntryInfo> entryInfos = roleDatatRules.getEntryInfos();
            for (DataRulesInfo.DataRulesEntryInfo drei : entryInfos) {
              if (drei == null) {
                continue;
              }
              String appId = drei.getAppId();
              String entityNum = drei.getEntityNum();
              String entityKey = entityNum + "@" + appId;
              hasSetDataRuleEntKeys.add(entityKey);
            }
          }
        }
      }
      // The set is cached even when empty, so later calls skip the query and deserialize this
      // value instead.
      getPermPageCacheUtil().put("pageCache_DataRule_hasSetEntKeys", 
        SerializationUtils.toJsonString(hasSetDataRuleEntKeys));
    } else {
      // Served from the page cache as a raw Set built from the JSON.
      hasSetDataRuleEntKeys = (Set)SerializationUtils.fromJsonString(hasSetEntKeysCache, Set.class);
    }
    return hasSetDataRuleEntKeys;
  }
  
  /**
   * Reconciles the cached rules for the focused entity with one grid, either the permission-item
   * grid or the base-data grid, tagging each rule so a later save can tell inserts, updates and
   * deletes apart.
   */
  private void setDataRulePageCacheByView(String entryEntityKey)
  {
    String[] entityInfo = getFocusEntityInfo("tree_datarule");
    if ((entityInfo == null) || (entityInfo.length == 0)) return;
    String appId = entityInfo[0];
    String entityNum = entityInfo[1];
    if (!hasEnableRoleDataRuleNewModel) {
      // The old model has its own routine, keyed by the same app id and entity number.
      setDataRulePageCacheByViewDeprecated(entryEntityKey, appId, entityNum);
      return;
    }
    boolean hasChangedAnything = false;
    DataRulesInfo drsi = getDataRulesInfoFromCache();
    // Without a cached DataRulesInfo or entity list there is nothing to reconcile, and nothing is
    // written.
    if (drsi == null) return;
    List<EntDataRuleInfo> entDrInfos = drsi.getEntDataRuleInfos();
    if (entDrInfos == null) return;
    EntDataRuleInfo edriFromCache = null;
    // Finds the cached entry for the focused entity; entries missing an app id or entity number
    // can never match.
    for (EntDataRuleInfo edriFromCacheTemp : entDrInfos) {
      if (edriFromCacheTemp == null) continue;
      String appIdFromCache = edriFromCacheTemp.getAppId();
      String entNumFromCache = edriFromCacheTemp.getEntityNum();
      if ((StringUtils.isEmpty(appIdFromCache)) || (StringUtils.isEmpty(entNumFromCache))) {
        continue;
      }
      if ((Objects.equals(appId, appIdFromCache)) && (Objects.equals(entityNum, entNumFromCache))) {
        edriFromCache = edriFromCacheTemp;
        break;
      }
    }
    // The new entry is appended to the shared list so the write-back at the end includes it.
    if (edriFromCache == null) {
      edriFromCache = new EntDataRuleInfo();
      edriFromCache.setAppId(appId);
      edriFromCache.setEntityNum(entityNum);
      entDrInfos.add(edriFromCache);
    }
    List<EntDataRuleInfo.PermItemsDataRule> pidrListFromCache = edriFromCache.getPermItemsDataRule();
    List<EntDataRuleInfo.BdPropsDataRule> bpdrListFromCache = edriFromCache.getBdPropsDataRule();
    if (entryEntityKey.equals("entryentity_datarule"))
    {
      int permItemDataRuleCount = getModel().getEntryRowCount("entryentity_datarule");
      // First pass, cache to grid. Each cached rule is looked up by permission-item id in the
      // grid. Example: cache {A: rule 1 DEFAULT, B: rule 2 ADD} and grid {A: rule 3, C: rule 4}
      // give A set to id 3 and tagged UPDATE, and B removed; the second pass then adds C tagged
      // ADD.
      for (Iterator<EntDataRuleInfo.PermItemsDataRule> iterator = pidrListFromCache.iterator(); iterator.hasNext();) { EntDataRuleInfo.PermItemsDataRule pidr = iterator.next();
        String permItemIdFromCache = pidr.getPermItemId();
        DataRuleInfo driFromCache = pidr.getDataRule();
        EnumsDataChangeType cacheChangeType = pidr.getDataChangeType();
        // Incomplete cached entries are neither matched nor tagged, so they stay as they are.
        if ((StringUtils.isEmpty(permItemIdFromCache)) || (driFromCache == null) || (driFromCache.getId() == null) || (driFromCache.getId().longValue() == 0L)) {
          continue;
        }
        Long dataRuleIdFromCache = driFromCache.getId();
        
        boolean hasFound = false;
        for (int i = 0; i < permItemDataRuleCount; i++) {
          DynamicObject permItemDObj = (DynamicObject)getModel().getValue("permitem", i);
          if (permItemDObj == null) {
            continue;
          }
          DynamicObject dataRuleDObj = (DynamicObject)getModel().getValue("datarule", i);
          if (dataRuleDObj == null) {
            continue;
          }
          String permItemFromView = (String)permItemDObj.getPkValue();
          Long dataRuleIdFromView = (Long)dataRuleDObj.getPkValue();
          // Grid rows without an item or with no rule (id 0 or null) count as absent.
          if ((StringUtils.isEmpty(permItemFromView)) || (dataRuleIdFromView == null) || (dataRuleIdFromView.longValue() == 0L)) {
            continue;
          }
          if (Objects.equals(permItemIdFromCache, permItemFromView)) {
            hasFound = true;
            // The same rule is back in the grid, so a DEL tag returns to DEFAULT. This alone does
            // not set hasChangedAnything.
            if (Objects.equals(dataRuleIdFromCache, dataRuleIdFromView)) {
              if (EnumsDataChangeType.DEL.equals(cacheChangeType)) {
                pidr.setDataChangeType(EnumsDataChangeType.DEFAULT);
              }
            } else {
              // The rule id changes even for an entry tagged ADD or UPDATE; only DEL or DEFAULT
              // entries are retagged, so an ADD stays an insert.
              driFromCache.setId(dataRuleIdFromView);
              if ((EnumsDataChangeType.DEL.equals(cacheChangeType)) || (EnumsDataChangeType.DEFAULT.equals(cacheChangeType))) {
                pidr.setDataChangeType(EnumsDataChangeType.UPDATE);
                hasChangedAnything = true;
              }
            }
          }
        }
        if (!hasFound) {
          // An ADD that no longer appears in the grid was never saved, so it is dropped; any other
          // entry is tagged DEL so the save deletes it.
          if (EnumsDataChangeType.ADD.equals(pidr.getDataChangeType())) {
            iterator.remove();
          } else {
            pidr.setDataChangeType(EnumsDataChangeType.DEL);
          }
          hasChangedAnything = true;
        }
      }
      // Second pass, grid to cache. Each valid row with no cached entry for its permission item
      // becomes a new rule tagged ADD.
      for (int i = 0; i < permItemDataRuleCount; i++) {
        DynamicObject permItemDObj = (DynamicObject)getModel().getValue("permitem", i);
        if (permItemDObj == null) {
          continue;
        }
        DynamicObject dataRuleDObj = (DynamicObject)getModel().getValue("datarule", i);
        if (dataRuleDObj == null) {
          continue;
        }
        String permItemIdFromView = (String)permItemDObj.getPkValue();
        Long dataRuleIdFromView = (Long)dataRuleDObj.getPkValue();
        if ((StringUtils.isEmpty(permItemIdFromView)) || (dataRuleIdFromView == null) || (dataRuleIdFromView.longValue() == 0L)) {
          continue;
        }
        
        boolean hasFound = false;
        for (EntDataRuleInfo.PermItemsDataRule pidr : pidrListFromCache) {
          String permItemFromCache = pidr.getPermItemId();
          DataRuleInfo driFromCache = pidr.getDataRule();
          if ((StringUtils.isEmpty(permItemFromCache)) || (driFromCache == null) || (driFromCache.getId() == null) || (driFromCache.getId().longValue() == 0L)) {
            continue;
          }
          if (Objects.equals(permItemFromCache, permItemIdFromView)) {
            hasFound = true;
          }
        }
        if (!hasFound) {
          EntDataRuleInfo.PermItemsDataRule pidr = new EntDataRuleInfo.PermItemsDataRule();
          pidr.setPermItemId(permItemIdFromView);
          DataRuleInfo dri = new DataRuleInfo();
          dri.setId(dataRuleIdFromView);
          pidr.setDataRule(dri);
          pidr.setDataChangeType(EnumsDataChangeType.ADD);
          hasChangedAnything = true;
          pidrListFromCache.add(pidr);
        }
      }
    }
    else if (entryEntityKey.equals("entryentity_bddatarule"))
    {
      int bdpdrCount = getModel().getEntryRowCount("entryentity_bddatarule");
      
      for (Iterator<EntDataRuleInfo.BdPropsDataRule> iterator = bpdrListFromCache.iterator(); iterator.hasNext();) { EntDataRuleInfo.BdPropsDataRule bpdr = iterator.next();
        String propKeyFromCache = bpdr.getPropKey();
        DataRuleInfo driFromCache = bpdr.getDataRule();
        EnumsDataChangeType cacheChangeType = bpdr.getDataChangeType();
        if ((StringUtils.isEmpty(propKeyFromCache)) || (driFromCache == null) || (driFromCache.getId() == null) || (driFromCache.getId().longValue() == 0L)) {
          continue;
        }
        Long dataRuleIdFromCache = driFromCache.getId();
        
        boolean hasFound = false;
        for (int i = 0; i < bdpdrCount; i++) {
          String propKeyFromView = (String)getModel().getValue("bdpropkey", i);
          if (StringUtils.isEmpty(propKeyFromView)) {
            continue;
          }
          DynamicObject bdEntDObj = (DynamicObject)getModel().getValue("bdentity", i);
          if (bdEntDObj == null) {
            continue;
          }
          DynamicObject dataRuleDObj = (DynamicObject)getModel().getValue("bddatarule", i);
          if (dataRuleDObj == null) {
            continue;
          }
          Long dataRuleIdFromView = (Long)dataRuleDObj.getPkValue();
          if ((dataRuleIdFromView == null) || (dataRuleIdFromView.longValue() == 0L)) {
            continue;
          }
          if (Objects.equals(propKeyFromCache, propKeyFromView)) {
            hasFound = true;
            if (Objects.equals(dataRuleIdFromCache, dataRuleIdFromView)) {
              if (EnumsDataChangeType.DEL.equals(cacheChangeType)) {
                bpdr.setDataChangeType(EnumsDataChangeType.DEFAULT);
              }
            } else {
              driFromCache.setId(dataRuleIdFromView);
              if ((EnumsDataChangeType.DEL.equals(cacheChangeType)) || (EnumsDataChangeType.DEFAULT.equals(cacheChangeType))) {
                bpdr.setDataChangeType(EnumsDataChangeType.UPDATE);
                hasChangedAnything = true;
              }
            }
          }
        }
        if (!hasFound) {
          if (EnumsDataChangeType.ADD.equals(bpdr.getDataChangeType())) {
            iterator.remove();
          } else {
            bpdr.setDataChangeType(EnumsDataChangeType.DEL);
          }
          hasChangedAnything = true;
        }
      }
      for (int i = 0; i < bdpdrCount; i++) {
        String propKeyFromView = (String)getModel().getValue("bdpropkey", i);
        if (StringUtils.isEmpty(propKeyFromView)) {
          continue;
        }
        DynamicObject bdEntDObj = (DynamicObject)getModel().getValue("bdentity", i);
        if (bdEntDObj == null) {
          continue;
        }
        DynamicObject dataRuleDObj = (DynamicObject)getModel().getValue("bddatarule", i);
        if (dataRuleDObj == null) {
          continue;
        }
        Long dataRuleIdFromView = (Long)dataRuleDObj.getPkValue();
        if ((dataRuleIdFromView == null) || (dataRuleIdFromView.longValue() == 0L)) {
          continue;
        }
        
        boolean hasFound = false;
        for (EntDataRuleInfo.BdPropsDataRule bpdr : bpdrListFromCache) {
          String propKeyFromCache = bpdr.getPropKey();
          DataRuleInfo driFromCache = bpdr.getDataRule();
          if ((StringUtils.isEmpty(propKeyFromCache)) || (driFromCache == null) || (driFromCache.getId() == null) || (driFromCache.getId().longValue() == 0L)) {
            continue;
          }
          if (Objects.equals(propKeyFromCache, propKeyFromView)) {
            hasFound = true;
          }
        }
        if (!hasFound) {
          EntDataRuleInfo.BdPropsDataRule bpdr = new EntDataRuleInfo.BdPropsDataRule();
          bpdr.setPropKey(propKeyFromView);
          // The property's entity number is taken from the primary key of the row's base-data
          // entity.
          bpdr.setPropEntNum((String)bdEntDObj.getPkValue());
          DataRuleInfo dri = new DataRuleInfo();
          dri.setId(dataRuleIdFromView);
          bpdr.setDataRule(dri);
          bpdr.setDataChangeType(EnumsDataChangeType.ADD);
          hasChangedAnything = true;
          bpdrListFromCache.add(bpdr);
        }
      }
    }
    // The parent objects are tagged UPDATE only when a rule was added, removed or retagged, so an
    // unchanged grid leaves their tags alone.
    if (hasChangedAnything) {
      drsi.setDataChangeType(EnumsDataChangeType.UPDATE);
      edriFromCache.setDataChangeType(EnumsDataChangeType.UPDATE);
    }
    // Written back on every path that gets this far, so entries created above and DEL tags turned
    // back to DEFAULT are kept as well.
    resetDrNewMdlCache(drsi);
  }
}
