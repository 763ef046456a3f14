/*
 * Implements the edit form for a general role: it resets the form for a new role, checks a role
 * before deleting it, opens the role's assignment pages and validates the form before save.
 * `getEntAppIdSet` turns selected tree nodes into entity/app keys using the node map held in
 * `userFuncPermTreeUtil`. The page cache from `getPermPageCacheUtil()` carries state between
 * calls, such as the app filter, the parent page id and the previously focused data-permission
 * node. Deletion runs in two steps: `delete()` only checks the role and asks for confirmation, and
 * the confirm callback id carries the request onward.
 */
package kd.bos.permission.formplugin.plugin;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.constant.NormalConst;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.constant.form.RoleEditNewConst;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class RoleEditNewPlugin extends AssignPermPlugin implements IBillPlugin, TreeNodeQueryListener {

    /**
     * Collects the part between '|' and '#' of each entity node id under the selected nodes, e.g.
     * "x|myapp#entity" gives "myapp". An entity node adds its own key. Outside search mode, an app
     * node adds its children from the node map, and a cloud node adds the children of each of its
     * app children. In search mode, only entity nodes count. Duplicates collapse in the set.
     */
    private Set<String> getEntAppIdSet(List<Map<String, Object>> ids, boolean isInSearch) {
        Set<String> entNumAppIdSet = new HashSet<>(8);
        for (Map<String, Object> map : ids) {
            String nodeId = (String)map.get("id");
            // The root node stands for the whole tree, so outside search mode it adds every
            // entity/app key of the current permission data and ends the loop. In search mode the
            // root is skipped.
            if (!nodeId.equals("root#FIRST")) {
                Map<String, List<String>> nodeMap = this.userFuncPermTreeUtil.getNodeMap();
                // The type is the id's suffix from '#' onward, e.g. "#app", so it can be matched
                // against the switch cases.
                String nodeType = nodeId.substring(nodeId.indexOf('#'));
                switch (nodeType) {
                    case "#entity":
                        if (!StringUtils.isEmpty(nodeId)) {
                            entNumAppIdSet.add(nodeId.substring(nodeId.indexOf('|') + 1, nodeId.indexOf('#')));
                        }
                        continue;
                    case "#app":
                        if (!isInSearch && !(nodeMap == null || nodeMap.isEmpty())) {
                            List<String> childIds = nodeMap.get(nodeId);
                            // An app with no children in the node map adds nothing.
                            if (CollectionUtils.isEmpty(childIds))
                                continue;
                            for (String key : childIds) {
                                entNumAppIdSet.add(key.substring(key.indexOf('|') + 1, key.indexOf('#')));
                            }
                        }
                        continue;
                    case "#cloud":
                        if (!isInSearch && !(nodeMap == null || nodeMap.isEmpty())) {
                            List<String> appNodeIdSet = nodeMap.get(nodeId);
                            if (CollectionUtils.isEmpty(appNodeIdSet))
                                continue;
                            for (String appNodeId : appNodeIdSet) {
                                List<String> entityNodeIdSet = nodeMap.get(appNodeId);
                                if (CollectionUtils.isEmpty(entityNodeIdSet))
                                    break;
                                for (String key : entityNodeIdSet) {
                                    entNumAppIdSet.add(key.substring(key.indexOf('|') + 1, key.indexOf('#')));
                                }
                            }
                        }
                        continue;
                }
            } else if (!isInSearch) {
                // The root already covers every node, so the other selected nodes are not scanned.
                entNumAppIdSet.addAll(this.userFuncPermTreeUtil.getCurPermDataEntNumAppIdSet());
                break;
            }
        }
        return entNumAppIdSet;
    }

    /**
     * Values are set between beginInit and endInit and then shown by one updateView, which gives a
     * blank role form. Afterwards the permission tree is reloaded with no role, and the
     * field-permission, sensitive-field and data-permission grids and the custom page cache are
     * cleared, so nothing from the previous role carries over.
     */
    protected void newRole() {
        getModel().createNewData();
        getModel().beginInit();
        getModel().setValue("number", null);
        getModel().setValue("name", null);
        getModel().setValue("bizdomain", null);
        // bizdomain was just cleared, so this reads back the field's current value before the app
        // filter may fill it.
        Object bizAppObj = getModel().getValue("bizdomain");
        String filterAppNumsStr = getPermPageCacheUtil().get("FormShowParam_appNum");
        if (bizAppObj == null && ifSetCustomAppNumFilter())
        {
            // With a comma-separated filter such as "app1,app2", only the first app ("app1")
            // becomes the default business domain.
            if (filterAppNumsStr.contains(",")) {
                List<String> filterAppNums = Arrays.asList(filterAppNumsStr.split(","));
                if (!CollectionUtils.isEmpty(filterAppNums)) {
                    filterAppNumsStr = filterAppNums.get(0);
                }
            }
            this.getModel().setValue("bizdomain", AppHelper.getMetaAppInfo(filterAppNumsStr).getId());
        }

        // A new role starts with user type "1", which validateBeforeSave then checks against the
        // known user types.
        getModel().setValue("roletype", "1");
        getModel().setValue("group", null);
        getModel().setValue("remark", null);
        getModel().setValue("datachangeflag", null);
        this.getModel().endInit();
        this.getView().updateView();
        this.userFuncPermTreeUtil.loadRolePermFromDB(null);
        this.clearAllEntryRow("list_fieldperm");
        this.clearAllEntryRow("entryentity_fps");
        this.clearAllEntryRow("entryentity_fps_sensitive");
        this.clearDataPermFilterGrid();
        getPermPageCacheUtil().removeAllCustomCache();
        // The new role is flagged as changed, presumably so the form treats it as unsaved; the
        // meaning of the two flags is not visible here.
        PermFormCommonUtil.setDataChanged(getModel(), true, false);
    }

    public static void disableRole(IFormView iFormView, String roleId) {
    }

    public static void enableRole(IFormView iFormView, String roleId) {
    }

    protected void delete() {
        // An unsaved role has no primary key, so there is nothing to delete and only an error is
        // shown.
        String roleId = (String)this.getModel().getDataEntity().getPkValue();
        if (StringUtils.isEmpty(roleId)) {
            this.getView().showErrorNotification(RoleEditNewConst.getINFO_CANT_DEL());
        } else {
            this.delete(roleId);
        }
    }

    /**
     * Checks run in order: a reference from a business role blocks deletion, then a disabled role,
     * then a preset system role. Only if all pass is the user asked to confirm, and the
     * confirmation returns through callback id "CallBackId_del".
     */
    protected void delete(String roleId) {
        String sql = "SELECT FID FROM t_perm_bizrolecomrole WHERE FROLEID=?";
        // Any single row in the business-role link table for this role is enough to block
        // deletion.
        Boolean isDepend = DB.query(DBRoute.basedata, sql, new Object[] {roleId}, rs->{
            if(rs.next()){
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        });
        if (isDepend){
            this.getView().showTipNotification(
                    ResManager.loadKDString("当前通用角色已被业务角色引用，无法删除。",
                            "RoleEditNewPlugin_3", "bos-permission-formplugin"));
            return;
        }
        DynamicObject[] queryResultArr = BusinessDataServiceHelper.load("perm_role", "enable,issystem",
                new QFilter[] {new QFilter("id", "=", roleId)});
        // If the role is not found, enable stays empty and isSys false, so no check below blocks
        // and the confirm dialog is shown.
        String enable = "";
        boolean isSys = false;
        if (queryResultArr != null && queryResultArr.length > 0) {
            enable = queryResultArr[0].getString("enable");
            isSys = queryResultArr[0].getBoolean("issystem");
        }
        if (enable.equals("0")) {
            this.getView().showErrorNotification(RoleEditNewConst.getINFO_DEL_DISABLE());
        } else if (isSys) {
            this.getView().showErrorNotification(ResManager.loadKDString("预置的“通用角色”不允许删除。",
                    "RoleEditNewPlugin_4", "bos-permission-formplugin"));
        } else {
            this.getView().showConfirm(NormalConst.getINFO_DEL(), MessageBoxOptions.OKCancel, ConfirmTypes.Delete,
                    new ConfirmCallBackListener("CallBackId_del", this));

        }
    }

    @Deprecated
    protected void refreshFilterGridByTreeNodeClick(String previousFocusNodeId) {
        // This handler only acts when the older data-rule mode is enabled.
        if (!this.hasEnableOldDataRule) {
            return;
        }
        String focusNodeId = getDataPermTreeView().getTreeState().getFocusNodeId();

        // Runs only when focus has moved to a different, non-blank node, so clicking the same node
        // again does not reload the grid.
        if (focusNodeId != null && focusNodeId.trim().length() != 0 && !focusNodeId.equals(previousFocusNodeId)) {
            // Top, cloud and app nodes cannot carry data-permission filters, so the grid's add
            // button is hidden and a tip is shown for 2000 ms; entity nodes show the button again.
            if ((focusNodeId.contains(AllFuncPermTreeUtil.NODESUFFIX_FIRST)) || (focusNodeId.contains("#cloud"))
                    || (focusNodeId.contains("#app"))) {
                PermFormCommonUtil.setFilterGridAddBtnVisible(this.getView(),
                        "filtergrid_dataperm", false);
                this.getView().showTipNotification(getMessage1(), 2000);
            } else {
                PermFormCommonUtil.setFilterGridAddBtnVisible(this.getView(), "filtergrid_dataperm", true);
            }

            // The grid rows of the previous node are recorded before refreshFilterGrid replaces
            // them, and the new focus id is then cached so the next call can compare against it.
            recordPreviousDataPerm();
            refreshFilterGrid();
            getPermPageCacheUtil().put("pagecache_dataperm_previous_focusNode", focusNodeId);
        }
    }

    /**
     * Page ids are built from the role id, a dimension tag and the parent page id, e.g.
     * "R1-assignOrgUser-P". If a page with that id is already open, it is brought forward instead
     * of opening another. If the matching reverse-order page ("R1-assignUserOrg-P") is open, the
     * new page opens read-only in VIEW status; otherwise it opens in EDIT status.
     */
    private void showRoleAssign(String formName, String opKey) {

        // The role must be saved first, because its id is part of the page id and is passed as the
        // roleId parameter.
        String roleId = (String)this.getModel().getDataEntity().getPkValue();
        if (StringUtils.isEmpty(roleId)) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请先保存，再将“通用角色”进行分配。",
                                                                             "RoleEditNewPlugin_5",
                                                                             "bos-permission-formplugin"));
        } else {
            FormShowParameter fsp = new FormShowParameter();

            IFormView fv = null;
            String parentViewPageId = getPermPageCacheUtil().get("parentViewPageId");
            // 按操作确定分配页面的页面ID及打开状态
            String newPageId;
            if (opKey.equals("donothing_roleassignorguser")) {
                newPageId = roleId + "-assignOrgUser-" + parentViewPageId;
                fsp.setPageId(newPageId);
                fv = this.getView().getView(newPageId);
                String anotherOnePageId = roleId + "-assignUserOrg-" + parentViewPageId;
                if (this.getView().getView(anotherOnePageId) != null) {
                    fsp.setStatus(OperationStatus.VIEW);
                } else {
                    fsp.setStatus(OperationStatus.EDIT);
                }
            } else if (opKey.equals("donothing_roleassignuser")) {
                newPageId = roleId + "-assignDimUser-" + parentViewPageId;
                fsp.setPageId(newPageId);
                fv = this.getView().getView(newPageId);
                String anotherOnePageId = roleId + "-assignDimUser-" + parentViewPageId;
                if (this.getView().getView(anotherOnePageId) != null) {
                    fsp.setStatus(OperationStatus.VIEW);
                } else {
                    fsp.setStatus(OperationStatus.EDIT);
                }
            } else if (opKey.equals("donothing_roleassignorgusrgrp")) {
                newPageId = roleId + "-assignUsrGrpOrg-" + parentViewPageId;
                fsp.setPageId(newPageId);
                fv = this.getView().getView(newPageId);
                String anotherOnePageId = roleId + "-assignOrgUsrGrp-" + parentViewPageId;
                if (this.getView().getView(anotherOnePageId) != null) {
                    fsp.setStatus(OperationStatus.VIEW);
                } else {
                    fsp.setStatus(OperationStatus.EDIT);
                }
            } else if (opKey.equals("donothing_roleassignusrgrp")) {
                newPageId = roleId + "-assignDimUsrGrp-" + parentViewPageId;
                fsp.setPageId(newPageId);
                fv = this.getView().getView(newPageId);
                String anotherOnePageId = roleId + "-assignDimUsrGrp-" + parentViewPageId;
                if (this.getView().getView(anotherOnePageId) != null) {
                    fsp.setStatus(OperationStatus.VIEW);
                } else {
                    fsp.setStatus(OperationStatus.EDIT);
                }
            } else {
                // Any other opKey falls back to the user-then-org assignment page, paired with the
                // org-then-user page.
                newPageId = roleId + "-assignUserOrg-" + parentViewPageId;
                fsp.setPageId(newPageId);
                fv = this.getView().getView(newPageId);
                String anotherOnePageId = roleId + "-assignOrgUser-" + parentViewPageId;
                if (this.getView().getView(anotherOnePageId) != null) {
                    fsp.setStatus(OperationStatus.VIEW);
                } else {
                    fsp.setStatus(OperationStatus.EDIT);
                }
            }
            if (fv != null) {
                PermCommonUtil.redirectToExistedPage(newPageId, getView());
            } else {
                // In single-org mode the caption is set by operation, and operations with no
                // caption here get an empty one.
                if (PermCommonUtil.isSingleOrg()) {
                    String isSingleOrgCaption = "";
                    if (opKey.equals("donothing_roleassignorguser") || Objects.equals("donothing_roleassignuser", opKey)) {
                        isSingleOrgCaption = ResManager.loadKDString("分配用户",
                                "RoleEditNewPlugin_6", "bos-permission-formplugin");
                    } else if (opKey.equals("donothing_roleassignorgusrgrp")) {
                        isSingleOrgCaption = ResManager.loadKDString("分配用户组", "RoleEditNewPlugin_7", "bos-permission-formplugin");
                    }
                    fsp.setCaption(isSingleOrgCaption);
                }
                fsp.setCustomParam("roleId", roleId);
                fsp.setFormId(formName);
                fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                IFormView parentView = getParentView();
                if (parentView != null) {
                    // The new tab gets this form's parent's own parent form and page ids, not this
                    // form's.
                    fsp.setParentFormId(parentView.getFormShowParameter().getParentFormId());
                    fsp.setParentPageId(parentView.getFormShowParameter().getParentPageId());
                }
                CloseCallBack callBack = new CloseCallBack(this, "newformcallback");
                fsp.setCloseCallBack(callBack);
                Map<String, Object> customParams = fsp.getCustomParams();
                Map<String, Object> originalCustParams = this.getView().getFormShowParameter().getCustomParams();
                if (customParams != null) {
                    // The custom params of this form are copied in after roleId is set, so any of
                    // its keys, roleId included, overwrite the values set on the new page.
                    customParams.putAll(originalCustParams);
                } else {
                    customParams = originalCustParams;
                }
                fsp.setCustomParams(customParams);
                fsp.setHasRight(true);
                this.getView().showForm(fsp);
            }
        }
    }

    @Override
    protected boolean validateBeforeSave() {
        Object value = getModel().getValue("roletype");
        if (value == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请在“适用用户类型”中至少选择一种类型。",
                "RoleEditNewPlugin_8", "bos-permission-formplugin"));
            return false;
        } else {
            // roletype is a comma-separated list of user type ids. Empty pieces are skipped, e.g.
            // "1,,3" counts as 2 types. Each id must be a key of the user type map, compared as a
            // string, and more than 5 types is rejected.
            String[] types = value.toString().split(",");
            if (types != null) {
                Map<Long, String> bosUserTypeMap = PermCommonUtil.getBosUserTypeMap();
                Set<Long> allUserTypeLSet = bosUserTypeMap.keySet();
                Set<String> allUserTypeSet =
                    null == allUserTypeLSet ? new HashSet<>(0) : allUserTypeLSet.stream().map(String::valueOf).collect(Collectors.toSet());
                int count = 0;
                for (String type : types) {
                    if (!StringUtils.isEmpty(type)) {
                        if (!allUserTypeSet.contains(type)) {
                            this.getView()
                                .showErrorNotification(
                                    ResManager.loadKDString("存在非法的“适用用户类型”。",
                                        "RoleEditNewPlugin_9", "bos-permission-formplugin"));
                            return false;
                        }
                        count += 1;
                        if (count > 5) {
                            this.getView()
                                .showErrorNotification(
                                    ResManager.loadKDString(
                                        "“适用用户类型”长度过长，建议勾选不超过5项。",
                                        "RoleEditNewPlugin_10", "bos-permission-formplugin"));
                            return false;
                        }
                    }
                }
                if (count <= 0) {
                    this.getView().showErrorNotification(
                        ResManager.loadKDString(
                            "请在“适用用户类型”中至少选择一种类型。",
                            "RoleEditNewPlugin_11", "bos-permission-formplugin"));
                    return false;
                }
            }

            EntryGrid entryGrid = this.getControl("entryentity_datarule");
            // An end index of 0 is taken to mean the grid has no rows, so the row checks are
            // skipped.
            if (entryGrid.getEntryData().getEndIndex() != 0) {
                DynamicObject[] dynamicObjects = entryGrid.getEntryData().getDataEntitys();
                for (DynamicObject object : dynamicObjects) {
                    Object permitem = object.get("permitem");
                    Object datarule = object.get("datarule");
                    // Every data-rule row must have both a permission item and a rule. These three
                    // checks report a missing rule, a missing item, or both missing.
                    if (permitem != null && datarule == null) {
                        this.getView().showErrorNotification(
                            ResManager.loadKDString(
                                "数据规则的“方案名称”不能为空。",
                                "RoleEditNewPlugin_12",
                                "bos-permission-formplugin"));
                        return false;
                    }
                    if (permitem == null && datarule != null) {
                        this.getView().showErrorNotification(
                            ResManager.loadKDString(
                                "数据规则的“权限项”不能为空。",
                                "RoleEditNewPlugin_13", "bos-permission-formplugin"));
                        return false;
                    }
                    if (permitem == null) {
                        this.getView().showErrorNotification(
                            ResManager.loadKDString(
                                "数据规则的“权限项”和“方案名称”不能为空。",
                                "RoleEditNewPlugin_14",
                                "bos-permission-formplugin"));
                        return false;
                    }
                }
            }
            // 校验基础资料数据范围
            EntryGrid bdEntryGrid = this.getControl("entryentity_bddatarule");
            if (bdEntryGrid.getEntryData().getEndIndex() != 0) {
                DynamicObject[] dynamicObjects = bdEntryGrid.getEntryData().getDataEntitys();
                for (DynamicObject object : dynamicObjects) {
                    Object bddatarule = object.get("bddatarule");
                    // Every basic-data range row must name a rule scheme.
                    if (null == bddatarule) {
                        this.getView().showErrorNotification(ResManager.loadKDString("页签“基础资料数据范围”中的“方案名称”不能为空。",
                                "RoleEditNewPlugin_15", "bos-permission-formplugin"));
                        return false;
                    }
                }
            }

            //校验公开范围
            String useScope = (String)getModel().getValue("usescope");
            // A share status of "1" requires at least one row in the admin-group assignment entry.
            if ("1".equals(useScope)) {
                int adminGrpEntryCount = getModel().getEntryRowCount("entry_assign_admingrp");
                if (adminGrpEntryCount == 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("“公开状态”为“分配”时，需维护“公开范围”。",
                        "RoleEditNewPlugin_16", "bos-permission-formplugin"));
                    return false;
                }
            }
            return true;
        }
    }
}
