/*
 * Form plugin for editing one user group: it limits who may open the form, fills the parent and
 * child relationship grids from the inheritance records, and lets the user add parents or children
 * through a multi-select group list. Both toolbar handlers open that list with their item key as
 * the close-callback action id, and closedCallBack uses the same key to choose which grid gets the
 * returned rows. On save it checks the number and name, then hands the group id, edit status, row
 * counts and parent and child id lists to the save operation as option variables. After saving it
 * notifies the opening view and rebuilds its tree; on close in edit status it releases the group's
 * modify mutex.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.OperationHelper;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.service.UserGroupService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

public class UserGroupEditPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(UserGroupEditPlugin.class);
    /**
     * Same value as the root id literal passed to UserGroupService.initTree in afterDoOperation.
     */
    private static final String ID_ROOTNODE = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    public static final String FIELD_LONGNUMBER = "longnumber";
    public static final String ENTITY_USERGROUP = "bos_usrgrp";

    /**
     * Runs before the form opens and cancels it for users who are neither super users nor admin
     * users unless the opener is an allowed form.
     */
    public void preOpenForm(PreOpenFormEventArgs e){

        super.preOpenForm(e);

        boolean isSuperUser = PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId());

        if (isSuperUser)
        {
            return;
        }else
        {

            boolean isAdminUser = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
            if (isAdminUser)
            {
                return;
            }else
            {
                String formId = e.getFormShowParameter().getParentFormId();
                // For ordinary users, only a parent form id of "bos_usergroup_treelist" or
                // "ide_formdesigner" lets the form open; a null id or any other id cancels with
                // the no-access message.
                if (formId == null || (!formId.equals("bos_usergroup_treelist") && !formId.equals("ide_formdesigner")))
                {
                    e.setCancel(true);
                    e.setCancelMessage(ResManager.loadKDString("对不起，您无权访问当前页面。", "UserGroupEditPlugin_0", "bos-permission-formplugin", new Object[0]));
                }
            }
        }

    }

    public void beforeClosed(BeforeClosedEvent e)
    {
        super.beforeClosed(e);
        // Read before the status check, so the primary key must already be a Long (or null) even
        // when nothing is released.
        Long userGroupId = (Long)getModel().getDataEntity().getPkValue();
        // Only EDIT status releases the mutex, keyed by entity "bos_usrgrp", key "modifyusrgrp"
        // and the group id as text; a form opened as ADDNEW or VIEW skips the release.
        if (getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT))
            MutexHelper.release("bos_usrgrp", "modifyusrgrp", String.valueOf(userGroupId));
    }

    public void afterCreateNewData(EventObject e)
    {
        FormShowParameter fsp = getView().getFormShowParameter();

        // For a new record, an explicit "FormShowParameter_usrGrpStd" parameter wins; otherwise an
        // empty classification falls back to NOTCLASSIFY_STDID, and a value already set is kept.
        if (fsp.getStatus() == OperationStatus.ADDNEW) {
            String usrGrpStdId = (String)fsp.getCustomParam("FormShowParameter_usrGrpStd");
            if (StringUtils.isNotEmpty(usrGrpStdId))
            {
                getModel().setValue("usrgrpstd", usrGrpStdId);
            } else if (getModel().getValue("usrgrpstd") == null) {
                getModel().setValue("usrgrpstd", PermHelperConst.NOTCLASSIFY_STDID);
            }
        }

        if (fsp.getStatus() == OperationStatus.ADDNEW) {
            // An opener may pass a parent group id, which becomes the first parent row; a missing
            // parameter, or an id that the cache cannot load, leaves the parent grid empty.
            Long parentId = (Long)fsp.getCustomParam("FormShowParameter_parentGroup");
            if (parentId == null)
            {
                return;
            }
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(parentId, "bos_usrgrp");
            if (dynamicObject == null)
            {
                return;
            }
            int mainRowIndex = getModel().createNewEntryRow("parententity");
            getModel().setValue("parentnum", parentId, mainRowIndex);
        }
    }

    public void afterBindData(EventObject e)
    {
        Long userGroupId = (Long)getModel().getDataEntity().getPkValue();
        // Unsaved records (null or zero primary key) have no inheritance rows to show, so the
        // grids are left as they are.
        if ((userGroupId == null) || (userGroupId.longValue() == 0L))
            return;
        FormShowParameter fsp = getView().getFormShowParameter();
        // The opener may pass a mutex message, shown once the data is bound.
        Object mutexMes = fsp.getCustomParam("mutexMes");
        if (mutexMes != null)
        {
            getView().showMessage(mutexMes.toString());
        }

        // Loads every inheritance record where this group is either end; each record is sorted by
        // which side equals this group.
        QFilter qFilter = new QFilter("parent", "=", userGroupId).or(new QFilter("children", "=", userGroupId));
        DynamicObject[] objects = BusinessDataServiceHelper.load("perm_usrgrp_inh", "parent,children", new QFilter[] { qFilter });
        for (DynamicObject object : objects)
        {
            DynamicObject parent = object.getDynamicObject("parent");
            DynamicObject children = object.getDynamicObject("children");
            if ((parent != null) && (children != null)) {
                Long parentId = Long.valueOf(parent.getLong("id"));
                // Example: for group 5, a record 5→7 adds 7 to the children grid and a record 3→5
                // adds 3 to the parent grid; records missing either side are skipped.
                if (userGroupId.equals(parentId)) {
                    int mainRowIndex = getModel().createNewEntryRow("childrenentity");
                    getModel().setValue("childnum", children, mainRowIndex);
                } else {
                    int mainRowIndex = getModel().createNewEntryRow("parententity");
                    getModel().setValue("parentnum", parent, mainRowIndex);
                }
            }
        }

        // The rows above were filled in by code, so the dirty flag is reset to keep them from
        // counting as user changes.
        getModel().setDataChanged(false);
    }

    public void registerListener(EventObject e)
    {
        super.registerListener(e);

        Toolbar parentTb = (Toolbar)getControl("parenttoolbar");
        // Each toolbar gets its own listener bound to the single item key it reacts to; that key
        // later becomes the close-callback action id.
        addItemClickListener(parentTb, "parentadd");

        Toolbar childTb = (Toolbar)getControl("childtoolbar");
        addItemClickListener(childTb, "childadd");

        addClickListeners(new String[] { "btnsave" });
    }

    /**
     * The returned listener ignores clicks on other items of the toolbar.
     */
    private void addItemClickListener(Toolbar tb, String key)
    {
        tb.addItemClickListener(new ItemClickListener()
        {
            public void itemClick(ItemClickEvent evt)
            {
                String itemKey = evt.getItemKey();
                if (key.equals(itemKey))
                {
                    List<Long> objList = new ArrayList(8);
                    List<Long> parentList = new ArrayList(8);
                    List<Long> childrenList = new ArrayList(8);
                    // The current group itself always goes into the exclusion list, so it cannot
                    // be chosen as its own parent or child.
                    objList.add((Long)UserGroupEditPlugin.this.getModel().getDataEntity().getPkValue());

                    int parentRowCount = UserGroupEditPlugin.this.getModel().getEntryRowCount("parententity");
                    if (parentRowCount != 0)
                        for (int i = 0; i < parentRowCount; i++) {
                            // Every existing parent and child row is read, so the ids already
                            // related to this group reach the service below.
                            DynamicObject obj = (DynamicObject)UserGroupEditPlugin.this.getModel().getValue("parentnum", i);
                            Long objId = Long.valueOf(obj.getLong("id"));
                            parentList.add(objId);
                        }
                    int childrenRowCount = UserGroupEditPlugin.this.getModel().getEntryRowCount("childrenentity");
                    if (childrenRowCount != 0) {
                        for (int i = 0; i < childrenRowCount; i++) {
                            DynamicObject obj = (DynamicObject)UserGroupEditPlugin.this.getModel().getValue("childnum", i);
                            Long objId = Long.valueOf(obj.getLong("id"));
                            childrenList.add(objId);
                        }

                    }
                    DynamicObject usrGrpStd = (DynamicObject)UserGroupEditPlugin.this.getModel().getValue("usrgrpstd");
                    // A missing classification falls back to NOTCLASSIFY_STDID, the same default
                    // afterCreateNewData sets for new records.
                    Long usrGrpStdId = usrGrpStd == null ? PermHelperConst.NOTCLASSIFY_STDID.longValue() : usrGrpStd.getLong("id");

                    // Mode 0 is passed when adding parents and 1 when adding children; the
                    // returned ids are added to the exclusion list.
                    if (key.equals("parentadd")) {
                        objList.addAll(UserGroupService.getAllRelativeGroup(parentList, childrenList, 0));
                    } else {
                        objList.addAll(UserGroupService.getAllRelativeGroup(parentList, childrenList, 1));
                    }

                    ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_usrgrp", true);
                    lsp.setCaption(ResManager.loadKDString("用户组", "UserGroupEditPlugin_1", "bos-permission-formplugin", new Object[0]));
                    if (!(objList.isEmpty()))
                    {
                        // The list shows only groups of the normal user group type and the same
                        // classification, minus every excluded id.
                        QFilter f7QFilter = new QFilter("id", "not in", objList).and("usergrouptypeid", "=", PermHelperConst.NORMAL_USERGROUPTYPE_ID).and("usrgrpstd", "=", usrGrpStdId);
                        lsp.getListFilterParameter().getQFilters().add(f7QFilter);
                    }
                    // The item key is the action id, which closedCallBack uses to route the
                    // selected rows.
                    lsp.setCloseCallBack(new CloseCallBack(UserGroupEditPlugin.this, key));
                    UserGroupEditPlugin.this.getView().showForm(lsp);
                }
            }
        });
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent)
    {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Callbacks with no action id are not from the group pickers and are ignored.
        if (StringUtils.isEmpty(actionId))
            return;
        ListSelectedRowCollection returnData = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();

        // Null return data (for example, the list closed without a selection) adds no rows.
        if (returnData != null) {
            // Only "parentadd" targets the parent grid; any other action id, including "childadd",
            // fills the children grid.
            String entryName = actionId.equals("parentadd") ? "parententity" : "childrenentity";
            String numName = actionId.equals("parentadd") ? "parentnum" : "childnum";
            for (ListSelectedRow row : returnData) {
                Long usrGrpId = (Long)row.getPrimaryKeyValue();
                // Each selected list row appends one entry row holding the selected group's
                // primary key.
                int mainRowIndex = getModel().createNewEntryRow(entryName);
                getModel().setValue(numName, usrGrpId, mainRowIndex);
            }
        }
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args)
    {
        super.beforeDoOperation(args);
        // Only the "save" form operation is handled; other operations pass through with nothing
        // added.
        if (args.getSource() instanceof FormOperate) {
            FormOperate formOperate = (FormOperate)args.getSource();
            String operationKey = formOperate.getOperateKey();

            if ("save".equals(operationKey)) {
                Long usrGrpId = (Long)getModel().getDataEntity().getPkValue();
                String number = (String)getModel().getValue("number");
                // The name is taken in the current locale, so the empty and duplicate checks use
                // that locale's text.
                String name = ((OrmLocaleValue)this.getModel().getValue("name")).getLocaleValue();

                // Each failed check shows an error and cancels the save; the empty-number and
                // empty-name checks return at once.
                if (StringUtils.isEmpty(number)) {
                    getView().showErrorNotification(ResManager.loadKDString("“编码”不能为空。", "UserGroupEditPlugin_2", "bos-permission-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                if (StringUtils.isEmpty(name)) {
                    getView().showErrorNotification(ResManager.loadKDString("“名称”不能为空。", "UserGroupEditPlugin_3", "bos-permission-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                // The query excludes this record's own id, so saving a group again with its own
                // number does not count as a duplicate.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_usrgrp", new QFilter[] { new QFilter("number", "=", number).and("id", "!=", usrGrpId) });

                if (dynamicObject != null) {
                    getView().showErrorNotification(ResManager.loadKDString("“编码”已存在。", "UserGroupEditPlugin_4", "bos-permission-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_usrgrp", new QFilter[] { new QFilter("name", "=", name).and("id", "!=", usrGrpId) });

                if (dynamicObject != null) {
                    getView().showErrorNotification(ResManager.loadKDString("“名称”已存在。", "UserGroupEditPlugin_5", "bos-permission-formplugin", new Object[0]));
                    args.setCancel(true);
                }

                // Parent and child ids are read from the grid controls' entry data and sent to the
                // operation, which receives them only through the option below.
                EntryGrid parentEntity = (EntryGrid)getControl("parententity");
                DynamicObject[] parents = parentEntity.getEntryData().getDataEntitys();
                EntryGrid childrenEntity = (EntryGrid)getControl("childrenentity");
                DynamicObject[] children = childrenEntity.getEntryData().getDataEntitys();

                List<Long> childUserGroupIds = new ArrayList(8);
                List<Long> parentUserGroupIds = new ArrayList(8);
                for (DynamicObject parent : parents) {
                    parentUserGroupIds.add((Long)((DynamicObject)parent.get("parentnum")).getPkValue());
                }
                for (DynamicObject child : children) {
                    childUserGroupIds.add((Long)((DynamicObject)child.get("childnum")).getPkValue());
                }
                // The status tells the operation whether this save is an edit of an existing
                // group.
                OperationStatus status = getView().getFormShowParameter().getStatus();

                int parentCount = getModel().getEntryRowCount("parententity");
                int childrenCount = getModel().getEntryRowCount("childrenentity");

                // All option values are strings: counts and the edit flag through String.valueOf,
                // the id lists as JSON; with two parent rows, parentCount is "2".
                OperateOption option = formOperate.getOption();
                option.setVariableValue("usrGrpId", String.valueOf(usrGrpId));
                option.setVariableValue("isEditOpStatus", String.valueOf(OperationStatus.EDIT.equals(status)));
                option.setVariableValue("parentCount", String.valueOf(parentCount));
                option.setVariableValue("childrenCount", String.valueOf(childrenCount));
                option.setVariableValue("parentUserGroupIds", SerializationUtils.toJsonString(parentUserGroupIds));
                option.setVariableValue("childUserGroupIds", SerializationUtils.toJsonString(childUserGroupIds));
                // Marks the save as started from this view.
                option.setVariableValue("bos_perm_formop_invokeFromView", "true");
            }
        }
    }

    public void afterDoOperation(AfterDoOperationEventArgs args)
    {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();

        String parentPageId = getView().getFormShowParameter().getParentPageId();
        // With no parent page id, nothing follows, including the notification and the dirty-flag
        // reset.
        if (StringUtils.isEmpty(parentPageId))
            return;
        // The opening view is taken without its plugins, and its notification and tree are updated
        // from here.
        IFormView parentView = getView().getViewNoPlugin(parentPageId);
        if ("save".equals(operateKey)) {
            if (parentView != null) {
                OperationResult opResult = args.getOperationResult();
                // After a successful save, the opener's "treeview", if present, is rebuilt under
                // the root node for this group's classification, so the saved group shows in the
                // tree.
                if (opResult.isSuccess()) {
                    parentView.showSuccessNotification(ResManager.loadKDString("“用户组”保存成功。", "UserGroupEditPlugin_6", "bos-permission-formplugin", new Object[0]));

                    DynamicObject usrGrpStd = (DynamicObject)getModel().getValue("usrgrpstd");
                    Long usrGrpStdId = usrGrpStd == null ? PermHelperConst.NOTCLASSIFY_STDID.longValue() : usrGrpStd.getLong("id");

                    TreeView tree = (TreeView)parentView.getControl("treeview");
                    if (tree != null) {
                        UserGroupService.initTree(tree, "8609760E-EF83-4775-A9FF-CCDEC7C0B689", usrGrpStdId);
                    }

                }
                else
                {
                    // A failed save is turned into a PermResult, and its message is shown as a tip
                    // on the opening view.
                    PermResult permResult = OperationHelper.returnPermResultByOpResult(opResult);
                    parentView.showTipNotification(permResult.getMsg());
                }
                // The opening view's queued actions ride on this page's response, which is how the
                // notification and tree update reach it.
                getView().sendFormAction(parentView);
            }
            // Runs after every save, successful or not, once a parent page id exists, so closing
            // does not ask about unsaved changes.
            getModel().setDataChanged(false);
        }
    }
}
