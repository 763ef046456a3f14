/*
 * Handles the role edit form's data-permission saving and its reactions to field changes.
 * saveDataPerm reads node entries from the page cache and resolves or creates the role's
 * perm_dataperm record. It sorts changed entries into insert, update and delete sets, saves them,
 * then writes the cache back with every entry marked unchanged. propertyChanged refreshes the
 * permission trees, stores display flags in the page cache, and asks for confirmation before a
 * use-scope switch clears admin groups. The private getters give the inherited cache-helper and
 * tree fields, or fall back to a fresh helper or a control lookup by key when a field is null.
 */
package kd.bos.permission.formplugin.plugin;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.permission.formplugin.util.PermPageCacheUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * The tree and page-cache fields used by the getters at the end are not declared here; they come
 * from AssignPermPlugin or its ancestors.
 */
public class RoleEditNewPlugin extends AssignPermPlugin implements IBillPlugin, TreeNodeQueryListener {

    private static final Log logger = LogFactory.getLog(RoleEditNewPlugin.class);

    /**
     * Builds the role's data-permission changes from the page cache map of node id to a
     * two-element array of value and change state. Nothing is written until the loop has sorted
     * every node into a set. influencedUser is used only for the change notice at the end.
     */
    @Deprecated
    protected void saveDataPerm(String roleId, List<Long> influencedUser) {
        ORM orm = ORM.create();

        recordPreviousDataPerm();
        Map<String, Object> allEntityMap = loadAllEntityDataPermFromPageCache();
        // With no cached entries the method returns before any load or save, and the page cache is
        // left untouched.
        if (allEntityMap == null || allEntityMap.size() == 0) {
            return;
        }

        // Holds "appId|entityNum" keys of changed entries; for example app X and entity Y give
        // "X|Y", which is split back into the map {X=Y} for the change notice.
        Set<String> influenceForm = new HashSet<>(16);

        // node ids no longer present in the tree, removed from the page cache at the end
	    List<String> forDelCache = new ArrayList<>();

        StringBuilder sbSelFields = new StringBuilder("datapermid").append(", ").append("inheritmode").append(", ")
            .append("role").append(", ").append("datapermid.entitytypelist.bizapp").append(", ")
            .append("datapermid.entitytypelist.entitytype").append(", ")
            .append("datapermid.entitytypelist.rule");

        // Only the first matching link row is used to locate the role's perm_dataperm record.
        DynamicObject[] arrRoleDataPerm = BusinessDataServiceHelper.load("perm_roledataperm", sbSelFields.toString(),
            new QFilter[] {new QFilter("role.id", "=", roleId)});
        DynamicObject roleDataPerm = null, dataPermDObj = null;
        if (arrRoleDataPerm != null && arrRoleDataPerm.length > 0) {
            roleDataPerm = arrRoleDataPerm[0];
            if (roleDataPerm != null) {
                String dataPermId = roleDataPerm.getString("datapermid_id");
                if (StringUtils.isNotEmpty(dataPermId)) {
                    StringBuilder sbSelDataPermFields =
                        new StringBuilder("entitytypelist.entitytype").append(", ").append("entitytypelist.bizapp")
                            .append(", ").append("entitytypelist.rule");
                    DynamicObject[] arrDataPerm =
                        BusinessDataServiceHelper.load("perm_dataperm", sbSelDataPermFields.toString(),
                            new QFilter[] {new QFilter("id", "=", dataPermId)});
                    if (arrDataPerm != null && arrDataPerm.length > 0) {
                        dataPermDObj = arrDataPerm[0];
                    }
                }
            }
        }
        // Marks that perm_dataperm was created here, so a role link must also be created for it at
        // 145; existing records already have one.
        boolean dataPermDObjIfNull = false;
        if (dataPermDObj == null) {
            dataPermDObjIfNull = true;
            dataPermDObj = BusinessDataServiceHelper.newDynamicObject("perm_dataperm");
            // The generated id is also used as the number of the new record.
            String dataPermId = orm.genStringId("perm_dataperm");
            dataPermDObj.set("id", dataPermId);
            dataPermDObj.set("number", dataPermId);
            dataPermDObj.set("status", "C");
            dataPermDObj.set("enable", "1");
            dataPermDObj.set("creator", RequestContext.get().getUserId());
            dataPermDObj.set("createtime", new java.util.Date());
        }

        Iterator<String> keySetIter = allEntityMap.keySet().iterator();
        Set<String> forDeleteObjDataPermDObj = new HashSet<>();
        Set<String> forDelObjDataPermId = new HashSet<>();
        Set<DynamicObject> forInsertObjDataPermDObj = new HashSet<>();
        Set<DynamicObject> forInsertDataPermDObj = new HashSet<>();
        Set<DynamicObject> forUpdateDataPermDObj = new HashSet<>();

        while (keySetIter.hasNext()) {
            String curNodeId = keySetIter.next();
            String entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(curNodeId);
            String appId = AllFuncPermTreeUtil.getAppIdFromNodeId(curNodeId);

            // With the control looked up by tree_funcperm, the checked key is
            // "nodeMap$tree_funcperm". Nodes not found there are neither saved nor counted as
            // influenced, and they are dropped from the cache at the end.
            if (!checkIfExistInDataPermTree("nodeMap$" + getFuncPermTreeView().getKey(), curNodeId)) {
                forDelCache.add(curNodeId);
                continue;
            }

            String[] dataPermArr = getStrArrFromDataPermissionMap(allEntityMap, curNodeId);
            // Entries whose array is null or not exactly two long are skipped and do not reach
            // influenceForm.
            if (dataPermArr != null && dataPermArr.length == 2) {

            	// a copied role without own data permissions saves every entry as new
                String copyRoleId = (String) getView().getFormShowParameter().getCustomParam("copy_role_id");
                // The forced state also turns entries marked unchanged or deleted into inserts,
                // because it is applied before the state check.
                if ( (arrRoleDataPerm == null || arrRoleDataPerm.length == 0) && StringUtils.isNotEmpty(copyRoleId)) {
                    dataPermArr[1] = "1";
                }

                // change state: 0 unchanged, 1 added, 2 deleted, 3 modified
                if ("0".equals(dataPermArr[1])) {
                    continue;
                } else if ("1".equals(dataPermArr[1])) {
                    // The helpers only collect objects and ids into the sets; saving happens after
                    // the loop.
                    insertDataPermEntryRow(appId, entityNum, dataPermArr[0], dataPermDObj, forInsertDataPermDObj);
                } else if ("2".equals(dataPermArr[1])) {
                    deleteDataPermEntryRow(appId, entityNum, dataPermDObj, forUpdateDataPermDObj,
                        forDelObjDataPermId);
                } else if ("3".equals(dataPermArr[1])) {
                    updateDataPermEntryRow(appId, entityNum, dataPermArr[0], dataPermDObj, forUpdateDataPermDObj);
                }
                // State "0" has already continued, so only entries in another state are recorded
                // here, including state values none of the branches handle.
                influenceForm.add(appId + "|" + entityNum);
            }
        }

        if (dataPermDObjIfNull) {
            insertObjDataPerm(dataPermDObj, forInsertObjDataPermDObj);
        }

        // Ids collected by deleteDataPermEntryRow are matched against the loaded link rows; the
        // break means at most one link row is queued for deletion.
        if (!forDelObjDataPermId.isEmpty()) {
            for (DynamicObject curRoleDataPerm : arrRoleDataPerm) {
                String dataPermId = curRoleDataPerm.getDynamicObject("datapermid").getString("id");
                String roleDataPermId = curRoleDataPerm.getString("id");
                if (forDelObjDataPermId.contains(dataPermId)) {
                    forDeleteObjDataPermDObj.add(roleDataPermId);
                    break;
                }
            }
        }

        boolean needClearDynamicCache = false;
        boolean hasSavedInInsert = false;
        // Every save or delete that runs sets needClearDynamicCache, which feeds the notice
        // condition at 181.
        if (!CollectionUtils.isEmpty(forInsertDataPermDObj)) {
            SaveServiceHelper.save(forInsertDataPermDObj.toArray(new DynamicObject[0]));
            hasSavedInInsert = true;
            needClearDynamicCache = true;
        }
        if (!CollectionUtils.isEmpty(forDeleteObjDataPermDObj)) {
            IDataEntityType idet = EntityMetadataCache.getDataEntityType("perm_roledataperm");
            DeleteServiceHelper.delete(idet, forDeleteObjDataPermDObj.toArray(new String[0]));
            needClearDynamicCache = true;
        }
        // Update objects are saved only when the insert save above did not run in this call.
        if (!CollectionUtils.isEmpty(forUpdateDataPermDObj) && !hasSavedInInsert) {
            SaveServiceHelper.save(forUpdateDataPermDObj.toArray(new DynamicObject[0]));
            needClearDynamicCache = true;
        }
        // The new role link is saved last, after the perm_dataperm saves above.
        if (!CollectionUtils.isEmpty(forInsertObjDataPermDObj)) {
            SaveServiceHelper.save(forInsertObjDataPermDObj.toArray(new DynamicObject[0]));
            needClearDynamicCache = true;
        }

        // The notice runs only when change notices are enabled. Any failure is logged as a warning
        // and not rethrown, so the cache reset below still happens.
        if (PermCommonUtil.isEnableAuthorityChangeNotice() && (needClearDynamicCache || !CollectionUtils.isEmpty(influenceForm))) {
            try {
	            List<Map<String, String>> influenceBizEntityInfo = new ArrayList<Map<String, String>>(influenceForm.size());
	            for (String info : influenceForm) {
	            	String[] infoArr = info.split("\\|");
	            	Map<String, String> infoMap = new HashMap<>(1);
	            	infoMap.put(infoArr[0], infoArr[1]);
	            	influenceBizEntityInfo.add(infoMap);
	            }
                FormConfigFactory.cancelShowFormDataRights(influencedUser, influenceBizEntityInfo);
            } catch (Exception e) {
                logger.warn("[clearDynamicCache]\u8c03\u7528cancelShowFormDataRights\u5f02\u5e38", e);
            }
        }

        // after saving, mark every cached entry as unchanged
        Iterator<String> afterSaveIter = allEntityMap.keySet().iterator();
        // Resetting states to "0" means a second save from the same page finds nothing to process
        // unless entries change again. Stale nodes are also reset here and then removed in the
        // next loop.
        while (afterSaveIter.hasNext()) {
            String curNodeId = afterSaveIter.next();
            String[] dataPermArr = getStrArrFromDataPermissionMap(allEntityMap, curNodeId);
            allEntityMap.put(curNodeId, new String[] {dataPermArr[0], "0"});
        }
        for (String forDelNodeKey : forDelCache) {
            allEntityMap.remove(forDelNodeKey);
        }

        // The map is stored back as JSON under dataPermCache, replacing the earlier cached value.
        getPermPageCacheUtil().put("dataPermCache", SerializationUtils.toJsonString(allEntityMap));
    }

    /**
     * The role id comes from the model's primary key, cast to String. When that is empty, it falls
     * back to the current_role_id form parameter.
     */
    @Override
    protected void insertObjDataPerm(DynamicObject dataPermDObj, Set<DynamicObject> forInsertObjDataPermObj) {
        String roleId = (String)getModel().getDataEntity().getPkValue();
        if (StringUtils.isEmpty(roleId)){
            roleId = (String) getView().getFormShowParameter().getCustomParam("current_role_id");
        }
        insertObjDataPerm(dataPermDObj, forInsertObjDataPermObj, roleId);
    }

    /**
     * Adds a role-to-data-permission link for the given role to the insert set.
     *
     * @param dataPermDObj
     * @param forInsertObjDataPermObj
     * @param roleId
     */
    protected void insertObjDataPerm(DynamicObject dataPermDObj, Set<DynamicObject> forInsertObjDataPermObj,
        String roleId) {
        // The link is only added to the caller's set; the caller decides when the set is saved.
        DynamicObject objDataPerm = BusinessDataServiceHelper.newDynamicObject("perm_roledataperm");
        objDataPerm.set("datapermid", dataPermDObj);
        objDataPerm.set("role", roleId);
        forInsertObjDataPermObj.add(objDataPerm);
    }

    /**
     * Returns the master app id of the given business app, or the given id if it has no master.
     */
    protected String getOriginalAppId(String bizAppId) {
        // An empty id returns null without a query. Otherwise only the first result row is read.
        // For example, id A with master M returns M, while a missing row or an empty master
        // returns A itself.
        if (StringUtils.isEmpty(bizAppId)) {
            return null;
        }

        StringBuilder sb = new StringBuilder("select fmasterid from t_meta_bizapp where Fid = ? ");
        String originalAppId = DB.query(DBRoute.meta, sb.toString(), new Object[] {bizAppId},
            new ResultSetHandler<String>() {

                @Override
                public String handle(ResultSet rs) throws SQLException {
                    if (rs.next()) {
                        String masterId = rs.getString("fmasterid");
                        if (StringUtils.isNotEmpty(masterId)) {
                            return masterId;
                        }
                    }
                    return null;
                }
            });
        if (StringUtils.isEmpty(originalAppId)) {
            return bizAppId;
        } else {
            return originalAppId;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();

        if ("bizdomain".equals(propName)) {
            Object includeAll = getModel().getValue("chkincludeall");
            // The include-all flag is cached as text before the tree is refreshed, whether or not
            // an app is selected.
            getPermPageCacheUtil().put("pageCache_chkincludeall", includeAll.toString());
            if (newValue != null) {
                String bizAppId = ((DynamicObject)newValue).getString("id");
                // The tree is refreshed with the master app id, while the cached app number at 279
                // is that of the app the user picked.
                bizAppId = getOriginalAppId(bizAppId);

                getPermPageCacheUtil().put("FormShowParam_appNum", ((DynamicObject)newValue).getString("number"));

                refreshAllFuncTreeView(bizAppId, (Boolean)includeAll);
                Object appObj = getModel().getValue(propName);
                reWriteAppShowName(appObj);
            } else {
                getPermPageCacheUtil().remove("FormShowParam_appNum");

                // With the app cleared, the tree is refreshed for all apps with include-all forced
                // to true, ignoring the checkbox.
                refreshAllFuncTreeView(null, true);
            }
        } else if ("chkincludeall".equals(propName)) {
            // The new flag is always cached, but the tree is refreshed only while an app is
            // selected.
            getPermPageCacheUtil().put("pageCache_chkincludeall", newValue.toString());
            Object bizdomainObj = getModel().getValue("bizdomain");
            DynamicObject bizApp = bizdomainObj instanceof DynamicObject ? (DynamicObject)bizdomainObj : null;
            if (bizApp != null) {
                String bizAppId = bizApp.getString("id");
                bizAppId = getOriginalAppId(bizAppId);
                refreshAllFuncTreeView(bizAppId, (Boolean)newValue);
            }

        } else if ("fieldshowsetup".equals(propName)) {
            if (null != getFieldPermTreeView()) {
                refreshPermTreeView(null, getFieldPermTreeView(), (Boolean)newValue);
            }
        } else if ("datashowsetup".equals(propName)) {
            if (getDataPermTreeView() != null) {
                refreshPermTreeView(null, getDataPermTreeView(), (Boolean)newValue);
            }
        } else if ("show_datarulesetup".equals(propName)) {
            if (getDataRuleTreeView() != null) {
                boolean hasSetFlag = (Boolean)newValue;
                Search dataRuleSearch = getControl("datarulesearchap");
                // The search text is cleared before the refresh, so the rebuilt data-rule tree is
                // not shown against the old search key.
                dataRuleSearch.setSearchKey("");
                refreshDataRuleTreeView(hasSetFlag);
            }
        } else if ("permitem".equals(propName)) {
            // The change flag is set even when the row is incomplete. The rule cache is rebuilt
            // only once both permitem and datarule hold values on that row.
            getPermPageCacheUtil().put("datarule_change", "true");
            Object otherValue = getModel().getValue("datarule", rowIndex);
            if (otherValue == null) {
                return;
            }
            setDataRulePageCacheByView("entryentity_datarule");
        } else if ("datarule".equals(propName)) {
            getPermPageCacheUtil().put("datarule_change", "true");
            Object otherValue = getModel().getValue("permitem", rowIndex);
            if (otherValue == null) {
                return;
            }
            setDataRulePageCacheByView("entryentity_datarule");
        } else if ("bddatarule".equals(propName)) {
            // Base-data rules pair bddatarule with bdentity on the same row and write their own
            // entry grid to the cache.
            getPermPageCacheUtil().put("datarule_change", "true");
            Object otherValue = getModel().getValue("bdentity", rowIndex);
            if (otherValue == null) {
                return;
            }
            setDataRulePageCacheByView("entryentity_bddatarule");
        } else if ("shownum".equals(propName)) {
            // The function tree is refreshed before the saved-role check below, so it is refreshed
            // even when that check resets the flag.
            boolean isShowNum = (Boolean)getModel().getValue("shownum");
            getPermPageCacheUtil().put("isShowNum", String.valueOf(isShowNum));

            boolean includeAll = (Boolean)getModel().getValue("chkincludeall");
            Object bizdomainObj = getModel().getValue("bizdomain");
            DynamicObject bizApp = bizdomainObj instanceof DynamicObject ? (DynamicObject)bizdomainObj : null;
            if (bizApp != null) {
                String bizAppId = bizApp.getString("id");
                bizAppId = getOriginalAppId(bizAppId);
                refreshAllFuncTreeView(bizAppId, includeAll);
            } else {
                refreshAllFuncTreeView(null, true);
            }

            OperationStatus status = getView().getFormShowParameter().getStatus();
            String isSave = getPermPageCacheUtil().get("isSave");

            // showing numbers requires a saved role
            if (isShowNum && OperationStatus.ADDNEW.equals(status) && StringUtils.isEmpty(isSave)) {
                // Resetting shownum to false fires this handler again with false. That call
                // refreshes the tree, then returns at 361, because the role is still new and
                // unsaved.
                getView().showTipNotification(ResManager.loadKDString("\u8bf7\u4fdd\u5b58\u540e\u518d\u4f7f\u7528\u201c\u663e\u793a\u6807\u8bc6\u201d\u529f\u80fd\u3002",
                    "RoleEditNewPlugin_17", "bos-permission-formplugin", new Object[0]));
                getModel().setValue("shownum", Boolean.FALSE);
                return;
            }

            if (!isShowNum && OperationStatus.ADDNEW.equals(status) && StringUtils.isEmpty(isSave)) {
                return;
            }

            // The function tree is emptied and the fromShowNum flag is placed in the page cache
            // before loadPermInfo runs.
            getFuncPermTreeView().deleteAllNodes();
            getPermPageCacheUtil().put("fromShowNum", "true");
            loadPermInfo();

            // Clearing the changed flag keeps a display toggle from counting as an edit of the
            // role.
            getModel().setDataChanged(false);
        } else if ("rolemodifiable".equals(propName)) {
            getPermPageCacheUtil().put("adminGrp_change", "true");
        } else if ("usescope".equals(propName)) {
            String useScope = (String)newValue;
            // Scope "1" shows the admin group tab and switches to it without asking for
            // confirmation.
            if ("1".equals(useScope)) {
                this.getView().setVisible(Boolean.TRUE, "tabpage_assignadmingrp");
                Tab tab = this.getView().getControl("tabap");
                tab.activeTab("tabpage_assignadmingrp");
            } else if ("0".equals(useScope) || "2".equals(useScope)) {
                // switching scope clears the assigned admin groups, so ask first if there are any
                int adminGrpEntryCount = getModel().getEntryRowCount("entry_assign_admingrp");
                // With no admin group rows there is nothing to lose, so the switch is applied at
                // once; otherwise it waits for the CallBackId_usescope_assign2Other reply.
                if (adminGrpEntryCount == 0) {
                    sureAssign2PublicOrPri();
                } else {
                    getView().showConfirm(ResManager.loadKDString("\u5207\u6362\u201c\u516c\u5f00\u72b6\u6001\u201d\u540e\uff0c\u201c\u516c\u5f00\u8303\u56f4\u201d\u5185\u5bb9\u5c06\u4f1a\u88ab\u6e05\u7a7a\u3002\u662f\u5426\u7ee7\u7eed\u5207\u6362\uff1f",
                        "RoleEditNewPlugin_34", "bos-permission-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("CallBackId_usescope_assign2Other", this));
                }
            }

            String oldUseScope = (String)oldValue;
            // A change from "2" to "0" with admin group rows present opens two confirmations, this
            // one and the one at 384.
            if ("2".equals(oldUseScope) && "0".equals(useScope)) {
                getView()
                    .showConfirm(
                        ResManager.loadKDString("\u201c\u516c\u5f00\u72b6\u6001\u201d\u7531\u201c\u516c\u5f00\u201d\u5207\u6362\u4e3a\u201c\u79c1\u6709\u201d\uff0c\u8be5\u901a\u7528\u89d2\u8272\u5c06\u53ea\u6709\u865a\u62df\u7ba1\u7406\u5458\u4ee5\u53ca\u6240\u5c5e\u7ba1\u7406\u5458\u7ec4\u7684\u7ba1\u7406\u5458\u53ef\u7ef4\u62a4\u3002",
                            "RoleEditNewPlugin_18", "bos-permission-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("CallBackId_usescope_public2private",
                            this));
            }
            // The admin group change flag is set for every use-scope change, including values none
            // of the branches handle.
            getPermPageCacheUtil().put("adminGrp_change", "true");
        }
    }

    /**
     * When the field is null, a new helper is built over the page cache on each call and is not
     * stored in the field.
     */
    private PermPageCacheUtil getPermPageCacheUtil() {
        return null == permPageCacheUtil ? new PermPageCacheUtil(getPageCache()) : permPageCacheUtil;
    }

    /**
     * When the field is null, the control is looked up by key on each call and is not stored in
     * the field; the tree getters below work the same way.
     */
    private TreeView getAllFuncPermTreeView() {
        return null == allFuncPermTreeView ? getControl("tree_allfunctionperm") : allFuncPermTreeView;
    }

    private TreeView getFuncPermTreeView() {
        return null == funcPermTreeView ? getControl("tree_funcperm") : funcPermTreeView;
    }

    private TreeView getFieldPermTreeView() {
        return null == fieldPermTreeView ? getControl("tree_fieldperm") : fieldPermTreeView;
    }

    private TreeView getDataPermTreeView() {
        return null == dataPermTreeView ? getControl("tree_dataperm") : dataPermTreeView;
    }

    private TreeView getDataRuleTreeView() {
        return null == dataRuleTreeView ? getControl("tree_datarule") : dataRuleTreeView;
    }

}
