/*
 * Backs a form for assigning permissions directly to one or more users across several dimensions.
 * It narrows the user, permission-item and data-rule pickers using page-cache keys and the current
 * entry row, and passes the chosen entity to quick-add forms. It also copies data-permission
 * filter edits into the cached working state and keeps per-node validation errors. After a save it
 * writes new permission ids into the cached assignment info and resets the change-tracking sets
 * and snapshots. Every method shares state through JSON strings in the page cache and through the
 * helper returned by getAssignPermCacheUtil, so a change to one cache key's format affects every
 * reader of that key.
 */
package kd.bos.permission.formplugin.plugin.user;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.IBillPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewEvent;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.FuncPermTreeUtil;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * Form plugin that listens for picker opening, quick-add, tree, tab, row and search events on the
 * multi-user direct permission assignment form.
 */
@SdkInternal
public class UserDirectAssignPermMultiPlugin extends AbstractFormPlugin implements IBillPlugin,TreeNodeQueryListener,
        TreeNodeClickListener,TabSelectListener, RowClickEventListener, BeforeF7SelectListener,BeforeQuickAddNewListener,
        SearchEnterListener{
    /**
     * Supplies the entity-number-to-name map used when a data-permission error message is built.
     */
    private FuncPermTreeUtil funcPermTreeUtil;
    /**
     * Gates needUpdateDataPermPageCache and clearDataPermFilterGrid; when false, both return at
     * once and touch nothing.
     */
    private boolean hasEnableOldDataRule;
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        Object source = evt.getSource();
        if (source instanceof BasedataEdit){
            BasedataEdit bd = (BasedataEdit) source;
            String fieldKey = bd.getFieldKey();
            String nodeId = getPageCache().get("lastClickDataRuleNode");
            String entityNum = "";
            // If no data-rule node has been clicked yet, entityNum stays an empty string, and the
            // permitem and datarule branches filter against it.
            if (StringUtils.isNotEmpty(nodeId)){
                String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
                entityNum = nodeInfoArr[1];
            }
            // The user picker always excludes id 1, the robot users and the current user, then may
            // add at most one extra restriction taken from the page cache.
            if ("user".equals(fieldKey)){
                List<QFilter> qList = new ArrayList<>(10);
                QFilter qFilter = new QFilter("id","!=",1L);
                qList.add(qFilter);
                //移除机器人用户
                List<Long> robotIds = PermCommonUtil.getRobotIds();
                robotIds.add(RequestContext.get().getCurrUserId());
                qList.add(new QFilter("id","not in",robotIds));
                ((ListShowParameter)evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qList,null));
                evt.getFormShowParameter().setCustomParam("isOrgBaseAdmin",Boolean.TRUE);
                if(evt.getFormShowParameter() instanceof ListShowParameter){
                    // A serialized QFilter under "CustomQFilter_UserIds" takes precedence, and the
                    // id-list key is then never read.
                    String userQFilterCache = getPageCache().get("CustomQFilter_UserIds");
                    if (StringUtils.isNotEmpty(userQFilterCache)){
                        QFilter userQFilter = QFilter.fromSerializedString(userQFilterCache);
                        qList.add(userQFilter);
                        ((ListShowParameter)evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qList,null));
                        return;
                    }else {
                        String customUserIds = getPageCache().get("CustomFilter_UserIds");
                        if (StringUtils.isNotEmpty(customUserIds)){
                            // The cached value is a JSON list of ids. For example, ["100","200"]
                            // becomes "id in [100, 200]", which is combined with the exclusions.
                            // Going through toString lets both string and numeric elements parse,
                            // and a non-numeric element throws NumberFormatException.
                            List<String>  strUserIdList = (List<String>)SerializationUtils.fromJsonString(customUserIds, List.class);
                            List<Long> userIdList = new ArrayList<>(strUserIdList.size());
                            for (Object strUserId : strUserIdList) {
                                userIdList.add(Long.parseLong(strUserId.toString()));
                            }
                            qList.add(new QFilter("id", "in", userIdList));
                            ((ListShowParameter) evt.getFormShowParameter()).setListFilterParameter(
                                    new ListFilterParameter(qList, null));
                            return;
                        }
                    }
                }
            }else if("permitem".equals(fieldKey)){
                Set<String> permItems = new HashSet<>(EntityMetadataCache.getPermissionItems(entityNum ));
                permItems.remove("4730fc9f000003ae");
                permItems.remove("4730fc9f000004ae");
                //只显示没有添加到分录中的权限项目
                EntryGrid eg = getControl("datarule_entry");
                DynamicObject[] col = eg.getEntryData().getDataEntitys();
                for (DynamicObject o : col) {
                    // Null rows in the entry grid are skipped rather than dereferenced.
                    if(null != o){
                        permItems.remove(o.getString("permitem_id"));
                    }
                }
                List<QFilter> qList = new ArrayList<>();
                QFilter q = new QFilter("id","in",permItems);
                qList.add(q);
                ListShowParameter lsp = (ListShowParameter)evt.getFormShowParameter();
                // A fresh, empty selection collection is set so the picker opens with no rows
                // pre-selected.
                ListSelectedRowCollection lsrc = new ListSelectedRowCollection();
                lsp.setListSelectedRowCollection(lsrc);
                lsp.setListFilterParameter(new ListFilterParameter(qList,null));
            }else if("datarule".equals(fieldKey)){
                // Offers only detail rules (isdetail = "1") that belong to the clicked entity.
                List<QFilter> qList = new ArrayList<>();
                QFilter q1 = new QFilter("isdetail","=","1");
                qList.add(q1);
                QFilter q3 = new QFilter("entity","=",entityNum);
                qList.add(q3);
                ((ListShowParameter)evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qList,null));
            }else if("bddatarule".equals(fieldKey)){
                List<QFilter> qList = new ArrayList<>();
                QFilter q1 = new QFilter("isdetail","=","1");
                qList.add(q1);
                // The entity comes from the bdentity value on the current bddatarule_entry row,
                // and its primary key is used as the entity number. With no bdentity chosen, the
                // method returns and no filter is set.
                int index = getModel().getEntryCurrentRowIndex("bddatarule_entry");
                DynamicObject bdObj = (DynamicObject) getModel().getValue("bdentity",index);
                if (bdObj == null){
                    return;
                }
                String bdPropEntNum = bdObj.getPkValue().toString();
                QFilter q3 = new QFilter("entity","=",bdPropEntNum);
                qList.add(q3);
                ((ListShowParameter)evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qList,null));
            }
        }
    }

    @Override
    public void beforeQuickAddNew(BeforeQuickAddNewEvent evt) {
        Object source = evt.getSource();
        if (source instanceof BasedataEdit){
            BasedataEdit bd = (BasedataEdit) source;
            String fieldKey = bd.getFieldKey();
            String nodeId = getPageCache().get("lastClickDataRuleNode");
            // The cached node id is parsed here without the empty check that beforeF7Select
            // applies.
            String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
            String entityNum = nodeInfoArr[1];
            if ("datarule".equals(fieldKey)){
                evt.getShowParameter().getCustomParams().put("DataRule_treeSelected",entityNum);//实体标识
            }else if("bddatarule".equals(fieldKey)){
                int index = getModel().getEntryCurrentRowIndex("bddatarule_entry");
                DynamicObject bdObj = (DynamicObject) getModel().getValue("bdentity",index);
                if (bdObj == null){
                    return;
                }
                String bdPropEntNum = bdObj.getPkValue().toString();
                evt.getShowParameter().getCustomParams().put("DataRule_treeSelected",bdPropEntNum);//实体编码
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        Set<String> dimDataChangeSet = getAssignPermCacheUtil().getDimDataChangeSet();
        boolean dataChange = (boolean)getModel().getValue("datachangeflag");
        if (!dataChange&&dimDataChangeSet.isEmpty()){
            release();
            return;
        }
        // When there are changes, the close is cancelled. The user's answer reaches this plugin
        // under the callback id "continue_close", and that handler decides whether to exit.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_close", this);
        //是否放弃保存？
        this.getView().showConfirm(ResManager.loadKDString("数据已经改变，是否继续退出？","UserDirectAssignPermMultiPlugin_31",
                "bos-permission-formplugin",new Object[0]),MessageBoxOptions.YesNo,confirmCallBacks);
        e.setCancel(true);
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        release();
    }

    /**
     * Copies the data-permission filter grid's condition for the last clicked business-object node
     * into the cached current state of one dimension key, and records or clears a validation error
     * for that node. Pass assignPermCurInfoMap to reuse an already loaded map; null loads it from
     * the cache helper.
     */
    private void needUpdateDataPermPageCache(String sourceKey, Map<String, Map<String, String>> assignPermCurInfoMap){
        if (!hasEnableOldDataRule){
            return;
        }
        String lastClickDataPermNode = getPageCache().get("lastClickDataPermNode");
        if (StringUtils.isEmpty(lastClickDataPermNode)){
            //尚未点击过业务对象树，不需要更新pgcache
            return;
        }
        // An empty sourceKey falls back to the last clicked entry row.
        if (StringUtils.isEmpty(sourceKey)){
            sourceKey = getPageCache().get("lastEntryRowClick");
        }
        // Keys look like "type|id". A value holding a comma, such as "user|1,user|2", means
        // several rows are selected, so nothing is written.
        if (null==sourceKey||sourceKey.contains(",")){
            //未选中用户
            return;
        }
        if (assignPermCurInfoMap==null){
            assignPermCurInfoMap =getAssignPermCacheUtil().getAssignPermCurInfoMap();
        }
        Map<String, String> curDataPerm = assignPermCurInfoMap.get("tree_dataperm");
        // The dimension's value is a JSON map from tree node id to the serialized filter condition
        // for that node.
        Map<String,String> dimCurDataPerm = (Map<String,String>) SerializationUtils.fromJsonString(
                curDataPerm.get(sourceKey), Map.class);
        Set<String> dimDataChangeSet = getAssignPermCacheUtil().getDimDataChangeSet();
        Set<String> changeDataPermDimSet = getAssignPermCacheUtil().getChangeDataPermDimSet();
        Map<String, Map<String, String>> dataPermSettingErrorMap = getAssignPermCacheUtil().getDataPermSettingErrorMap();
        FilterGrid filterGrid = getControl("filtergrid_dataperm");
        FilterCondition fc = (FilterCondition)filterGrid.getFilterGridState().getFilterCondition();

        String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", lastClickDataPermNode);
        String entityNumber = nodeInfoArr[1];
        boolean errorSettingChange = false;
        //获取以前的数据权限设置异常信息
        Map<String, String> entityDataPermSettingError = dataPermSettingErrorMap.computeIfAbsent(sourceKey, k -> new HashMap<>(16));
        Map<String, String> entityNumNameMap = funcPermTreeUtil.getEntityNumNameMap();
        try {
            // A valid condition clears any error stored earlier for this node. When the dimension
            // has no errors left, its whole entry is removed.
            PermCommonUtil.validateFilterCondition(entityNumber, fc);
            //最后点击的业务对象设置无异常，若设置过异常则移除错误的设置
            if (entityDataPermSettingError.containsKey(lastClickDataPermNode)){
                entityDataPermSettingError.remove(lastClickDataPermNode);
                if (CollectionUtils.isEmpty(entityDataPermSettingError)){
                    dataPermSettingErrorMap.remove(sourceKey);//单对象下的所有实体均无错误设置
                }
                errorSettingChange = true;
            }
        }catch (Exception e){
            //存在数据权限设置错误
            Map<String, String> dimInfoMap = getAssignPermCacheUtil().getDimInfoMap();
            // An invalid condition stores "dimTypeName|dimName|entityName|message". dimName is
            // element 1 of the comma-separated dimension info, and dimTypeName is the part after
            // the "|" in the current tab key. For example, tab key "a|b" yields "b".
            String message = e.getMessage();
            String dimName = dimInfoMap.get(sourceKey).split(",")[1];
            //取tab"用户|用户"的后半个|之后的字符
            String dimTypeName = ((Tab) this.getControl("dimtab")).getCurrentTab().split("\\|")[1];
            String entityName = entityNumNameMap.get(entityNumber);
            entityDataPermSettingError.put(lastClickDataPermNode,String.join("|",dimTypeName
                    ,dimName,entityName,message));
            errorSettingChange = true;
        }
        List<SimpleFilterRow> filterRowList = fc.getFilterRow();
        // A condition with no rows is stored as a single space instead of JSON, so clearing the
        // grid still overwrites the node's earlier value.
        String newValue = " ";
        if (!(CollectionUtils.isEmpty(filterRowList))){
            newValue = SerializationUtils.toJsonString(fc);
        }
        // The inner map is written back into the outer map, and the whole map is persisted through
        // the helper. Editing the deserialized copy alone would be lost.
        dimCurDataPerm.put(lastClickDataPermNode,newValue);
        curDataPerm.put(sourceKey,SerializationUtils.toJsonString(dimCurDataPerm));
        getAssignPermCacheUtil().putAssignPermCurInfoMap(assignPermCurInfoMap);
        Map<String, String> newCacheData = new HashMap<>(16);
        // The dimension is marked changed in both sets even if the condition is unchanged. Both
        // sets go to the page cache in a single put.
        changeDataPermDimSet.add(sourceKey);
        newCacheData.put("changeDataPermDimSet",SerializationUtils.toJsonString(changeDataPermDimSet));
        dimDataChangeSet.add(sourceKey);
        newCacheData.put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
        // The error map is re-serialized only when this call added or removed an entry.
        if (errorSettingChange){
            newCacheData.put("dataPermSettingErrorMap",SerializationUtils.toJsonString(dataPermSettingErrorMap));
        }
        getPageCache().put(newCacheData);
    }

    /**
     * Resets the data-permission filter grid, first to an empty condition and then to null. Does
     * nothing when hasEnableOldDataRule is false.
     */
    private void clearDataPermFilterGrid(){
        if (!hasEnableOldDataRule){
            return;
        }
        FilterGrid filterGrid = this.getControl("filtergrid_dataperm");
        FilterCondition filterCondition = new FilterCondition();
        filterGrid.SetValue(filterCondition);
        filterCondition = null;
        filterGrid.SetValue(filterCondition);
    }

    /**
     * After a save, merges the new permission ids into "pgcache_user_assign_dim_info". That key
     * holds a JSON map of dimension type to (dimension id to comma-separated info), and only
     * dimensions in the change set are touched.
     */
    private void fillDimUserPermInfo(Map<String, Map<String, String>> updateDimUserPermMap){
        Set<String> dimDataChangeSet = getAssignPermCacheUtil().getDimDataChangeSet();
        Map<String, String> funcPermUpdateInfo = updateDimUserPermMap.get("tree_funcperm");
        Map<String, String> fieldPermUpdateInfo = updateDimUserPermMap.get("tree_fieldperm");
        Map<String, String> dataPermUpdateInfo = updateDimUserPermMap.get("tree_dataperm");

        Map<String, Map<String,String>> userDirectAssignDim =
                (Map<String, Map<String,String>>) SerializationUtils.fromJsonString(getPageCache().get("pgcache_user_assign_dim_info"), Map.class);
        for (String sourceKey:dimDataChangeSet){
            // Each change-set key splits on "|" into a dimension type and an id. Both must exist
            // in the cached assignment info, or the lookups fail.
            String[] dimInfo = sourceKey.split("\\|");
            String dimType = dimInfo[0];
            String dimId = dimInfo[1];
            Map<String, String> curDimTypeAssignInfo = userDirectAssignDim.get(dimType);
            // Fields in the comma string: index 2 is the change flag, 3 the function-permission
            // id, 4 the field-permission id and 5 the data-permission id. For example,
            // "p,q,1,,7,8" with new function id 5 becomes "p,q,0,5,7,8".
            String[] permInfoArr = curDimTypeAssignInfo.get(dimId).split(",");

            permInfoArr[2]="0";//changeflag
            //funcPerm
            String userPermId = permInfoArr[3];
            // A function-permission id that already exists is kept. Only an empty one is filled
            // from the update map.
            if (StringUtils.isEmpty(userPermId)){
                userPermId = funcPermUpdateInfo.get(sourceKey);
                permInfoArr[3] = userPermId;
            }
            //fieldPerm
            String userFieldPermId = fieldPermUpdateInfo.get(sourceKey);
            // Field and data permission ids are replaced whenever the update map holds a value for
            // this key.
            if (StringUtils.isNotNull(userFieldPermId)){
                permInfoArr[4] = userFieldPermId;
            }
            //dataPerm
            String userDataPermId = dataPermUpdateInfo.get(sourceKey);
            if (StringUtils.isNotNull(userDataPermId)){
                permInfoArr[5] = userDataPermId;
            }
            curDimTypeAssignInfo.put(dimId,String.join(",",permInfoArr));
        }
        // Clearing the flag here, along with an emptied change set, lets beforeClosed close
        // without asking.
        getModel().setValue("datachangeflag",false);
        getPageCache().put("pgcache_user_assign_dim_info",SerializationUtils.toJsonString(userDirectAssignDim));
    }

    /**
     * Resets the change tracking after a save. It empties every add, remove and change set and
     * persists them as empty JSON, and makes the original and current snapshots equal. It then
     * clears datachangeflag and calls CacheMrg.clearAllCache.
     */
    private void clearCacheAfterSave(){
        Set<String> dimDataChangeSet = getAssignPermCacheUtil().getDimDataChangeSet();
        Set<String> addDimSet = getAssignPermCacheUtil().getAddDimSet();
        Set<String> removeDimSet = getAssignPermCacheUtil().getRemoveDimSet();
        Set<String> changeFieldPermDimSet = getAssignPermCacheUtil().getChangeFieldPermDimSet();
        Set<String> removeFieldPermDimSet = getAssignPermCacheUtil().getRemoveFieldPermDimSet();
        Set<String> changeFpsDimSet = getAssignPermCacheUtil().getChangeFpsDimSet();
        Set<String> removeFpsDimSet = getAssignPermCacheUtil().getRemoveFpsDimSet();
        Set<String> changeDataPermDimSet = getAssignPermCacheUtil().getChangeDataPermDimSet();
        Set<String> removeDataPermDimSet = getAssignPermCacheUtil().getRemoveDataPermDimSet();
        Set<String> changeDataRuleDimSet = getAssignPermCacheUtil().getChangeDataRuleDimSet();
        Set<String> removeDataRuleDimSet = getAssignPermCacheUtil().getRemoveDataRuleDimSet();

        Map<String,String> newDataCache = new HashMap<>(16);
        Map<String, Map<String, String>> assignPermOriInfoMap = getAssignPermCacheUtil().getAssignPermOriInfoMap();
        Map<String, Map<String, String>> assignPermCurInfoMap = getAssignPermCacheUtil().getAssignPermCurInfoMap();
        dimDataChangeSet.clear();
        newDataCache.put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
        addDimSet.clear();
        newDataCache.put("addDimSet",SerializationUtils.toJsonString(addDimSet));
        removeDimSet.clear();
        newDataCache.put("removeDimSet",SerializationUtils.toJsonString(removeDimSet));
        //function
        Map<String, String> temp = new HashMap<>(16);
        // The function-permission snapshots keep every key listed in the last clicked row value,
        // which may be comma-separated. With no clicked row, both snapshots end up empty.
        String sourceKey = getPageCache().get("lastEntryRowClick");
        //保留当前选中行的功能权限缓存
        if(!StringUtils.isEmpty(sourceKey)){
            Map<String, String> curPermMap = assignPermCurInfoMap.get("tree_funcperm");
            String[] sourceKeyArr = sourceKey.split(",");
            temp=new HashMap<>(sourceKeyArr.length);
            for (String rowInfo : sourceKeyArr) {
                temp.put(rowInfo, curPermMap.get(rowInfo));
            }
        }
        Map<String, String> oriPerm = assignPermOriInfoMap.get("tree_funcperm");
        // Original and current are cleared and refilled from the same temp map, so after a save
        // they compare as unchanged.
        oriPerm.clear();
        Map<String, String> curPerm = assignPermCurInfoMap.get("tree_funcperm");
        curPerm.clear();
        oriPerm.putAll(temp);
        curPerm.putAll(temp);
        changeFieldPermDimSet.clear();
        newDataCache.put("changeFieldPermDimSet",SerializationUtils.toJsonString(changeFieldPermDimSet));
        removeFieldPermDimSet.clear();
        newDataCache.put("removeFieldPermDimSet",SerializationUtils.toJsonString(removeFieldPermDimSet));
        changeFpsDimSet.clear();
        newDataCache.put("changeFpsDimSet",SerializationUtils.toJsonString(changeFpsDimSet));
        removeFpsDimSet.clear();
        newDataCache.put("removeFpsDimSet",SerializationUtils.toJsonString(removeFpsDimSet));
        // With a batch-assign flag present, the current field permission, data permission and data
        // rule maps are emptied completely. Otherwise, each keeps only the entry stored under the
        // whole last-clicked-row value.
        String flagBatchAssign = getPageCache().get("batchAssignFlag");
        //fieldPerm
        Map<String, String> oriFieldPerm = assignPermOriInfoMap.get("tree_fieldperm");
        oriFieldPerm.clear();
        Map<String, String> curFieldPerm = assignPermCurInfoMap.get("tree_fieldperm");
        if (StringUtils.isEmpty(flagBatchAssign)){
            String curDimCurFieldPermStr = curFieldPerm.get(sourceKey);
            curFieldPerm.clear();
            if (StringUtils.isNotEmpty(curDimCurFieldPermStr)){
                curFieldPerm.put(sourceKey,curDimCurFieldPermStr);
                oriFieldPerm.put(sourceKey,curDimCurFieldPermStr);
            }
        }else {
            curFieldPerm.clear();
        }

        changeDataPermDimSet.clear();
        newDataCache.put("changeDataPermDimSet",SerializationUtils.toJsonString(changeDataPermDimSet));
        removeDataPermDimSet.clear();
        newDataCache.put("removeDataPermDimSet",SerializationUtils.toJsonString(removeDataPermDimSet));
        //curDataPerm与oriDataPerm均保留当前节点的数据
        Map<String, String> oriDataPerm = assignPermOriInfoMap.get("tree_dataperm");
        oriDataPerm.clear();
        Map<String, String> curDataPerm = assignPermCurInfoMap.get("tree_dataperm");
        if (StringUtils.isEmpty(flagBatchAssign)){
            String curDimDataPermStr = curDataPerm.get(sourceKey);
            // When this key has no current data-permission entry, the current map is left as it is
            // and only the original map has been cleared.
            if (StringUtils.isNotEmpty(curDimDataPermStr)){
                Map<String,String> nodeDataPermMap = (Map<String,String>)
                        SerializationUtils.fromJsonString(curDimDataPermStr, Map.class);
                curDataPerm.clear();
                curDataPerm.put(sourceKey,SerializationUtils.toJsonString(nodeDataPermMap));
                Set<String> curDataPermDetail = new HashSet<>(16);
                for (Map.Entry<String, String> dataPerm : nodeDataPermMap.entrySet()) {
                    String nodeId = dataPerm.getKey();
                    String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
                    String appId = nodeInfoArr[0];
                    String entityNum = nodeInfoArr[1];
                    String rule = dataPerm.getValue();
                    curDataPermDetail.add(appId+"|"+entityNum+"|"+rule);
                }
                oriDataPerm.put(sourceKey,SerializationUtils.toJsonString(curDataPermDetail));
            }
        }else {
            curDataPerm.clear();
        }

        changeDataRuleDimSet.clear();
        newDataCache.put("changeDataRuleDimSet",SerializationUtils.toJsonString(changeDataRuleDimSet));
        removeDataRuleDimSet.clear();
        newDataCache.put("removeDataRuleDimSet",SerializationUtils.toJsonString(removeDataRuleDimSet));
        //dataRule
        Map<String, String> oriDataRule = assignPermOriInfoMap.get("tree_datarule");
        oriDataRule.clear();
        Map<String, String> curDataRule = assignPermCurInfoMap.get("tree_datarule");
        // Data rules follow the same keep-one-key rule as field permissions, with identical
        // strings stored in the original and current maps.
        if (StringUtils.isEmpty(flagBatchAssign)){
            String curDimDataRuleStr = curDataRule.get(sourceKey);
            curDataRule.clear();
            if (StringUtils.isNotEmpty(curDimDataRuleStr)){
                curDataRule.put(sourceKey,curDimDataRuleStr);
                oriDataRule.put(sourceKey,curDimDataRuleStr);
            }
        }else {
            curDataRule.clear();
        }

        // Both snapshots must be persisted through the helper, because the in-place changes above
        // act only on the loaded copies.
        getAssignPermCacheUtil().putAssignPermOriInfoMap(assignPermOriInfoMap);
        getAssignPermCacheUtil().putAssignPermCurInfoMap(assignPermCurInfoMap);
        getPageCache().put(newDataCache);
        getModel().setValue("datachangeflag",false);
        // Runs after all page-cache writes, so permission data read later comes from fresh caches.
        CacheMrg.clearAllCache();
    }
}
