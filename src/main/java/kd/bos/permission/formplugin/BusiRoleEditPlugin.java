package kd.bos.permission.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.formplugin.util.UserFuncPermTreeUtil;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * The base of the business-role edit form: its two pairs of function-permission trees (all
 * functions and the role's granted ones, all functions and the role's forbidden ones), the control
 * type of its dimension objects, the common roles picked with the role F7, and how the role's
 * permissions go into the record that is saved. The subclass wires the buttons and saves.
 */
public abstract class BusiRoleEditPlugin extends AbstractFormPlugin {
    protected static final String KEY_PARENT_PAGE = "pageCache_parentPageId";

    protected TreeView allFuncPermTree;
    protected TreeView roleFuncPermTree;
    protected TreeView allFuncPermTreeForbid;
    protected TreeView roleFuncPermTreeForbid;
    protected AllFuncPermTreeUtil allFuncPermTreeUtil;
    protected AllFuncPermTreeUtil disAllFuncPermTreeUtil;
    protected UserFuncPermTreeUtil funcPermTreeUtil;
    protected UserFuncPermTreeUtil disFuncPermTreeUtil;

    /** The control type of the dimension objects (perm_ctrltype): its number, entity and name. */
    protected String curCtrlType;
    protected String curCtrlTypeEntNum;
    protected String ctrlTypeName;
    protected boolean isOrgCtrlType;
    /** The org_entry field holding a dimension object: org_visible for organisations, else dim_num. */
    protected String dimFieldKey;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        allFuncPermTree = getControl("tree_allfunctionperm");
        roleFuncPermTree = getControl("tree_funcperm");
        allFuncPermTreeForbid = getControl("tree_allfunctionperm_forbid");
        roleFuncPermTreeForbid = getControl("tree_funcperm_forbid");
        initCtrlType();
        // a business role's trees hold every form, whatever dimension the form is controlled by
        Map<String, Object> paraMap = new HashMap<>(2);
        paraMap.put("dimDiffHide", "0");
        allFuncPermTreeUtil = new AllFuncPermTreeUtil(allFuncPermTree, null, curCtrlTypeEntNum, paraMap);
        disAllFuncPermTreeUtil = new AllFuncPermTreeUtil(allFuncPermTreeForbid, null, curCtrlTypeEntNum, paraMap);
        funcPermTreeUtil = new UserFuncPermTreeUtil(allFuncPermTree, new TreeView[]{roleFuncPermTree},
                new ArrayList<>(1), null, curCtrlTypeEntNum, -1L);
        disFuncPermTreeUtil = new UserFuncPermTreeUtil(allFuncPermTreeForbid, new TreeView[]{roleFuncPermTreeForbid},
                new ArrayList<>(1), null, curCtrlTypeEntNum, -1L);
    }

    /** The control type the form was opened for (FormShowParam_dimension, else organisations). */
    private void initCtrlType() {
        String dimension = (String) getView().getFormShowParameter().getCustomParam("FormShowParam_dimension");
        curCtrlTypeEntNum = StringUtils.isEmpty(dimension) ? "bos_org" : dimension;
        DynamicObject ctrlType = QueryServiceHelper.queryOne("perm_ctrltype", "number,name",
                new QFilter[]{new QFilter("bizobjectid", "=", curCtrlTypeEntNum)});
        curCtrlType = ctrlType == null ? curCtrlTypeEntNum : ctrlType.getString("number");
        ctrlTypeName = ctrlType == null ? curCtrlTypeEntNum : ctrlType.getString("name");
        isOrgCtrlType = "bos_org".equals(curCtrlTypeEntNum);
        dimFieldKey = isOrgCtrlType ? "org_visible" : "dim_num";
    }

    /** Puts what the form was opened with ("FormShowParam_" parameters) into the page cache and shows the dimension's columns. */
    protected void loadSomeInfoToPageCache() {
        for (Map.Entry<String, Object> p : getView().getFormShowParameter().getCustomParams().entrySet()) {
            if (p.getKey().startsWith("FormShowParam_") && p.getValue() != null) {
                getPageCache().put(p.getKey(), String.valueOf(p.getValue()));
            }
        }
        setDimVisible();
    }

    /** The role's own trees show the permissions loaded into them. */
    protected void iniBizRoleFuncPermTree() {
        funcPermTreeUtil.initialTreeView();
        disFuncPermTreeUtil.initialTreeView();
    }

    /** The permission trees are shown once the role is loaded. */
    protected void setFuncPermTreeVisiable() {
        getView().setVisible(Boolean.TRUE, "tree_funcperm", "tree_funcperm_forbid");
    }

    /** Remembers the page the form was opened from. */
    protected void setParentViewIdToCache() {
        String parentPageId = getView().getFormShowParameter().getParentPageId();
        if (parentPageId != null) {
            getPageCache().put(KEY_PARENT_PAGE, parentPageId);
        }
    }

    /** A change of the trees is a change of the role. */
    protected void recordDataChangeFlag() {
        PermFormCommonUtil.setDataChanged(getModel(), true, true);
    }

    /** The granted permissions of the role's tree, as the record's bizroleperm rows. */
    protected void setBizRolePerm(DynamicObject bizRole) {
        fillPerm(bizRole.getDynamicObjectCollection("bizroleperm"), funcPermTreeUtil);
    }

    /** The forbidden permissions of the role's forbid tree, as the record's bizroledisperm rows. */
    protected void setBizRoleDisPerm(DynamicObject bizRole) {
        fillPerm(bizRole.getDynamicObjectCollection("bizroledisperm"), disFuncPermTreeUtil);
    }

    private static void fillPerm(DynamicObjectCollection rows, UserFuncPermTreeUtil treeUtil) {
        for (Map<String, String> perm : treeUtil.getCurPermData()) {
            DynamicObject row = rows.addNew();
            row.set("bizapp", perm.get("appId"));
            row.set("entitytype", perm.get("entityNumber"));
            row.set("permitem", perm.get("permItemId"));
        }
    }

    /** The range of dimension objects the control type allows: none here. */
    protected List<QFilter> getCtrlTypeFilter() {
        return new ArrayList<>(0);
    }

    /** The users holding the role (perm_userbizrole), each as {userId}. */
    protected List<Object[]> getAssignedUserList(Long bizRoleId) {
        List<Object[]> users = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_userbizrole", "user",
                new QFilter[]{new QFilter("bizrole", "=", bizRoleId)})) {
            users.add(new Object[]{row.getLong("user")});
        }
        return users;
    }

    /** The permission caches the role reaches. */
    protected void clearRelatedCache() {
        PermissionServiceHelper.clearAllCache();
    }

    /** Opens the assignment of the role to users. */
    protected void showAssignUserForm(String itemKey) {
        Object bizRoleId = getModel().getValue("bizroleid");
        if (bizRoleId == null || StringUtils.isEmpty(String.valueOf(bizRoleId))) {
            getView().showTipNotification(kd.bos.dataentity.resource.ResManager.loadKDString("请先保存业务角色。",
                    "BusiRoleEditPlugin_0", "bos-permission-formplugin"));
            return;
        }
        kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
        p.setFormId("perm_bizroleassignuser");
        p.setCustomParam("bizroleid", String.valueOf(bizRoleId));
        getView().showForm(p);
    }

    /** Stores the role with the permissions of its trees. */
    protected abstract boolean saveBizRole(String bizRoleId);

    /** Adds rows of org_entry for the dimension objects picked. */
    protected abstract void fillDimObjList(Object dimObjInfos);

    /** Shows the org_entry columns of the control type. */
    protected abstract void setDimVisible();

    /** The common roles picked with the role F7 become rows of role_entry (each once). */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (!"rolef7".equals(e.getProperty().getName())) {
            return;
        }
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (!(newValue instanceof DynamicObjectCollection)) {
            return;
        }
        List<Object> present = new ArrayList<>();
        int rows = getModel().getEntryRowCount("role_entry");
        for (int i = 0; i < rows; i++) {
            DynamicObject role = (DynamicObject) getModel().getValue("role_visible", i);
            present.add(role == null ? null : role.getPkValue());
        }
        for (DynamicObject picked : (DynamicObjectCollection) newValue) {
            Object roleId = picked.get("fbasedataid_id");
            if (roleId != null && !present.contains(roleId)) {
                int row = getModel().createNewEntryRow("role_entry");
                getModel().setValue("role_visible", roleId, row);
                getModel().setValue("isenable_visible", Boolean.TRUE, row);
                present.add(roleId);
            }
        }
        recordDataChangeFlag();
    }

    /** The dimension objects picked in their list become rows of org_entry. */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if ("closeCallBack_dimObj_Help".equals(e.getActionId()) && e.getReturnData() != null) {
            fillDimObjList(e.getReturnData());
        }
    }
}
