/*
 * Removes selected function-permission nodes for the dimension last clicked in the entry list,
 * then carries that removal through to the dimension's field permissions and to either its data
 * permissions or its data rules. removeNodeData works out which permission strings to remove and
 * rewrites the cached list for the dimension. It also flags dimensions that become empty and sets
 * the form's change flag. It then passes both the remaining strings and the removed strings to
 * deleteRelateFieldPermAndDataPerm, which prunes entries keyed "entity#<entity>@<app>" that no
 * remaining permission backs, records the changed dimensions and clears matching setting errors.
 * Both methods edit the nested maps of assignPermCurInfoMap in place, so every edit must finish
 * before the map is saved through putAssignPermCurInfoMap.
 */
package kd.bos.permission.formplugin.plugin.user;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.formplugin.util.FuncPermTreeUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 用户直接分配权限插件 user direct assign  perm
 */
@SdkInternal
public class UserDirectAssignPermMultiPlugin extends AbstractFormPlugin implements IBillPlugin, TreeNodeQueryListener, TreeNodeClickListener, TabSelectListener, RowClickEventListener,
        BeforeF7SelectListener, BeforeQuickAddNewListener, SearchEnterListener {

    //功能权限树节点工具
    private FuncPermTreeUtil funcPermTreeUtil;

    /**
     * Chooses which branch of deleteRelateFieldPermAndDataPerm runs: true prunes the per-entity
     * data permissions under tree_dataperm, false prunes the data rules under tree_datarule.
     */
    private boolean hasEnableOldDataRule;

    /**
     * 删除功能权限数据之后，根据情况废除关联的字段权限和数据规则
     */
    private void removeNodeData(List<String> checkedNodeIds) {
        //获取数据改变维度
        Set<String> dimDataChangeSet = getAssignPermCacheUtil().getDimDataChangeSet();
        //获取无权限维度
        Map<String, String> emptyDimMap = getAssignPermCacheUtil().getEmptyDimMap();


        // Dimension key of the last clicked entry row, in the form "type|id". Every cache map
        // below is keyed by it, and the split at the end depends on this pipe-separated form.
        String sourceKey = getPageCache().get("lastEntryRowClick");
        //维度数据改变
        dimDataChangeSet.add(sourceKey);
        // Written back to the page cache under dimDataChangeSet straight away, before any of the
        // removal work below.
        getPageCache().put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));


        Map<String, Map<String, String>> assignPermCurInfoMap = getAssignPermCacheUtil().getAssignPermCurInfoMap();
        // Per-dimension JSON lists of granted function-permission strings. This inner map is
        // edited in place and is saved later together with the whole info map.
        Map<String, String> curPermMap = assignPermCurInfoMap.get("tree_funcperm");


        // 当前维度下的有权功能权限节点
        List<String> curPermDetail = SerializationUtils.fromJsonStringToList(curPermMap.get(sourceKey), String.class);

        //匹配移除的节点的权限项，可能为非当前模块下
        List<String> searChPermDetail = new ArrayList<>(10);
        // 是否是搜索模式,如果是，需要移除的有可能为非当前应用下
        boolean isSearchMode = false;
        // A non-empty value means the tree is showing search results. The value is then the JSON
        // list of matched permission strings, and those strings may belong to applications other
        // than the current one.
        String searchModeStr = getPageCache().getBigObject("userFuncPermTreeSearchMode");
        if (StringUtils.isNotEmpty(searchModeStr)) {
            isSearchMode = true;
        }

        String showFormSpecial = (String) getView().getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
        // When the form is opened with this parameter set to "true", removals are not filtered
        // through getPermDetailInAdminCharge, so every targeted string is removed.
        boolean dontCheckAppChargeRange = "true".equals(showFormSpecial);


        //记录移除的功能权限中有授权节点和有子节点的权限项
        List<String> permDetailInAdminCharge;
        // When the checked ids include "-1", no node expansion is done. The removal target is the
        // whole search-result list in search mode, and otherwise the dimension's whole current
        // list.
        if (checkedNodeIds.contains("-1")) {
            //移除权限项
            if (isSearchMode) {
                //获取搜索结果
                searChPermDetail = SerializationUtils.fromJsonStringToList(searchModeStr, String.class);
                if (dontCheckAppChargeRange) {
                    permDetailInAdminCharge = searChPermDetail;
                } else {
                    // Only the strings that getPermDetailInAdminCharge returns are removed. The
                    // rest stay in curPermDetail after the difference below.
                    permDetailInAdminCharge = PermFormCommonUtil.getPermDetailInAdminCharge(getView(),searChPermDetail);
                }

            } else if (dontCheckAppChargeRange) {
                permDetailInAdminCharge = curPermDetail;
            } else {
                permDetailInAdminCharge = PermFormCommonUtil.getPermDetailInAdminCharge(getView(),curPermDetail);
            }
            // The set difference drops duplicates and loses the original order: current [a, b, c]
            // minus removed [b] leaves a and c in hash order. Unlike the other branch, this branch
            // does not re-sort.
            curPermDetail = new ArrayList<>(Sets.difference(new HashSet<>(curPermDetail), new HashSet<>(permDetailInAdminCharge)));

        } else {

            // 所有的entityNumber:AppId, EntityName 映射。
            Map<String, String> allEntityInfoMap = this.funcPermTreeUtil.getAllEntityInfoMap();
            //记录有授权节点的权限项
            Map<String, Map<String, List<String>>> dataResource = new HashMap<>(16);
            // In search mode, processData builds dataResource from the search results. Otherwise
            // dataResource is the mapping cached in the page cache under the dimension key.
            // getRealSelectedNode uses it to expand the checked nodes into permission strings.
            if (isSearchMode) {
                //从缓存获取搜索结果
                searChPermDetail = SerializationUtils.fromJsonStringToList(searchModeStr, String.class);

                // 由于删除的是当前模块一级的设置节点，因此正确的做法是把所有的搜索的功能权限当做移除目标列表传入
                funcPermTreeUtil.processData(false, dataResource, searChPermDetail);
            } else {
                // 获取当前模块的二级功能权限节点数据
                dataResource = (Map)SerializationUtils.fromJsonString(getPageCache().getBigObject(sourceKey), Map.class);
            }

            /*
                获取真正的要删除的功能权限节点列表，包括没打开过的子权限节点的多级权限项。

             */
            Set<String> selectedPermNode = funcPermTreeUtil.getRealSelectedNode(false, dataResource, checkedNodeIds, allEntityInfoMap);
            // 包含二级节点和多级权限项
            List<String> selectedPermNodeList = new ArrayList<>(selectedPermNode);



            if (dontCheckAppChargeRange) {
                permDetailInAdminCharge = selectedPermNodeList;
            } else {
                permDetailInAdminCharge = PermFormCommonUtil.getPermDetailInAdminCharge(getView(),selectedPermNodeList);
            }
            // The difference is followed by a sort, so the list is cached and used to rebuild the
            // tree in ascending order.
            curPermDetail = new ArrayList<>(Sets.difference(new HashSet<>(curPermDetail), new HashSet<>(permDetailInAdminCharge)));
            //取差集后的curPermDetail需要重新排序
            curPermDetail = curPermDetail.stream().sorted().collect(Collectors.toList());
        }
        // Puts the remaining list back into the in-memory map. It is persisted only when
        // putAssignPermCurInfoMap runs below.
        curPermMap.put(sourceKey, SerializationUtils.toJsonString(curPermDetail));
        // Search mode is cleared after every removal, so the next removal works on the dimension's
        // own list unless a new search sets it again.
        getPageCache().removeBigObject("userFuncPermTreeSearchMode");
        // A dimension left with no permissions is recorded in emptyDimMap as "<second>,<first>"
        // from getSelectedDimInfo, which reverses the array order.
        if (curPermDetail.size() == 0) {
            String[] selectedDimInfo = getSelectedDimInfo();
            //记录权限为空的维度
            emptyDimMap.put(sourceKey, selectedDimInfo[1] + ',' + selectedDimInfo[0]);
            getPageCache().put("emptyDimMap", SerializationUtils.toJsonString(emptyDimMap));
        }
        //标记数据已改变
        getModel().setValue("datachangeflag", true);

        // Must run before putAssignPermCurInfoMap. It edits the field-permission, data-permission
        // and data-rule maps inside assignPermCurInfoMap, and only that call saves those edits.
        deleteRelateFieldPermAndDataPerm(assignPermCurInfoMap, sourceKey, curPermDetail, permDetailInAdminCharge);
        getAssignPermCacheUtil().putAssignPermCurInfoMap(assignPermCurInfoMap);
        // Rebuilds the right-hand tree from the trimmed list so the view matches the cached list.
        buildFuncPermRightTree(sourceKey, curPermDetail);


        //移除字段权限树加载标识
        if (StringUtils.isNotEmpty(sourceKey)) {
            // For sourceKey "T|7" this builds the flag key "hasLoadFieldPermTree_T_7". Removing it
            // clears the marker that the field-permission tree for this dimension has been loaded.
            String[] sourceKeyInfo = sourceKey.split("\\|");
            String dimTypeStr = sourceKeyInfo[0];
            String dimIdStr = sourceKeyInfo[1];
            String hasLoadFieldPermTreeFlagKey = "hasLoadFieldPermTree_" + dimTypeStr + "_" + dimIdStr;
            getPageCache().remove(hasLoadFieldPermTreeFlagKey);
        }
    }

    /**
     * 删除功能权限时关联删除字段权限和数据规则
     */
    private void deleteRelateFieldPermAndDataPerm(Map<String, Map<String, String>> assignPermCurInfoMap, String sourceKey, List<String> curPermDetail, List<String> hasDelPermDetail) {
        //存放功能权限中有权实体集合:Set（entity#entityNumber@appId)
        Set<String> existEntry = new HashSet<>(curPermDetail.size());
        // Permission strings are fields separated by four spaces; index 5 is the app id and index
        // 6 the entity number, so each string needs at least seven fields. Fields A and E give the
        // node key "entity#E@A", the key the field, data-permission and data-rule maps use.
        for (String perm : curPermDetail) {
            String[] arr = perm.split("    ");
            String appId = arr[5];
            String entityNum = arr[6];
            String entityNode = "entity#" + entityNum + '@' + appId;
            existEntry.add(entityNode);
        }

        // 删除的功能权限多级有权项映射。
        Map<String, Set<String>> removeFunPermItemMap = new HashMap<>();
        // Groups the removed strings by entity node and collects the permission item id at index
        // 9, so each removed string needs at least ten fields. Two removed strings for E and A
        // with items p1 and p2 give {"entity#E@A": {p1, p2}}.
        for (String funpermStrInfo : hasDelPermDetail) {
            String[] arr = funpermStrInfo.split("    ");
            String appId = arr[5];
            String entityNum = arr[6];
            String permItemId = arr[9];
            String entityNode = "entity#" + entityNum + '@' + appId;	// 二级节点
            removeFunPermItemMap.computeIfAbsent(entityNode, k -> new HashSet<>(8)).add(permItemId);
        }



        // Collects cache entries to save in one put at the end, so only the change sets that were
        // actually touched get written.
        Map<String, String> newCacheData = new HashMap<>(16);
        //-----------------------字段权限-----------------------
        String[] dimInfoArr = sourceKey.split("\\|");
        String dimType = dimInfoArr[0];
        String dimId = dimInfoArr[1];
        Map<String, String> curFieldPermMap = assignPermCurInfoMap.get("tree_fieldperm");
        String dimFieldPermStr = curFieldPermMap.get(sourceKey);
        Map<String, Map<String, String>> dimCurFieldPerm;
        // If this dimension's field permissions are not cached yet, loadFieldPerm is called and
        // the map is then read again from curFieldPermMap. This relies on that call filling the
        // entry.
        if (StringUtils.isEmpty(dimFieldPermStr)) {
            this.loadFieldPerm(null, assignPermCurInfoMap, dimType, Lists.newArrayList(Long.valueOf(dimId)));
            dimCurFieldPerm = (Map) SerializationUtils.fromJsonString(curFieldPermMap.get(sourceKey), Map.class);
        } else {
            dimCurFieldPerm = (Map) SerializationUtils.fromJsonString(dimFieldPermStr, Map.class);
        }

        // 如果当前维度的字段权限不为空，如果有已经删除的二级节点字段权限，则更新一下字段权限Map
        if (!CollectionUtils.isEmpty(dimCurFieldPerm)) {
            // 是否有已经删除的数据
            boolean permChange = false;
            //可能会删除维度字段权限的entry
            Set<String> dimCurEntry = Sets.newHashSet(dimCurFieldPerm.keySet());
            // Loops over a copy of the key set because the loop removes entries from
            // dimCurFieldPerm. Removing while looping over the live key view would throw
            // ConcurrentModificationException.
            for (String entityNode : dimCurEntry) {
                // 判断是否还在功能权限中有权的entity
                if (!existEntry.contains(entityNode)) {
                    // A field-permission entity is dropped when no remaining permission string
                    // maps to the same entity node, whichever strings were removed.
                    dimCurFieldPerm.remove(entityNode);
                    permChange = true;
                }
            }

            //如新旧字段权限有差异，就将标识取出来
            if (permChange) {
                Set<String> changeFieldPermDimSet = getAssignPermCacheUtil().getChangeFieldPermDimSet();
                // A missing set counts as empty, so the first change creates a set that holds only
                // this dimension.
                changeFieldPermDimSet = null == changeFieldPermDimSet ? new HashSet<>(0) : changeFieldPermDimSet;
                changeFieldPermDimSet.add(sourceKey);
                newCacheData.put("changeFieldPermDimSet", SerializationUtils.toJsonString(changeFieldPermDimSet));
                Set<String> changeFpsDimSet = getAssignPermCacheUtil().getChangeFpsDimSet();
                changeFpsDimSet = null == changeFpsDimSet ? new HashSet<>(0) : changeFpsDimSet;
                changeFpsDimSet.add(sourceKey);
                newCacheData.put("changeFpsDimSet", SerializationUtils.toJsonString(changeFpsDimSet));
                // Shown here for a field-permission change. The data-rule branch below can show
                // the same confirmation again.
                showConfirm_RelatedRemoveFieldPermAndDataRule();
            }

            // Written back even when nothing changed, which keeps the loaded map cached for this
            // dimension.
            curFieldPermMap.put(sourceKey, SerializationUtils.toJsonString(dimCurFieldPerm));
        }

        //-----------------------数据权限-----------------------
        if (hasEnableOldDataRule) {
            // Data-permission branch: pruned the same way as field permissions, by entity node
            // against existEntry.
            Map<String, String> curDataPermMap = assignPermCurInfoMap.get("tree_dataperm");
            String dimDataPermStr = curDataPermMap.get(sourceKey);
            Map<String, String> dimCurDataPerm;
            if (StringUtils.isEmpty(dimDataPermStr)) {
                this.loadDataPerm(null, assignPermCurInfoMap, dimType, Lists.newArrayList(Long.valueOf(dimId)));
                dimCurDataPerm = (Map) SerializationUtils.fromJsonString(curDataPermMap.get(sourceKey), Map.class);
            } else {
                dimCurDataPerm = (Map) SerializationUtils.fromJsonString(dimDataPermStr, Map.class);
            }
            if (!CollectionUtils.isEmpty(dimCurDataPerm)) {
                //要删除的数据权限实体
                Set<String> removeEntityNode = new HashSet<>(16);
                boolean permChange = false;
                Set<String> dimCurEntry = Sets.newHashSet(dimCurDataPerm.keySet());
                for (String entityNode : dimCurEntry) {
                    if (!existEntry.contains(entityNode)) {
                        // Each pruned entity is remembered so that its setting error can be
                        // removed below.
                        dimCurDataPerm.remove(entityNode);
                        removeEntityNode.add(entityNode);    //记录删除的item
                        permChange = true;
                    }
                }

                if (permChange) {
                    Set<String> changeDataPermDimSet = null == getAssignPermCacheUtil().getChangeDataPermDimSet() ? new HashSet<>(0) : getAssignPermCacheUtil().getChangeDataPermDimSet();
                    changeDataPermDimSet.add(sourceKey);

                    newCacheData.put("changeDataPermDimSet", SerializationUtils.toJsonString(changeDataPermDimSet));
                }

                curDataPermMap.put(sourceKey, SerializationUtils.toJsonString(dimCurDataPerm));

                //数据权限设置报错的情况
                Map<String, Map<String, String>> dataPermSettingErrorMap = null == getAssignPermCacheUtil().getDataPermSettingErrorMap() ? new HashMap<>(0) : getAssignPermCacheUtil().getDataPermSettingErrorMap();
                // This dimension's data-permission setting errors are keyed by entity node. Errors
                // for pruned entities are deleted, and the dimension's entry is removed once none
                // are left.
                Map<String, String> entityDataPermSettingError = null == dataPermSettingErrorMap.get(sourceKey) ? new HashMap<>(0) : dataPermSettingErrorMap.get(sourceKey);

                if (permChange && !CollectionUtils.isEmpty(entityDataPermSettingError)) {
                    for (String entityNode : removeEntityNode) {
                        entityDataPermSettingError.remove(entityNode);
                    }
                    if (CollectionUtils.isEmpty(entityDataPermSettingError)) {
                        dataPermSettingErrorMap.remove(sourceKey);
                    }
                    newCacheData.put("dataPermSettingErrorMap", SerializationUtils.toJsonString(dataPermSettingErrorMap));
                }
            }
        } else {
            //-----------------------数据规则-----------------------
            Map<String, String> curDataRuleMap = assignPermCurInfoMap.get("tree_datarule");
            String dimDataRuleStr = curDataRuleMap.get(sourceKey);
            Map<String, Map<String, Object>> dimCurDataRule;
            if (StringUtils.isEmpty(dimDataRuleStr)) {
                this.loadDataRule(null, assignPermCurInfoMap, dimType, Lists.newArrayList(Long.valueOf(dimId)));
                dimCurDataRule = (Map) SerializationUtils.fromJsonString(curDataRuleMap.get(sourceKey), Map.class);
            } else {
                dimCurDataRule = (Map) SerializationUtils.fromJsonString(dimDataRuleStr, Map.class);
            }
            if (!CollectionUtils.isEmpty(dimCurDataRule)) {

                //存放需要删除的整个实体的数据规则
                Set<String> entityKeyHasRemoveAllDrInfoFromDr = new HashSet<>(16);
                boolean permChange = false;
                Set<String> dimCurEntry = Sets.newHashSet(dimCurDataRule.keySet());

                // 移除了部分权限项数据规则的实体
                Set<String> entKeysHasRemovedPartOfPermItemFromDrCache = new HashSet<>(8);
                // 移除的所有数据规则的权限项
                Set<String> needRemoveKeyFromDataRuleError = new HashSet<>(8);
                // Unlike the other branches, data rules are pruned per permission item. Each
                // removed item id is taken out of the entity's "pgcache_datarule" map, which is
                // nested inside dimCurDataRule, so the removal appears when dimCurDataRule is
                // serialized.
                for (Map.Entry<String, Set<String>> entry : removeFunPermItemMap.entrySet()) {
                    String hasRemovedEntityKey = entry.getKey();
                    Set<String> hasRemovedPermItemIds = entry.getValue();
                    // Skips entries with no key or no ids, entities with no rules in this
                    // dimension, and entities with no per-item rule map.
                    if (StringUtils.isEmpty(hasRemovedEntityKey) || hasRemovedPermItemIds == null || hasRemovedPermItemIds.isEmpty()) {
                        continue;
                    }
                    Map<String, Object> curTwoDrInfo = dimCurDataRule.get(hasRemovedEntityKey);
                    if (curTwoDrInfo == null) {
                        continue;
                    }
                    @SuppressWarnings("unchecked")
                    Map<String, String> permItemDrMap = (Map<String, String>) curTwoDrInfo.get("pgcache_datarule");
                    if (permItemDrMap == null) {
                        continue;
                    }
                    for (String hasRemovedPermItemId : hasRemovedPermItemIds) {
                        // remove returns non-null only when a rule existed for the item. Only then
                        // are the entity and the key "entity#E@A|p1" recorded and permChange set.
                        if (permItemDrMap.remove(hasRemovedPermItemId) != null) {
                            entKeysHasRemovedPartOfPermItemFromDrCache.add(hasRemovedEntityKey);
                            needRemoveKeyFromDataRuleError.add(hasRemovedEntityKey + '|' + hasRemovedPermItemId);
                            permChange = true;
                        }
                    }
                    // An entity is removed as a whole only when its per-item map is empty and it
                    // has no "pgcache_bddatarule" entries. This check also runs when the map was
                    // already empty before this call.
                    if (permItemDrMap.isEmpty()) {// 把数据规则的多级的map值去掉后空了之后，就需要进一步查看基建数据规则是否为空。
                        @SuppressWarnings("unchecked")
                        Map<String, String> bdDrMap = (Map<String, String>) curTwoDrInfo.get("pgcache_bddatarule");
                        if (bdDrMap != null && !bdDrMap.isEmpty()) {	// 存在基建数据规则，则不用移除整体
                            continue;
                        }
                        entityKeyHasRemoveAllDrInfoFromDr.add(hasRemovedEntityKey);	//所有的数据规则和基础数据规则都被清空了，就需要把这条数据规则删除
                    }
                }
                for (String entityKey : dimCurEntry) {
                    // Removes the rules of entities that no remaining permission string backs, and
                    // of entities marked above as fully emptied.
                    if (!existEntry.contains(entityKey) || entityKeyHasRemoveAllDrInfoFromDr.contains(entityKey)) { //entityKey不存在 或 整条被清空的
                        dimCurDataRule.remove(entityKey);
                    }
                }

                // Only per-item removals set permChange. The change set, the cached rules, the
                // tree reload and the error cleanup below therefore run only when at least one
                // item rule was actually deleted.
                if (permChange) {
                    Set<String> changeDataRuleDimSet = getAssignPermCacheUtil().getChangeDataRuleDimSet();
                    changeDataRuleDimSet = null == changeDataRuleDimSet ? new HashSet<>(0) : changeDataRuleDimSet;
                    changeDataRuleDimSet.add(sourceKey);
                    newCacheData.put("changeDataRuleDimSet", SerializationUtils.toJsonString(changeDataRuleDimSet));

                    curDataRuleMap.put(sourceKey, SerializationUtils.toJsonString(dimCurDataRule));

                    // 维护数据规则缓存
                    getAssignPermCacheUtil().putAssignPermCurInfoMap(assignPermCurInfoMap);

                    // The info map has just been saved. If the data-rule node clicked last belongs
                    // to an entity that lost item rules, the node is clicked again with "reload"
                    // so the shown rules match the pruned cache.
                    String nodeId = getPageCache().get("lastClickDataRuleNode");
                    if (StringUtils.isNotEmpty(nodeId) && entKeysHasRemovedPartOfPermItemFromDrCache.contains(nodeId)) {
                        // 页面上有展示，得进行更新了
                        TreeView dataRuleTree = (TreeView) this.getControl("tree_datarule");
                        dataRuleTree.treeNodeClick("reload", nodeId);
                    }

                    showConfirm_RelatedRemoveFieldPermAndDataRule();
                }

                //存放数据规则设置报错的信息
                Map<String, Map<String, Map<String, String>>> dataRuleSettingErrorMap = getAssignPermCacheUtil().getDataRuleSettingErrorMap();
                // A null error map is replaced by an empty one. It is written back only if
                // permChange is set and this dimension had errors.
                dataRuleSettingErrorMap = null == dataRuleSettingErrorMap ? new HashMap<>(0) : dataRuleSettingErrorMap;

                Map<String, Map<String, String>> entityDataRuleSettingError = dataRuleSettingErrorMap.get(sourceKey);//<pgcache_datarule,Map<String,String>,pgcache_bddatarule,Map<String,String>>
                entityDataRuleSettingError = null == entityDataRuleSettingError ? new HashMap<>(0) : entityDataRuleSettingError;

                //只移除指定的报错信息
                if (permChange && !CollectionUtils.isEmpty(entityDataRuleSettingError)) {
                    // Item-rule errors are matched exactly against the "entity|itemId" keys
                    // collected above. The per-item error map is fetched again for each key.
                    for (String needRemoveEntPermItemKey : needRemoveKeyFromDataRuleError) {
                        Map<String, String> dataRuleError = entityDataRuleSettingError.get("pgcache_datarule");
                        dataRuleError = null == dataRuleError ? new HashMap<>(0) : dataRuleError;
                        if (!CollectionUtils.isEmpty(dataRuleError)) {
                            Iterator<Map.Entry<String, String>> iterator = dataRuleError.entrySet().iterator();
                            while (iterator.hasNext()) {
                                Map.Entry<String, String> entry = iterator.next();
                                String drErrorKey = entry.getKey();
                                if (StringUtils.isEmpty(drErrorKey)) {
                                    continue;
                                }
                                if (Objects.equals(needRemoveEntPermItemKey, drErrorKey)) {
                                    // Entries must be removed through the iterator while the entry
                                    // set is being walked.
                                    iterator.remove();
                                }
                            }
                        }
                    }

                    Map<String, String> bddataRuleError = entityDataRuleSettingError.get("pgcache_bddatarule");
                    bddataRuleError = null == bddataRuleError ? new HashMap<>(0) : bddataRuleError;
                    if (!CollectionUtils.isEmpty(bddataRuleError)) {
                        // Base-data rule errors are cleared only for entities whose whole data
                        // rule was removed, not for entities that only lost some item rules.
                        for (String entityKey : entityKeyHasRemoveAllDrInfoFromDr) {
                            Iterator<Map.Entry<String, String>> iterator = bddataRuleError.entrySet().iterator();
                            while (iterator.hasNext()) {
                                Map.Entry<String, String> entry = iterator.next();
                                String bddrErrorKey = entry.getKey();
                                if (StringUtils.isEmpty(bddrErrorKey)) {
                                    continue;
                                }
                                // The part before the first "|" is the entity node, and limit 2
                                // keeps any further pipes in the second part: "entity#E@A|x|y"
                                // splits into "entity#E@A" and "x|y". Keys without a pipe are
                                // skipped.
                                String[] split = bddrErrorKey.split("\\|", 2);
                                if (null == split || !Objects.equals(2, split.length)) {
                                    continue;
                                }
                                if (Objects.equals(entityKey, split[0])) {
                                    iterator.remove();
                                }
                            }
                        }
                    }

                    if (CollectionUtils.isEmpty(entityDataRuleSettingError)) {
                        dataRuleSettingErrorMap.remove(sourceKey);
                    }

                    newCacheData.put("dataRuleSettingErrorMap", SerializationUtils.toJsonString(dataRuleSettingErrorMap));
                }
            }
        }

        if (null != newCacheData && !newCacheData.isEmpty() && newCacheData.size() > 0) {
            // All staged cache entries are stored together in one call.
            getPageCache().put(newCacheData);
        }
    }

}
