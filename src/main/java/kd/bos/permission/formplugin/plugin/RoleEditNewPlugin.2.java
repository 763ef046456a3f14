/*
 * Handles the role edit form's responses when popups close and when base-data selectors open, and
 * prunes cached permissions when permission-tree nodes are removed. closedCallBack dispatches on
 * the action id to handlers that write the returned selection into an entry grid (function points,
 * base-data rule properties, admin groups), refresh that grid in the view and set change flags in
 * the permission page cache. registerListener attaches filters that narrow each F7 list to the
 * entity focused in the data rule tree or to the current row's base-data entity. clearCache and
 * clearCacheWhileSearch map removed tree nodes to their entities, drop those entities from the
 * cached field and data permission maps, and write the maps back as JSON.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.model.DataRulesInfo;

public class RoleEditNewPlugin extends AssignPermPlugin implements IBillPlugin, TreeNodeQueryListener {

    /**
     * 获取功能权限树节点关系，内存中没有时从页面缓存读取
     */
    private Map<String, List<String>> getNodeMapFromCache() {
        // Prefers the in-memory node map of the function permission tree util; only when that is
        // null or empty does it deserialize the JSON big object stored under
        // "nodeMap$tree_funcperm".
        Map<String, List<String>> nodeMap = userFuncPermTreeUtil.getNodeMap();
        if (nodeMap == null || nodeMap.isEmpty()) {
            nodeMap = (Map) SerializationUtils.fromJsonString(this.getPermPageCacheUtil()
                    .getBigObject("nodeMap$tree_funcperm"), Map.class);
        }
        return nodeMap;
    }

    private void resetDrNewMdlCache(DataRulesInfo dataRulesInfoFromCache) {
        // Overwrites any earlier value under "dataRuleCache_newModel" with the JSON of the given
        // object, so later reads of that key see this state.
        this.getPermPageCacheUtil().put("dataRuleCache_newModel", SerializationUtils.toJsonString(dataRulesInfoFromCache));
    }

    private void readyForViewDetial() {
        //获取字段权限树的焦点业务实体
        String[] entityInfo = getFocusEntityInfo("tree_fieldperm");
        // Returns without touching the cache when the field permission tree has no focused entity;
        // index 0 holds the app id and index 1 the entity number.
        if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
            return;
        }
        String appId = entityInfo[0];
        String currEntNum = entityInfo[1];
        // Both values go into the plain page cache, not the permission page cache, under keys
        // ending in "viewdetail".
        this.getPageCache().put("formShowCustomParam_entityNumviewdetail", currEntNum);
        this.getPageCache().put("formShowCustomParam_appIdviewdetail", appId);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // The superclass handles its own callbacks first; this switch only adds handling for the
        // four action ids below.
        super.closedCallBack(e);
        String actionId = e.getActionId();
        switch (actionId) {

            // The change flag is set whenever anything came back, including a returned map whose
            // result is cancel, even though that case adds no rows.
            case "CallBackId_bdPropKey":
                this.refreshDataRulePropKeyByF7(e);
                if (e.getReturnData() != null) {
                    //内置business数据权限标记变化
                    this.getPermPageCacheUtil().put("datarule_change", "true");
                }
                break;
            case "CallBackId_newEntry_AdminGrp":
                this.refreshAdminGrpEntryByHelp(e);
                if (e.getReturnData() != null) {
                    //管理组变化
                    this.getPermPageCacheUtil().put("adminGrp_change", "true");
                }
                //管理组新增分录后，控制生效范围改为自定义
                int adminGroupEntryCount = this.getModel().getEntryRowCount("entry_assign_admingrp");
                if (adminGroupEntryCount > 0) {
                    this.getModel().setValue("usescope", "1");
                }
                break;
            // Both function point callbacks share one handler; the boolean only chooses which grid
            // and which cache keys it uses.
            case "CLOSECALLBACK_ADDFPS_SENSITIVE":
                fpsCloseCallBack(e, true);
                break;
            case "CLOSECALLBACK_ADDFPS":
                fpsCloseCallBack(e, false);
                break;
            default:
                break;
        }
    }

    private void fpsCloseCallBack(ClosedCallBackEvent e, boolean sensitive) {
        Object retData = e.getReturnData();
        if (retData == null) {
            return;
        }
        // Only a list selection result is accepted; any other return type is ignored.
        if (!(retData instanceof ListSelectedRowCollection)) {
            return;
        }
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) retData;
        if (null == returnData || returnData.isEmpty()) {
            return;
        }
        // 交集功能点：值，分录，修改标识缓存key，修改标识
        String entryProp = "fps_sensitive";
        String entryEntity = "entryentity_fps_sensitive";
        String fpsChange = "fps_sensitive_change";
        String pgCacheKey = "PGCACHE_FPS_SENSITIVE_STR";
        String mayChangePgCacheKey = "PGCACHE_MAYCHANGE_FPS_SENSITIVE_STR";
        if (!sensitive) {
            // 非敏感新增功能点
            entryProp = "fps";
            entryEntity = "entryentity_fps";
            fpsChange = "fps_change";
            pgCacheKey = "PGCACHE_FPS_STR";
            mayChangePgCacheKey = "PGCACHE_MAYCHANGE_FPS_STR";
        }
        // 先清除原有的功能点分录
        this.getModel().deleteEntryData(entryEntity);

        // 在分录中添加选中的业务功能点
        List<Object> pkIds = new ArrayList<>(returnData.size());
        // A one-column setter holds the selected primary keys as strings, one row each, and the
        // same keys are collected in pkIds for the cache update.
        TableValueSetter vs = new TableValueSetter(new String[]{entryProp});
        // Rows are filled while the model is in initialization mode; the view refresh after
        // endInit sends the finished grid to the client.
        this.getModel().beginInit();
        for (ListSelectedRow listSelectedRow : returnData) {
            String fpsId = listSelectedRow.getPrimaryKeyValue().toString();
            vs.addRow(new Object[]{fpsId});
            pkIds.add(fpsId);
        }
        ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow(entryEntity, vs);
        this.getModel().endInit();
        this.getView().updateView(entryEntity);
        // 缓存中添加功能点
        setFpsPageCacheByView(pkIds, "add", pgCacheKey, mayChangePgCacheKey, fpsChange);
    }


    /**
     * Two return shapes are accepted: a map already in the agreed form, or selected list rows that
     * are converted below into that same map shape.
     */
    private void refreshDataRulePropKeyByF7(ClosedCallBackEvent e) {
        Object retData = e.getReturnData();
        if (retData == null) {
            return;
        }
        Map<String, Object> map = null;
        if (retData instanceof Map) {
            map = (Map<String, Object>) retData;
            if (CollectionUtils.isEmpty(map)) {
                return;
            }
        } else {
            if (!(retData instanceof ListSelectedRowCollection)) {
                return;
            }
            map = new HashMap<>();
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) retData;
            // The insertion-ordered set keeps the picking order for the new grid rows and
            // collapses repeated keys.
            Set<String> ids = new LinkedHashSet<>();
            Map<String, String> fieldKeyEntNumMap = new HashMap<>();
            Map<String, String> propInfo = new HashMap<>();
            for (ListSelectedRow listSelectedRow : returnData) {
                String id2Name = listSelectedRow.getPrimaryKeyValue().toString();
                // Each primary key is "key||name" or "key||name||entity": for "k1||Name||ent1" the
                // first split gives key "k1" and rest "Name||ent1", and the second gives name
                // "Name" and entity "ent1". Without a second separator no entity is recorded, so
                // that row's bdentity is later set to null.
                int index = id2Name.indexOf("||");
                String fieldNum = id2Name.substring(0, index);
                String fieldName = id2Name.substring(index + 2);
                int index2 = fieldName.indexOf("||");
                if (index2 != -1) {
                    String fieldEntNum = fieldName.substring(index2 + 2);
                    fieldName = fieldName.substring(0, index2);
                    fieldKeyEntNumMap.put(fieldNum, fieldEntNum);
                }
                ids.add(fieldNum);
                propInfo.put(fieldNum, fieldName);
            }
            // The converted map is marked as a save result so that both input shapes go through
            // the branch below.
            map.put("returnDataResult", "returnDataSave");
            map.put("returnDataSelectedFieldIdArray", ids);
            map.put("returnDataSelectedFieldInfo", propInfo);
            map.put("returnData_SelectedFieldEntInfo", fieldKeyEntNumMap);
        }
        String returnDataResult = (String) map.get("returnDataResult");
        // Cancel does nothing; any result other than save or cancel also falls through without
        // changes.
        if ("returnDataCancel".equals(returnDataResult)) {
            //自定义属性选择框取消操作不做处理
            return;
        }
        if ("returnDataSave".equals(returnDataResult)) {
            //选择选择自定义属性后点击保存
            Set<String> selBdPropKeys = (Set<String>) map.get("returnDataSelectedFieldIdArray");
            Map<String, String> propInfo = (Map<String, String>) map.get("returnDataSelectedFieldInfo");
            Map<String, String> fieldKeyEntNumMap = (Map<String, String>) map.get("returnData_SelectedFieldEntInfo");
            if (CollectionUtils.isEmpty(propInfo)) {
                return;
            }
            // The grid is processed only when the model holds a collection for it; otherwise
            // nothing is added.
            Object entryentity_bddatarule = this.getModel().getValue("entryentity_bddatarule");
            DynamicObjectCollection bdRuleEntry = (entryentity_bddatarule instanceof DynamicObjectCollection) ? this.getModel().getEntryEntity("entryentity_bddatarule") : null;
            if (null == bdRuleEntry) {
                return;
            }
            // Keys already present in a bdpropkey row are left untouched, so only new keys get
            // rows and existing rules are kept; each key is checked by a linear scan of the rows.
            for (String selBdPropKey : selBdPropKeys) {
                String selBdPropName = propInfo.get(selBdPropKey);
                String propEntNum = fieldKeyEntNumMap.get(selBdPropKey);
                boolean ifFound = false;
                for (int i = 0; i < bdRuleEntry.size(); i++) {
                    DynamicObject row = (DynamicObject) bdRuleEntry.get(i);
                    String oldBdPropKey = row.getString("bdpropkey");
                    if (oldBdPropKey.equals(selBdPropKey)) {
                        ifFound = true;
                        break;
                    }
                }
                if (!ifFound) {
                    this.getModel().beginInit();
                    // Each new row gets its key, display name and entity, and its rule is cleared
                    // explicitly so the row starts with no data rule.
                    int curIndex = this.getModel().createNewEntryRow("entryentity_bddatarule");
                    this.getModel().setValue("bdpropkey", selBdPropKey, curIndex);
                    this.getModel().setValue("bdpropname", selBdPropName, curIndex);
                    this.getModel().setValue("bdentity", propEntNum, curIndex);
                    //清空新行的数据规则
                    this.getModel().setValue("bddatarule", null, curIndex);
                    this.getModel().endInit();
                }
            }
            // The grid is refreshed once, after all new rows are in place.
            this.getView().updateView("entryentity_bddatarule");
        }
    }


    /**
     * 更新管理组分录
     */
    private void refreshAdminGrpEntryByHelp(ClosedCallBackEvent e) {
        Object retData = e.getReturnData();
        if (retData == null) {
            return;
        }
        // The selected primary keys must be Long values; any other key type fails the cast below.
        if (!(retData instanceof ListSelectedRowCollection)) {
            return;
        }
        List<Long> adminGrpIds = new ArrayList<>();
        ListSelectedRowCollection lsrc = (ListSelectedRowCollection) retData;
        for (ListSelectedRow lsr : lsrc) {
            Long adminGrpId = (Long) lsr.getPrimaryKeyValue();
            adminGrpIds.add(adminGrpId);
        }
        if (adminGrpIds.isEmpty()) {
            return;
        }
        // Rows are only appended: existing rows are neither cleared nor compared, so picking a
        // group that is already listed adds a second row for it.
        int newAdminGroupCount = adminGrpIds.size();
        this.getModel().beginInit();
        for (int i = 0; i < newAdminGroupCount; i++) {
            int newIndex = this.getModel().createNewEntryRow("entry_assign_admingrp");
            this.getModel().setValue("admingrp", adminGrpIds.get(i), newIndex);
        }
        this.getModel().endInit();
        this.getView().updateView("entry_assign_admingrp");
        this.getPermPageCacheUtil().put("adminGrp_change", "true");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The permission item selector offers only items of the entity focused in the data rule
        // tree that no data rule row uses yet.
        BasedataEdit permItemBdEdit = this.getControl("permitem");
        permItemBdEdit.addBeforeF7SelectListener(evt -> {
            //获取焦点业务实体
            String[] entityInfo = getFocusEntityInfo("tree_datarule");
            if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
                return;
            }
            // The items are copied into a new set so that removing the used ones cannot change the
            // collection returned by the metadata cache. For example, if the entity has items A, B
            // and C and a row already uses A, the list offers B and C.
            Set<String> clonePermItems = new HashSet<>(EntityMetadataCache.getPermissionItems(entityInfo[1]));
            int entryCount = this.getModel().getEntryRowCount("entryentity_datarule");
            for (int i = 0; i < entryCount; i++) {
                DynamicObject permItemObj = (DynamicObject) this.getModel().getValue("permitem", i);
                if (permItemObj != null) {
                    clonePermItems.remove(permItemObj.getPkValue().toString());
                }
            }
            List<QFilter> qList = new ArrayList<>();
            // The two fixed ids are removed as well, so they are never offered whether or not a
            // row uses them.
            if (!CollectionUtils.isEmpty(clonePermItems)) {
                //从可选权限项中排除这两个固定权限项
                clonePermItems.remove("4730fc9f000003ae");
                clonePermItems.remove("4730fc9f000004ae");
            }
            QFilter q = new QFilter("id", "in", clonePermItems);
            qList.add(q);
            ListShowParameter lsp = (ListShowParameter) evt.getFormShowParameter();
            // A fresh empty selection is set, so the list opens with no rows preselected.
            ListSelectedRowCollection lsrc = new ListSelectedRowCollection();
            lsp.setListSelectedRowCollection(lsrc);
            lsp.setListFilterParameter(new ListFilterParameter(qList, null));
        });

        BasedataEdit dataRuleBdEdit = this.getControl("datarule");
        // Data rules are limited to the focused entity and to isdetail "1"; with no focused entity
        // the listener returns before any filter is set.
        dataRuleBdEdit.addBeforeF7SelectListener(evt -> {
            //获取焦点业务实体
            String[] entityInfo = getFocusEntityInfo("tree_datarule");
            if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
                return;
            }
            List<QFilter> qList = new ArrayList<>();
            QFilter q1 = new QFilter("entity", "=", entityInfo[1]);
            QFilter q2 = new QFilter("isdetail", "=", "1");
            qList.add(q1);
            qList.add(q2);
            ((ListShowParameter) evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qList, null));
        });

        //内置基础资料数据规则：按当前分录行的基础资料实体过滤可选数据规则
        BasedataEdit bdDataRuleEdit = this.getControl("bddatarule");
        // The current row of the base-data rule grid decides the filter: the primary key of its
        // bdentity value is used as the entity number.
        bdDataRuleEdit.addBeforeF7SelectListener(evt -> {
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity_bddatarule");
            DynamicObject bdObj = (DynamicObject) this.getModel().getValue("bdentity", rowIndex);
            // A row with no base-data entity adds no filter.
            if (bdObj == null) {
                return;
            }
            String bdPropEntNum = bdObj.getPkValue().toString();
            List<QFilter> qList = new ArrayList<>();
            QFilter q1 = new QFilter("entity", "=", bdPropEntNum);
            QFilter q2 = new QFilter("isdetail", "=", "1");
            qList.add(q1);
            qList.add(q2);
            ((ListShowParameter) evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qList, null));
        });

    }

    /**
     * Only entity nodes are handled here; app and cloud nodes are skipped. clearCache expands
     * those through the node map.
     */
    private void clearCacheWhileSearch(List<Map<String, Object>> ids) {
        // A null cached map becomes an empty map, so the write-back below always serializes a map.
        Map fieldPermMap = null == this.getFieldPermInfoFromCache() ? new HashMap<>(8) : this.getFieldPermInfoFromCache();
        Map<String, Object> dataPermMap = null == this.loadAllEntityDataPermFromPageCache() ? new HashMap<>(8) : this.loadAllEntityDataPermFromPageCache();
        if (fieldPermMap != null && !fieldPermMap.isEmpty() || dataPermMap != null && !dataPermMap.isEmpty()) {
            boolean hasChangeFieldPermFlag = false;
            for (Map<String, Object> map : ids) {
                String nodeId = (String) map.get("id");
                //根节点
                if (nodeId.equals("root#FIRST")) {
                    continue;
                }
                //节点类型为'#'及其后的后缀
                String nodeType = nodeId.substring(nodeId.indexOf('#'));
                switch (nodeType) {
                    //业务实体节点
                    case "#entity":
                        // For an id such as "p|ent_app#entity" the text between the first '|' and
                        // the '#' is "ent_app". The field permission map is keyed by that text,
                        // while the data permission map is keyed by the full node id.
                        String entNumAppId = nodeId.substring(nodeId.indexOf('|') + 1, nodeId.indexOf('#'));
                        if (fieldPermMap != null && fieldPermMap.remove(entNumAppId) != null) {
                            hasChangeFieldPermFlag = true;
                        }
                        if (dataPermMap != null && !dataPermMap.isEmpty()) {
                            dataPermMap.remove(nodeId);
                        }
                        continue;
                    default:
                        continue;
                }
            }
            // The confirm appears only when a field permission entry was removed; data permission
            // removals alone do not show it.
            if (hasChangeFieldPermFlag) {
                this.showConfirm_RelatedRemoveFieldPermAndDataRule();
            }
            this.getPermPageCacheUtil().put("fieldPermCache", SerializationUtils.toJsonString(fieldPermMap));
            // The data permission cache is rewritten only when the hasEnableOldDataRule flag is
            // set; the field permission cache is always rewritten in this branch.
            if (hasEnableOldDataRule) {
                this.getPermPageCacheUtil().put("dataPermCache", SerializationUtils.toJsonString(dataPermMap));
            }
        }
    }

    /**
     * The node map links each node id to its child ids, from root to clouds, clouds to apps and
     * apps to entities; unlike getNodeMapFromCache, no page-cache fallback is used here.
     */
    protected void clearCache(List<Map<String, Object>> ids) {
        Map fieldPermMap = null == this.getFieldPermInfoFromCache() ? new HashMap<>(8) : this.getFieldPermInfoFromCache();
        Map<String, Object> dataPermMap = null == this.loadAllEntityDataPermFromPageCache() ? new HashMap<>(8) : this.loadAllEntityDataPermFromPageCache();
        // When both maps are empty there is nothing to remove, so no confirm is shown and neither
        // cache is rewritten.
        if (fieldPermMap.isEmpty() && dataPermMap.isEmpty()) {
            return;
        }
        boolean hasChangeFieldPermFlag = false;
        Map<String, List<String>> nodeMap = userFuncPermTreeUtil.getNodeMap();
        for (Map<String, Object> map : ids) {
            String nodeId = (String) map.get("id");
            // Every switch case ends with continue, so the code after the switch runs only for the
            // root node.
            if (!nodeId.equals("root#FIRST")) {
                //节点类型为'#'及其后的后缀
                String nodeType = nodeId.substring(nodeId.indexOf('#'));
                switch (nodeType) {
                    //业务实体节点
                    case "#entity": {
                        String entNumAppId = nodeId.substring(nodeId.indexOf('|') + 1, nodeId.indexOf('#'));
                        if (fieldPermMap.remove(entNumAppId) != null) {
                            hasChangeFieldPermFlag = true;
                        }
                        if (dataPermMap != null && !dataPermMap.isEmpty()) {
                            dataPermMap.remove(nodeId);
                        }
                        continue;
                    }
                    //应用节点
                    case "#app":
                        // An app node's children are taken to be entity node ids, and each one is
                        // cleared the same way as an entity node.
                        if (nodeMap != null && !nodeMap.isEmpty()) {
                            List<String> childIds = nodeMap.get(nodeId);
                            if (CollectionUtils.isEmpty(childIds)) {
                                continue;
                            }
                            for (String key : childIds) {
                                String entNumAppId2 = key.substring(key.indexOf('|') + 1, key.indexOf('#'));
                                if (fieldPermMap.remove(entNumAppId2) != null) {
                                    hasChangeFieldPermFlag = true;
                                }
                                if (dataPermMap != null && !dataPermMap.isEmpty()) {
                                    dataPermMap.remove(key);
                                }
                            }
                        }
                        continue;
                    //云节点
                    case "#cloud":
                        // A cloud node is expanded two levels, cloud to apps and then apps to
                        // entities; an app with no children is skipped.
                        if (nodeMap != null && !nodeMap.isEmpty()) {
                            List<String> appNodeIdSet = nodeMap.get(nodeId);
                            if (CollectionUtils.isEmpty(appNodeIdSet)) {
                                continue;
                            }
                            for (String appNodeId : appNodeIdSet) {
                                List<String> entityNodeIdSet = nodeMap.get(appNodeId);
                                if (CollectionUtils.isEmpty(entityNodeIdSet)) {
                                    continue;
                                }
                                for (String key : entityNodeIdSet) {
                                    String entNumAppId3 = key.substring(key.indexOf('|') + 1, key.indexOf('#'));
                                    if (fieldPermMap.remove(entNumAppId3) != null) {
                                        hasChangeFieldPermFlag = true;
                                    }
                                    if (dataPermMap != null && !dataPermMap.isEmpty()) {
                                        dataPermMap.remove(key);
                                    }
                                }
                            }
                        }
                        continue;
                    default:
                        continue;
                }
            }
            //根节点：逐级清除所有云、应用下的业务实体
            if (nodeMap == null || nodeMap.isEmpty()) {
                // Without a node map the method returns before the write-back below, so nothing
                // from this call reaches the page cache.
                return;
            }
            List<String> cloudNodeIds = nodeMap.get(nodeId);
            if (!CollectionUtils.isEmpty(cloudNodeIds)) {
                for (String cloudNodeId : cloudNodeIds) {
                    List<String> appNodeIds = nodeMap.get(cloudNodeId);
                    if (CollectionUtils.isEmpty(appNodeIds)) {
                        continue;
                    }
                    for (String appNodeId : appNodeIds) {
                        List<String> entityNodeIds = nodeMap.get(appNodeId);
                        if (CollectionUtils.isEmpty(entityNodeIds)) {
                            continue;
                        }
                        for (String entityNodeId : entityNodeIds) {
                            String entNumAppId = entityNodeId.substring(entityNodeId.indexOf('|') + 1, entityNodeId.indexOf('#'));
                            if (fieldPermMap.remove(entNumAppId) != null) {
                                hasChangeFieldPermFlag = true;
                            }
                            if (dataPermMap != null && !dataPermMap.isEmpty()) {
                                dataPermMap.remove(entityNodeId);
                            }
                        }
                    }
                }
            }
            // Clearing the root covers every entity, so the loop ends here and any remaining ids
            // are not examined.
            break;
        }
        if (hasChangeFieldPermFlag) {
            this.showConfirm_RelatedRemoveFieldPermAndDataRule();
        }
        // Both maps are written back even when nothing was removed from them.
        this.getPermPageCacheUtil().put("fieldPermCache", SerializationUtils.toJsonString(fieldPermMap));
        if (hasEnableOldDataRule) {
            this.getPermPageCacheUtil().put("dataPermCache", SerializationUtils.toJsonString(dataPermMap));
        }
    }

    /**
     * 从已选功能点缓存中移除所选节点下的功能点，并记入可能变化的功能点缓存
     */
    private void removeFunc2Fps(List<Map<String, Object>> ids, String pgcacheFpsStr, String pgcacheMaychangeFpsStr, String changeFlagKey, boolean sensitive, boolean isCopyRole) {
        // Empty input returns before any cache is read or written.
        if (null == ids || ids.isEmpty()) {
            return;
        }
        // The search-mode flag is read from the permission page cache and passed on to
        // getEntAppIdSet, which resolves the nodes to entity-app ids.
        boolean isInSearch = "true".equals(permPageCacheUtil.get("isUserFuncPermTreeSearchMode"));
        Set<String> removeEntAppIdSet = this.getEntAppIdSet(ids, isInSearch);
        if (null == removeEntAppIdSet || removeEntAppIdSet.isEmpty()) {
            return;
        }
        // bcFpsCacheMap runs before the two maps are read below, so the reads see whatever it has
        // stored.
        this.bcFpsCacheMap(removeEntAppIdSet, pgcacheFpsStr, sensitive, changeFlagKey, pgcacheMaychangeFpsStr, isCopyRole);
        Map<String, List<String>> fpsCacheMap = userFuncPermTreeUtil.getFpsFromCache(pgcacheFpsStr);
        Map<String, List<String>> mayChangeFpsMap = userFuncPermTreeUtil.getMayChangeFpsMap(pgcacheMaychangeFpsStr);
        boolean fps_change = false;
        for (String removeEntAppId : removeEntAppIdSet) {
            List<String> willRemove = fpsCacheMap.get(removeEntAppId);
            if (null == willRemove || willRemove.isEmpty()) {
                continue;
            }
            //将被移除的功能点放入可能变化缓存中，并从已选中功能点中移除
            mayChangeFpsMap.computeIfAbsent(removeEntAppId, k -> new ArrayList<>(10)).addAll(willRemove);
            fpsCacheMap.remove(removeEntAppId);
            if (!fps_change) {
                fps_change = true;
            }
        }
        // The confirm and the change flag appear only when at least one entity actually had
        // selected points.
        if (fps_change) {
            //变化确认框
            showConfirm_RelatedRemoveFieldPermAndDataRule();
            //记录变化标识
            this.getPermPageCacheUtil().put(changeFlagKey, "true");
        }
        // Both maps are rewritten as big objects on every call that reaches this point, even when
        // nothing moved.
        this.getPermPageCacheUtil().putBigObject(pgcacheFpsStr, SerializationUtils.toJsonString(fpsCacheMap));
        this.getPermPageCacheUtil().putBigObject(pgcacheMaychangeFpsStr, SerializationUtils.toJsonString(mayChangeFpsMap));
    }


}
