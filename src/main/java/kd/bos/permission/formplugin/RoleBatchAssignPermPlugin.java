/*
 * Runs a two-list form for batch-editing the function permission items of one role. The left list
 * shows every assignable item and the right list shows the role's working set. The add and remove
 * buttons stage the selected items in page-cache keys built from the page id, and refreshing the
 * right list folds them into the "current" key. Save compares that key with the role's stored
 * items through getDiffMap and writes the difference in a new transaction, then updates licence
 * groups, clears caches and writes logs. The page id begins with the role id, which the mutex,
 * change detection and role switching all read.
 */
package kd.bos.permission.formplugin;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.model.permbase.PermItem;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 通用角色批量授权-配置
 */
public class RoleBatchAssignPermPlugin extends AbstractListPlugin {
    /**
     * Receives warnings from save, save2DB, the permission log writer and the empty-name checks in
     * sortAndSub.
     */
    private static final Log logger = LogFactory.getLog(RoleBatchAssignPermPlugin.class);
    /** 标记 */
    private static final String OPER_KEY_DONOTHING_BATCHASSIGNPERM = "modify";
    private static final String ALLFUNCPERM_BILLLIST   = "allfuncpermbilllist";

    /**
     * Control key of the right list. It prefixes the right list's filter cache key, and
     * beforeCreateListDataProvider matches it to attach RolePermDataProvider.
     */
    private static final String ROLEFUNCPERM_BILLLIST = "rolefuncpermbilllist";
    /** 系统类型 */
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";
    /** 保存 */
    private static final String BARITEM_SAVE = "bar_save";
    /** 追加授权 */
    private static final String BTN_ADD    = "btn_add";
    /** 取消授权 */
    private static final String BTN_REMOVE    = "btn_remove";
    /**
     * Callback id that ifDataChanged passes to the confirm dialog when the form is closing with
     * unsaved changes; confirmCallBack uses it to run release on Yes.
     */
    public static final String CALLBCKID_CLOSE = "callBackId_close";
    /**
     * Callback id for the confirm dialog shown when another role is picked while changes are
     * unsaved; on Yes confirmCallBack runs changeRole, and on No it restores the old role.
     */
    public static final String CALLBCKID_ROLENUM = "callbckid_rolenum";
    /**
     * Format filled with the page id, so page "P" gives "roleAppend_P". It holds the last added
     * batch as a JSON list of PermItem, which the next right-list load merges into the current set
     * and then clears.
     */
    private static final String PGCACHEKEY_ROLEAPPPEND  = "roleAppend_%s";   // 角色新增
    /**
     * Per-page key for the last batch taken off the right list. Like the append key, it is
     * consumed and cleared the next time the right list loads its data.
     */
    private static final String PGCACHEKEY_ROLEREMOVE  = "roleRemove_%s";   // 角色取消
    /**
     * Per-page key for the right list's working set. The add click dedupes against it and
     * getDiffMap compares it with the stored items. Within this class only
     * getPlainPermItemListRight writes it.
     */
    private static final String PGCACHEKEY_ROLECUR = "roleCur_%s";   // 角色现在
    /**
     * Entity whose dynamic type supplies the property set, and so the columns' data, for every row
     * that wrapResultDoc builds.
     */
    private static final String FORM_PERM_ROLEBATCHASSIGNOBJ = "perm_rolebatchassignobj";   // 该动态单据只是用来加载，具体哪些字段是为下面的billlist准备的
    
    // 为 billlist 添加列
    private ListColumn createListColumn(final String [] arr ){
        // arr[0] is the caption and arr[1] the field name. The field name also serves as key and
        // list field key, and it must match a property of the row type for wrapResultDoc to fill
        // it.
        ListColumn listColumn = new ListColumn();
        String flag =  arr[1];
        LocaleString caption = new LocaleString(arr[0]);
        listColumn.setCaption(caption);
        listColumn.setFieldName(flag);
        listColumn.setKey(flag);
        listColumn.setListFieldKey(flag);
        // Column filtering and ordering are on, so user filters reach setFilterWithPgCache and the
        // chosen sort reaches getOrderByExpr. filterPlainPermItermList and sortAndSub only
        // understand these column names.
        listColumn.setColumnFilter(true);
        listColumn.setBlankFieldCanOrderAndFilter(true);
        listColumn.setColumnOrder(true);
        return listColumn;
    }

    /**
     * Registered on both lists in initialize, so left and right show the same four columns; the
     * names match the property names that filterPlainPermItermList and sortAndSub switch on.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<IListColumn> columns = args.getListColumns();
        // 云
        columns.add( createListColumn(new String[]{ResManager.loadKDString("云","RoleBatchAssignPermPlugin_0",SYSTEM_TYPE,new Object[ 0 ]),"cloudname"}) );
        // 应用
        columns.add( createListColumn(new String[]{ResManager.loadKDString("应用","RoleBatchAssignPermPlugin_1",SYSTEM_TYPE,new Object[ 0 ]),"appname"}) );
        // 业务对象
        columns.add( createListColumn(new String[]{ResManager.loadKDString("业务对象","RoleBatchAssignPermPlugin_2",SYSTEM_TYPE,new Object[ 0 ]),"entname"}) );
        // 权限项
        columns.add( createListColumn(new String[]{ResManager.loadKDString("权限项","RoleBatchAssignPermPlugin_3",SYSTEM_TYPE,new Object[ 0 ]),"permitemname"}) );
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // Role id passed in by the opener. When it is empty the whole method is skipped, leaving
        // the role field blank and the buttons enabled.
        String roleId = (String) this.getView().getFormShowParameter().getCustomParam("roleId");
        if (StringUtils.isNotEmpty(roleId)) {
            // Setting the role fires propertyChanged, which returns early when the id equals the
            // role id at the start of the page id.
            this.getModel().setValue("role_number", roleId);
            // 预置角色不可修改
            Map< String, Map< String, Object > > roleMap = PermRoleHelper.getRoleMap(Collections.singletonList(roleId), RequestContext.get().getLang().name());
            Map< String, Object > map = roleMap.get(roleId);
            Boolean fissystem = (Boolean)map.get("fissystem");
            IFormView view = this.getView();
            // Boolean.TRUE.equals treats a missing flag as false, so only a role flagged as system
            // locks the save, add and remove controls.
            if (Boolean.TRUE.equals(fissystem)) {
                view.setEnable(false, "bar_save", "btn_add", "btn_remove");
                view.showTipNotification(ResManager.loadKDString("预置角色不可修改，不支持批量追加授权。","RoleBatchAssignPermPlugin_4",SYSTEM_TYPE,new Object[0]), 3000);
            }
            // The mutex is taken only when the opener passed a status. Without one the view keeps
            // its status and release has no mutex to free.
            String status = (String) this.getView().getFormShowParameter().getCustomParam("status");
            if (StringUtils.isNotEmpty(status)) {
                // 互斥校验
                DynamicObject dyn = BusinessDataServiceHelper.loadSingle(roleId, "perm_role", "number");
                String dataObjNumber = null == dyn ? "" : dyn.getString("number");
                // Takes the edit mutex for the role under operation "modify". A failure only shows
                // the validator message; the status below is still set from the parameter.
                boolean require = PermCommonUtil.requireOneMutex(roleId, dataObjNumber, OPER_KEY_DONOTHING_BATCHASSIGNPERM,
                        "perm_role", OPER_KEY_DONOTHING_BATCHASSIGNPERM, true, "default");
                if (!require) {
                    this.getView().showMessage(ConstantsHelper.getDesc_MutextValidator());
                }
                // Any status other than "edit", compared without case, opens the form read-only.
                this.getView().setStatus("edit".equalsIgnoreCase(status) ? OperationStatus.EDIT : OperationStatus.VIEW);
            }

            // 当前管理员是否有权限修改该通用角色
            if (!adminCanModifyRoleCheck()){
                // 列表
                view.setEnable(false, "btn_add", "btn_remove");
                // 保存按钮隐藏
                view.setVisible(false,"bar_save" );
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("role_number".equals(name)) {
            // Only the first change entry is read, since the role field holds one value.
            ChangeData changeData = e.getChangeSet()[0];
            DynamicObject newValue = (DynamicObject) changeData.getNewValue();

            // Clearing the role field ends here and leaves the page cache and page as they are.
            if (newValue == null) {
                return;
            }

            String newRoleId = (String)newValue.getPkValue();
            String pageId = this.getView().getPageId();
            // The page id has the form "<roleId>-batchAssignPerm-<suffix>", so
            // "R1-batchAssignPerm-x" gives old role "R1".
            String[] pageIdSplit = pageId.split("-batchAssignPerm-");
            String oldRoleId = pageIdSplit[0];

            // Picking the role the page already belongs to, or restoring it in confirmCallBack,
            // does nothing further.
            if (oldRoleId.equals(newRoleId)) {
                return;
            }

            // The new id is cached because the switch may run later, from confirmCallBack, after
            // the user answers the dialog.
            this.getPageCache().put("pageCache_newRoleId", newRoleId);

            // ifDataChanged returns true after it has shown a confirm dialog. In that case the
            // switch waits for confirmCallBack with CALLBCKID_ROLENUM; otherwise it happens at
            // once.
            if (!ifDataChanged(CALLBCKID_ROLENUM)) {
                changeRole();
            }
        }
    }


    /**
     * 初始化
     */
    @Override
    public void initialize() {
        super.initialize();
        // 左侧功能权限
        BillList allFuncPermBillList = this.getControl(ALLFUNCPERM_BILLLIST);
        // Both lists share the column and provider listeners; beforeCreateListDataProvider tells
        // them apart by the source control's key.
        allFuncPermBillList.addCreateListColumnsListener(this::beforeCreateListColumns);// 添加列
        allFuncPermBillList.addCreateListDataProviderListener(this::beforeCreateListDataProvider);// 绑定数据
        // Each list stores its own column filter in the page cache under its key, because the data
        // providers read filters only from there.
        allFuncPermBillList.addSetFilterListener(new SetFilterListener() {
            @Override
            public void setFilter(SetFilterEvent args) {
                setFilterWithPgCache(args, ALLFUNCPERM_BILLLIST);
            }
        });
        // 右侧功能权限
        BillList roleFuncPermBillList = this.getControl(ROLEFUNCPERM_BILLLIST);
        roleFuncPermBillList.addCreateListColumnsListener(this::beforeCreateListColumns);// 添加列
        roleFuncPermBillList.addCreateListDataProviderListener(this::beforeCreateListDataProvider);// 绑定数据
        roleFuncPermBillList.addSetFilterListener(new SetFilterListener() {
            @Override
            public void setFilter(SetFilterEvent args) {
                setFilterWithPgCache(args, ROLEFUNCPERM_BILLLIST);
            }
        });
    }


    private void  setFilterWithPgCache(SetFilterEvent args, String keyFlag) {
        String key = String.join("@@", keyFlag, "filter");
        List< QFilter > qFilters = args.getQFilters();
        // No filters are stored as an empty string, which getQfilter turns into null so
        // filterPlainPermItermList leaves the list unfiltered.
        if (CollectionUtils.isEmpty(qFilters)) {
            this.getPageCache().put(key, "");
        } else  {

            List< String > qfilterStrs = new ArrayList<>(qFilters.size());
            for (QFilter qfilter: qFilters) {
                // 嵌套条件拆开单独保存
                List< QFilter.QFilterNest > nests = qfilter.getNests(true);
                if (!CollectionUtils.isEmpty(nests)) {
                    for (QFilter.QFilterNest nest: nests) {
                        qfilterStrs.add(nest.getFilter().toSerializedString());
                    }
                    // Removes the nests from the event's own QFilter objects, so the parent's
                    // serialized string no longer repeats them.
                    qfilter.clearNests();
                }
                String filterStr = qfilter.toSerializedString();
                qfilterStrs.add(filterStr);
            }
            // Saved as a JSON array of serialized filter strings; getQfilter reads it back in the
            // same order.
            String qfilterStr = SerializationUtils.toJsonString(qfilterStrs);
            this.getPageCache().put(key, qfilterStr);
        }
    }



    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 给保存按钮添加监听器
        Toolbar toolbarMain = this.getControl("toolbarap");
        toolbarMain.addItemClickListener(new ItemClickListener() {
            public void itemClick(ItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                // Save runs only after the admin check, which shows its own notification when it
                // fails.
                if (itemKey.equals(BARITEM_SAVE)) {
                    if (! adminCanModifyRoleCheck()) {
                        return;
                    }
                    save();
                }
            }
        });

        // 通用角色编码f7界面获取参数
        BasedataEdit roleF7 = this.getControl("role_number");
        // The role selector opens with this form's custom parameters, including the special-user
        // flag and the status.
        roleF7.addBeforeF7SelectListener(evt -> evt.getFormShowParameter().setCustomParams(getView().getFormShowParameter().getCustomParams()));
        // 批量赋权按钮，将左侧选中数据加入右侧
        Button btnAdd = this.getControl(BTN_ADD);
        IFormView view = this.getView();
        btnAdd.addClickListener(new ClickListener() {
            // Cancels the click with a tip when nothing on the left is selected; click checks the
            // selection again before it does anything.
            public void beforeClick(BeforeClickEvent evt) {
                BillList allFuncPermBillList = getControl(ALLFUNCPERM_BILLLIST);
                ListSelectedRowCollection selectedRows = allFuncPermBillList.getSelectedRows();
                if (selectedRows == null || selectedRows.isEmpty()) {
                    view.showTipNotification(ResManager.loadKDString("请先选中至少一行功能权限表的数据再进行操作。","RoleBatchAssignPermPlugin_5",SYSTEM_TYPE,new Object[0]));
                    evt.setCancel(true);
                }
            }

            public void click(EventObject evt) {
                BillList allFuncPermBillList = getControl(ALLFUNCPERM_BILLLIST);
                ListSelectedRowCollection selectedRows = allFuncPermBillList.getSelectedRows();
                if (CollectionUtils.isEmpty(selectedRows)) {
                    return;
                }

                // 追加授权，记录到 新增授权
                List< PermItem > appendPermItemList = new ArrayList<>(selectedRows.size());
                // Each selected row's primary key is the joined id built in wrapResultDoc and is
                // parsed back into a PermItem.
                for (ListSelectedRow selectedRow: selectedRows) {
                    String primaryKeyValue = (String) selectedRow.getPrimaryKeyValue();
                    // The key has 12 fields joined by "|@@|", so "c1|@@|C|@@|Cloud|@@|..." gives
                    // split[0] "c1" and split[11] the item name. The limit keeps a separator that
                    // appears inside the last name in split[11].
                    String [] split = primaryKeyValue.split("\\|@@\\|",12); // 名称中可能含分隔符，所以限制分割数量
                    PermItem permItem = new PermItem();
                    permItem.setCloudId(split[0]);
                    permItem.setCloudNumber(split[1]);
                    permItem.setCloudName(split[2]);

                    permItem.setAppId(split[3]);
                    permItem.setAppNumber(split[4]);
                    permItem.setAppName(split[5]);

                    permItem.setEntityId(split[6]);
                    permItem.setEntityNumber(split[7]);
                    permItem.setEntityName(split[8]);

                    permItem.setPermItemId(split[9]);
                    permItem.setPermItemNumber(split[10]);
                    permItem.setPermItemName(split[11]);
                    appendPermItemList.add(permItem);
                }
                // Size before removing items that are already in the current set.
                int wantSize = appendPermItemList.size();

                IPageCache pageCache = getPageCache();
                String pageId = pageCache.getPageId();
                // 默认项是现有的
                String roleCurStr = pageCache.get(String.format(PGCACHEKEY_ROLECUR, pageId));
                if (StringUtils.isNotEmpty(roleCurStr)) {
                    List< PermItem > plainPermItemList = (List< PermItem >) SerializationUtils.fromJsonStringToList(roleCurStr, PermItem.class);
                    appendPermItemList = ListUtil.removeAll(appendPermItemList, plainPermItemList);
                }
                // When every selected item is already on the right, nothing is staged and the
                // lists are left untouched.
                if (CollectionUtils.isEmpty(appendPermItemList)) {
                    view.showTipNotification(ResManager.loadKDString("本次添加的功能权限均已授权，请勿重复添加。","RoleBatchAssignPermPlugin_6", SYSTEM_TYPE, new Object[0]));
                    return;
                }
                // The append entry is overwritten, not merged, and the refresh below folds it into
                // the current set at once and clears it.
                pageCache.put(String.format(PGCACHEKEY_ROLEAPPPEND, pageId)
                        , SerializationUtils.toJsonString(appendPermItemList));
                BillList roleFuncPermBillList = getControl(ROLEFUNCPERM_BILLLIST);
                // The refresh makes RolePermDataProvider.getData run, and that is where the staged
                // items become part of the current set.
                roleFuncPermBillList.refresh();
                // The left selection is cleared so the same rows are not added again by accident.
                allFuncPermBillList.clearSelection();
                int realSize = appendPermItemList.size();
                if (wantSize >= realSize) {
                    view.showSuccessNotification(ResManager.loadKDString("操作成功。","RoleBatchAssignPermPlugin_7", SYSTEM_TYPE, new Object[0]));
                }
            }
        });
        // 批量取消授权，将右侧选中数据移除
        Button btnRemove = this.getControl(BTN_REMOVE);
        btnRemove.addClickListener(new ClickListener() {
            // Cancels with a tip when no right-hand row is selected; click checks the selection
            // again.
            public void beforeClick(BeforeClickEvent evt) {
                BillList roleFuncPermBillList = getControl(ROLEFUNCPERM_BILLLIST);
                ListSelectedRowCollection selectedRows = roleFuncPermBillList.getSelectedRows();
                if (selectedRows == null || selectedRows.isEmpty()) {
                    view.showTipNotification(ResManager.loadKDString("请先选中至少一行批量授权表的数据再进行操作。","RoleBatchAssignPermPlugin_8",SYSTEM_TYPE,new Object[0]));
                    evt.setCancel(true);
                }
            }

            public void click(EventObject evt) {
                BillList roleFuncPermBillList = getControl(ROLEFUNCPERM_BILLLIST);
                ListSelectedRowCollection selectedRows = roleFuncPermBillList.getSelectedRows();
                if (CollectionUtils.isEmpty(selectedRows)) {
                    return;
                }

                // Despite the name, this list holds the items to take off the right list; they are
                // parsed with the same 12-field key format.
                List< PermItem > appendPermItemList = new ArrayList<>(selectedRows.size());
                for (ListSelectedRow selectedRow: selectedRows) {
                    String primaryKeyValue = (String) selectedRow.getPrimaryKeyValue();
                    String [] split = primaryKeyValue.split("\\|@@\\|",12); // 名称中可能含分隔符，所以限制分割数量
                    PermItem permItem = new PermItem();
                    permItem.setCloudId(split[0]);
                    permItem.setCloudNumber(split[1]);
                    permItem.setCloudName(split[2]);

                    permItem.setAppId(split[3]);
                    permItem.setAppNumber(split[4]);
                    permItem.setAppName(split[5]);

                    permItem.setEntityId(split[6]);
                    permItem.setEntityNumber(split[7]);
                    permItem.setEntityName(split[8]);

                    permItem.setPermItemId(split[9]);
                    permItem.setPermItemNumber(split[10]);
                    permItem.setPermItemName(split[11]);
                    appendPermItemList.add(permItem);
                }

                IPageCache pageCache = getPageCache();

                String pageId = pageCache.getPageId();
                // 取消授权，记录到 移除授权
                pageCache.put(String.format(PGCACHEKEY_ROLEREMOVE, pageId)
                        , SerializationUtils.toJsonString(appendPermItemList));

                roleFuncPermBillList.refresh();
                roleFuncPermBillList.clearSelection();
                view.showSuccessNotification(ResManager.loadKDString("操作成功。","RoleBatchAssignPermPlugin_7",SYSTEM_TYPE,new Object[0]));
            }
        });
    }

    // 当前管理员是否有权限修改该通用角色
    private boolean adminCanModifyRoleCheck(){
        // A blank role field fails the check and shows a five-second tip, so save and
        // afterCreateNewData stop there.
        DynamicObject role = (DynamicObject) this.getModel().getValue("role_number");
        if (null == role) {
            this.getView().showTipNotification(ResManager.loadKDString("通用角色编码不能为空。", "RoleBatchAssignPermPlugin_9", SYSTEM_TYPE, new Object[0]), 5000);
            return false;
        }
        String roleId = (String) role.getPkValue();
        // Any entry in the returned map that is not TRUE fails the check with a tip; an empty map
        // lets it pass.
        Map< String, Boolean > canModifyMap = AdminGroupService.canModifyRole(RequestContext.get().getCurrUserId(), Collections.singletonList(roleId));
        Set< Map.Entry< String, Boolean > > entries = canModifyMap.entrySet();
        for (Map.Entry< String, Boolean >  entry : entries) {
            Boolean canModify = entry.getValue();
            if (!Boolean.TRUE.equals(canModify)) {
                this.getView().showTipNotification(ResManager.loadKDString("当前管理员不允许修改该通用角色。", "RoleBatchAssignPermPlugin_10", SYSTEM_TYPE, new Object[0]), 5000);
                return false;
            }
        }
        return true;
    }


    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // Frees the mutex when in edit status and closes the client form whenever the page is
        // released, without asking about unsaved changes.
        release();
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // With pending changes the close is cancelled and a confirm is shown, and a Yes in
        // confirmCallBack runs release. Otherwise the mutex is freed and all three page-cache keys
        // are removed.
        if (ifDataChanged(CALLBCKID_CLOSE)) {
            e.setCancel(true);
        } else {
            release();
            clearPageCache();
        }
    }

    private boolean ifDataChanged(String callBackId) {
        // The dialog text depends on the callback id; any other id shows an empty message.
        String info = "";
        if (callBackId.equals(CALLBCKID_CLOSE)) {
            info = ResManager.loadKDString("数据已经改变，是否继续退出？", "RoleBatchAssignPermPlugin_11", SYSTEM_TYPE, new Object[0]);
        } else if (callBackId.equals(CALLBCKID_ROLENUM)) {
            info = ResManager.loadKDString("数据已经改变，是否继续切换角色？", "RoleBatchAssignPermPlugin_12",SYSTEM_TYPE, new Object[0]);
        }
        // Role id taken as the text before the first "-" of the page id.
        String roleId = this.getView().getPageId().split("-")[0];
        Map< String, Object > diffMap = getDiffMap(roleId);
        boolean dataChanged = (Boolean) diffMap.get("dataChanged");
        // Returns true only when it has shown the confirm dialog; callers then wait for
        // confirmCallBack instead of going on.
        if (dataChanged) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(callBackId, this);
            this.getView().showConfirm(info, MessageBoxOptions.YesNo, confirmCallBacks);
            return true;
        }
        return false;
    }

    private Map< String, Object > getDiffMap(String roleId) {
        IPageCache pageCache = getPageCache();
        String pageId = pageCache.getPageId();

        // 初始化，从数据库
        List< PermItem > DBList = PermRoleHelper.getRolePlainPermItemList(roleId, pageId);

        // 默认项是现有的
        Set<PermItem> curSet = null;
        String roleCurStr = pageCache.get(String.format(PGCACHEKEY_ROLECUR, pageId));
        if (StringUtils.isEmpty(roleCurStr)) {
            // An empty current key gives an empty set, so nothing counts as added.
            curSet = new HashSet<>(1);
        } else {
            List< PermItem > curList = (List< PermItem >) SerializationUtils.fromJsonStringToList(roleCurStr, PermItem.class);
            curSet = new HashSet<>(curList);
        }
        List< PermItem > delList = new ArrayList<>(1);
        // Added items are those in the current set that are not in the stored list, after the
        // HashSet has removed duplicates, e.g. current {A,B} and stored [A] give [B].
        List< PermItem > addList = ListUtil.removeAll(new LinkedList<>(curSet), DBList);
        boolean dataChanged = false;
        if (!CollectionUtils.isEmpty(delList) || !CollectionUtils.isEmpty(addList) ) {
            dataChanged = true;
        }
        // The map keys "del", "add" and "dataChanged" are what save reads. save also puts
        // "langStr" into the map before serializing it for the permission log.
        Map< String, Object > map = new HashMap<>(3);
        map.put("del", delList);
        map.put("add", addList);
        map.put("dataChanged", dataChanged);
        return map;
    }

    private void changeRole() {
        String pageId = this.getView().getPageId();
        String[] pageIdSplit = pageId.split("-batchAssignPerm-");
        // Falls back to an empty old id if the page id cannot be split.
        String oldRoleId = (null != pageIdSplit && pageIdSplit.length >= 1) ? pageIdSplit[0] : "";
        String newRoleId = (String)this.getPageCache().get("pageCache_newRoleId");
        // Keeps the suffix and swaps the role, so "R1-batchAssignPerm-x" with new role "R2" gives
        // "R2-batchAssignPerm-x".
        String newPageId = newRoleId + "-batchAssignPerm-" + ((null != pageIdSplit && pageIdSplit.length >= 2) ? pageIdSplit[1] : "");
        // Finds a page already open for the new role, so the same role is never edited in two
        // pages.
        IFormView newFv = this.getView().getViewNoPlugin(newPageId);
        if (newFv != null) {
            // Puts back the old role and marks the model unchanged before closing, so beforeClosed
            // finds no difference and does not prompt again.
            getModel().setValue("role_number", oldRoleId);
            this.getModel().setDataChanged(false);
            this.getView().close();
            newFv.activate();
            this.getView().sendFormAction(newFv);
        } else {
            // Otherwise this form's show parameter is reused to reopen in the current form under
            // the new page id.
            FormShowParameter param = this.getView().getFormShowParameter();
            param.getOpenStyle().setShowType(ShowType.InCurrentForm);
            param.setPageId(newPageId);

            // The old role's mutex is released only when the form was opened for editing.
            if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
                PermCommonUtil.releasOneMutex(oldRoleId,
                        OPER_KEY_DONOTHING_BATCHASSIGNPERM, "perm_role", OPER_KEY_DONOTHING_BATCHASSIGNPERM);
            }

            DynamicObject dyn = BusinessDataServiceHelper.loadSingle(newRoleId, "perm_role", "number");
            String dataObjNumber = null == dyn ? "" : dyn.getString("number");
            boolean require = PermCommonUtil.requireOneMutex(newRoleId, dataObjNumber, OPER_KEY_DONOTHING_BATCHASSIGNPERM,
                    "perm_role", OPER_KEY_DONOTHING_BATCHASSIGNPERM, true, "default");

            if (require) {
                // Records the role whose mutex this page now holds, because release would
                // otherwise take the role id from the page id.
                this.getPageCache().put("mutext_mainObjId", newRoleId);
                this.getView().setStatus(OperationStatus.EDIT);
            } else {
                this.getView().showMessage(ConstantsHelper.getDesc_MutextValidator());
                this.getView().setStatus(OperationStatus.VIEW);
            }
            // The new roleId parameter drives afterCreateNewData and both data providers in the
            // reopened page.
            param.setCustomParam("roleId", newRoleId);
            this.getView().showForm(param);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        if (callBackId.equals(CALLBCKID_CLOSE)) {
            // Yes on the close prompt frees the mutex and closes the client form. No leaves the
            // form open with its staged changes.
            if (evt.getResult() == MessageBoxResult.Yes) {
                release();
            }
        } else if (callBackId.equals(CALLBCKID_ROLENUM)) {
            if (evt.getResult() == MessageBoxResult.Yes) {
                changeRole();
            } else {
                // Recovers the previous role from the page id prefix.
                String pageId = this.getView().getPageId();
                String[] pageIdSplit = pageId.split("-batchAssignPerm-");
                String oldRoleId = pageIdSplit[0];

                // The pending role is dropped so a later switch cannot reuse it.
                this.getPageCache().remove("pageCache_newRoleId");

                // Restoring the value fires propertyChanged, which returns early because the id
                // equals the page id prefix.
                this.getModel().setValue("role_number", oldRoleId);
            }
        }
    }


    private void release() {
        // Role id is the text before the first "-" of the page id.
        String roleId = this.getView().getPageId().split("-")[0];
        if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
            // In edit status the role recorded by changeRole, if any, takes precedence, so the
            // mutex freed is the one taken last.
            roleId = StringUtils.isNotEmpty(this.getPageCache().get("mutext_mainObjId")) ? this.getPageCache().get("mutext_mainObjId") : roleId;
            PermCommonUtil.releasOneMutex(roleId,
                    OPER_KEY_DONOTHING_BATCHASSIGNPERM, "perm_role", OPER_KEY_DONOTHING_BATCHASSIGNPERM);
        }
        // The client form is closed whatever the status.
        PermFormCommonUtil.closeClientForm(this.getView());
    }



    private void save() {
        IFormView view = this.getView();
        try {
            DynamicObject role = (DynamicObject) this.getModel().getValue("role_number");
            // The role is not null here, because the save click runs only after
            // adminCanModifyRoleCheck has passed.
            String roleId = (String)role.getPkValue();
            Map< String, Object > diffMap = getDiffMap(roleId);
            boolean dataChanged = (Boolean) diffMap.get("dataChanged");
            // With no difference the save succeeds without touching the database.
            if (!dataChanged) {
                view.showSuccessNotification(ResManager.loadKDString("保存成功。","RoleBatchAssignPermPlugin_13",SYSTEM_TYPE,new Object[0]), 3000);
                return;
            }

            String rpId = "";
            boolean genNewRolepermId = false;

            Set< String > rolepermIdSet = new HashSet<>(8);
            // Collects every role-permission header id for the role.
            try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.basedata,
                    "select fid from t_perm_roleperm where froleid = ?", new Object[]{roleId});) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    rolepermIdSet.add(row.getString("fid"));
                }
            }
            // No header, or more than one, gets a fresh header id that save2DB will make the only
            // one. For example, two rows are both deleted, one is inserted and all detail rows are
            // pointed at it. Exactly one header is reused.
            if (CollectionUtils.isEmpty(rolepermIdSet) || rolepermIdSet.size() > 1 ) {
                rpId = DB.genStringId("t_perm_roleperm");
                genNewRolepermId = true;
            } else {
                rpId = (new ArrayList<>(rolepermIdSet)).get(0);
            }

            Set<String> rolepermDetailIdSet = null;
            List< PermItem > delList = (List< PermItem >) diffMap.get("del");
            List< PermItem > addList = (List< PermItem >) diffMap.get("add");
            // The detail rows to delete are identified by each PermItem's role-permission detail
            // id.
            if (!CollectionUtils.isEmpty(delList)) {
                rolepermDetailIdSet = new HashSet<>(delList.size());
                for (PermItem permItem : delList) {
                    rolepermDetailIdSet.add(permItem.getRolepermDetailId());
                }
            }

            String appId;
            String entityNum;
            Map<String, List<String>> appEntity = new HashMap<>(16);
            List< Object[] > rpdParamList = null;
            if (!CollectionUtils.isEmpty(addList)) {
                int size = addList.size();

                // One new detail entry id is generated for each added item, all in a single call.
                String[] newRpdFentryIds = DB.genStringIds("t_perm_rolepermdetial", size);
                rpdParamList = new ArrayList<>(size);

                for (int i = 0;i < size;i++) {
                    PermItem permItem = addList.get(i);
                    appId = permItem.getAppId();
                    entityNum = permItem.getEntityNumber();
                    // The order matches the insert columns in save2DB: header id, entry id, seq 0,
                    // blank control mode, item id, blank inherit mode, entity number as entity
                    // type, app id and role id.
                    Object [] os  = { rpId, newRpdFentryIds[i], 0, " ", permItem.getPermItemId(), " ", entityNum, appId, roleId };
                    rpdParamList.add(os);
                    // Groups entity numbers by app id, e.g. {a1: [e1, e2]}, for the licence group
                    // update.
                    appEntity.computeIfAbsent(appId, k -> new ArrayList<>()).add(entityNum);
                }
            }

            // 保存入库
            save2DB(roleId, genNewRolepermId, rolepermDetailIdSet, rpId, rpdParamList);

            // 角色下的用户
            List< Long > userIDs = PermCommonUtil.getUserByRole(roleId);
            // Licence groups are updated only when the role has users and items were added.
            if (!CollectionUtils.isEmpty(userIDs) && appEntity != null && appEntity.size() > 0) {
                // 按新增授权的应用和业务对象更新用户许可分组
                LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(userIDs, appEntity);
            }

            // 让影响用户的权限参与方失效下次取值时更新
            List<Long> influencedUser = PermCommonUtil.getInfluencedUserByRole(Collections.singletonList(roleId));
            PermCommonUtil.cancelShowForm(influencedUser, null, false);

            IPageCache pageCache = getPageCache();
            // Append and remove entries are cleared while the current set stays, since it is now
            // what was saved.
            clearAppendRemovePageCache(pageCache);

            PermissionServiceHelper.clearAllCache();

            String roleNumber = role.getString("number");

            // 日志
            if (PermCommonUtil.isEnablePermLog() && !CollectionUtils.isEmpty(diffMap)
                    && (!CollectionUtils.isEmpty(delList) || !CollectionUtils.isEmpty(addList))) {
                String roleName = role.getString("name");
                String opbtn = ConstantsHelper.getSave();
                diffMap.put("langStr", RequestContext.get().getLang().name());
                roleBatchAssignPerm2PermLog(BARITEM_SAVE, opbtn, roleId, roleNumber, roleName, StrUtil.compress((new ObjectMapper()).writeValueAsString(diffMap)));
            }

            // 保存到操作日志
            String formNum = "perm_rolebatchassignperm";
            // Resolves the app under which the operation log entry for this form is recorded.
            String curLogAppId = AppHelper.getCurAppId(formNum, this.getView().getFormShowParameter().getAppId());

            // 操作名称
            MultiLangEnumBridge opNameLangEnumBridge = new MultiLangEnumBridge("保存", "RoleBatchAssignPermPlugin_16", "bos-permission-formplugin");
            // 描述
            MultiLangEnumBridge opDescLangEnumBridge = new MultiLangEnumBridge("操作成功。", "RoleBatchAssignPermPlugin_17", "bos-permission-formplugin");
            String [] opDescParam = new String[0];
            String oldOpDescription = ResManager.loadKDString("操作成功。", "RoleBatchAssignPermPlugin_17", "bos-permission-formplugin", new Object[0]);
            // One operation log entry for the save, keyed by the role number, with the
            // multi-language name and description built above.
            PermCommonUtil.addLog("", null, formNum, roleNumber,
                    "1", BARITEM_SAVE, opNameLangEnumBridge, opDescLangEnumBridge, opDescParam, oldOpDescription, null, null, curLogAppId);


            view.showSuccessNotification(ResManager.loadKDString("保存成功。","RoleBatchAssignPermPlugin_13",SYSTEM_TYPE,new Object[0]), 3000);
        } catch (Exception e) {
            // Any failure in the whole save is logged and shown as a single generic error
            // notification.
            logger.warn("RoleBatchAssignPermPlugin.save error", e);
            view.showErrorNotification(ResManager.loadKDString("通用角色批量授权配置保存失败。",
                    "RoleBatchAssignPermPlugin_14", SYSTEM_TYPE, new Object[0]));
        }

    }


    private void roleBatchAssignPerm2PermLog(String op, String opbtn, String opItemId, String opItemNumber, String opItemName, String diffContent)  {
        try {
            String formNum = this.getModel().getDataEntityType().getName();
            // The log's app and cloud come from the current form's app.
            String appId = AppHelper.getCurAppId(formNum, this.getView().getFormShowParameter().getAppId());
            String cloudId = AppHelper.getMetaAppInfo(appId).getCloudId();
            Map< String, Object > map = new HashMap<>(20);
            map.put("number", PermLogUtil.getPermLogFnumber());
            // 权限操作日志-通用角色批量授权
            PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType("common_role_batchassignperm");
            // An unknown business type is written as empty strings rather than failing.
            map.put("busi_from", null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
            map.put("busi_type", null == permLogBusiType ? "" : permLogBusiType.getBusiType());
            map.put("cloud_id", cloudId);
            map.put("app_id", appId);
            map.put("form_identity", formNum);
            map.put("op", op);
            map.put("opbtn", opbtn);
            map.put("interface_method", "kd.bos.permission.formplugin.RoleBatchAssignPermPlugin.roleBatchAssignPerm2PermLog");
            map.put("op_item_id", opItemId);
            map.put("op_item_number", opItemNumber);
            map.put("op_item_name", opItemName);
            map.put("diff_content", diffContent);
            map.put("oper_id", RequestContext.get().getCurrUserId());
            map.put("oper_org_id", RequestContext.get().getOrgId());
            map.put("client_type", RequestContext.get().getClient());
            map.put("client_ip", RequestContext.get().getLoginIP());
            map.put("client_name", RequestContext.get().getClient());

            List< Map< String, Object > >  list = new ArrayList<>();
            list.add(map);
            // Sent as one PERM-type record to the base-data log.
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);
        } catch (Exception e) {
            // A logging failure is only logged, so it never fails the save that called it.
            logger.warn("RoleBatchAssignPermPlugin.roleBatchAssignPerm2PermLog error, opItemNumber:{}", opItemNumber, e);
        }
    }

    private void save2DB(String roleId, boolean genNewRolepermId, Set< String > rolepermDetailIdSet, String rpId, List< Object[] > rpdParamList) throws Exception {
        // requiresNew runs the writes in their own transaction, apart from any transaction of the
        // caller.
        try (TXHandle txHandle = TX.requiresNew(); ) {
            try {
                // 1 删除
                if (!CollectionUtils.isEmpty(rolepermDetailIdSet)) {
                    // Joins the detail ids into a quoted IN list, e.g. {d1, d2} gives "in(
                    // 'd1','d2')".
                    String rolepermDetailIdStr = String.join("','", rolepermDetailIdSet);
                    StringBuilder delSb = new StringBuilder();
                    delSb.append("delete from t_perm_rolepermdetial where fentryid in( '").append(rolepermDetailIdStr).append("')");
                    DB.execute(DBRoute.basedata, delSb.toString());
                }

                // Rebuilds the header: delete every header of the role, insert the single header
                // rpId, and point all of the role's detail rows at it. The order matters, because
                // the insert follows the delete.
                if (genNewRolepermId) {
                    DB.execute(DBRoute.basedata, "delete from t_perm_roleperm where froleid = ?", new Object[]{roleId});
                    StringBuilder insertPermRoleSql = new StringBuilder();
                    insertPermRoleSql.append("insert into t_perm_roleperm (fid, froleid, fcreatetime, fcreatorid, fmodifytime, fmodifierid, fstatus, fenable, fnumber, fmasterid)");
                    insertPermRoleSql.append(" values(?, ?, null, 0, null, 0, ' ', '0', ' ', ' ')");

                    DB.execute(DBRoute.basedata, insertPermRoleSql.toString(), new Object[]{rpId, roleId});

                    DB.execute(DBRoute.basedata, "update t_perm_rolepermdetial set fid = ? where froleid = ?", new Object[]{rpId, roleId});
                }

                // 2 添加（保存）
                if (!CollectionUtils.isEmpty(rpdParamList)) {
                    String rpdInsertSql = "insert into t_perm_rolepermdetial" +
                    "(fid, fentryid, fseq, fcontrolmode, fpermitemid, finheritmode, fentitytypeid, fbizappid, froleid) " +
                            "values (?,?,?,?,?,?,?,?,?)";
                    // Splits the rows into the number of batches that SqlUtil derives from the
                    // role's row count and the 5000 limit, and runs one executeBatch per group.
                    int batchCount = SqlUtil.getBatchCount(PermHelperConst.SQL_INSERT_BATCH_NUM_5000, rpdParamList.size());
                    List<List<Object[]>> mainListAvg = ListUtil.averageAssign(rpdParamList, batchCount);
                    for (int i = 0; i < mainListAvg.size(); i++) {
                        int finalI = i;
                        DB.executeBatch(DBRoute.basedata, rpdInsertSql, mainListAvg.get(finalI));
                    }
                }
            } catch (Exception e) {
                logger.warn("通用角色批量授权配置保存入库失败", e);
                // Marks the transaction for rollback and rethrows, so neither the deletes nor the
                // inserts stay.
                txHandle.markRollback();
                throw new Exception(e);
            }
        }
    }


    private void clearPageCache() {
        IPageCache pageCache = getPageCache();
        String pageId = pageCache.getPageId();
        // Removes all three per-page keys; it runs only when the form closes with no pending
        // changes.
        pageCache.batchRemove(Arrays.asList(String.format(PGCACHEKEY_ROLEAPPPEND, pageId),
                String.format(PGCACHEKEY_ROLEREMOVE, pageId),
                String.format(PGCACHEKEY_ROLECUR, pageId)));
    }

    /**
     * Clears only the staging keys and keeps the current set. It is static so the nested providers
     * can call it after they have applied the staging.
     */
    protected static void clearAppendRemovePageCache(IPageCache pageCache) {
        String pageId = pageCache.getPageId();
        pageCache.batchRemove(Arrays.asList(String.format(PGCACHEKEY_ROLEAPPPEND, pageId),
                String.format(PGCACHEKEY_ROLEREMOVE, pageId)
                ));
    }



    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // 当前批量授权对象
        String roleId = (String) this.getView().getFormShowParameter().getCustomParam("roleId");

        // 角色对应的数据维度，默认 DIM_ORG
        String dimension = "DIM_ORG";
        // The dimension comes from the role's dimension type number and falls back to DIM_ORG when
        // there is no role id or no dimension type.
        if (StringUtils.isNotEmpty(roleId)) {
            // The role must exist, since its dimension type is read without a null check.
            DynamicObject role = BusinessDataServiceHelper.loadSingle(roleId, "perm_role");
            DynamicObject dimType = role.getDynamicObject("dimtypeid");
            if (dimType != null) {
                dimension = dimType.getString("number");
            }
        }


        BillList source = (BillList)args.getSource();
        String key = source.getKey();
        IPageCache pageCache = this.getPageCache();
        // 是否对特殊用户展示
        String showFormSpecial = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
        // Copied into the page cache because AllPermDataProvider reads the flag only from there.
        if ("true".equals(showFormSpecial)) {
            pageCache.put("FormShowParam_ShowForSpecialUser", "true");
        }

        // Any other list key keeps its default provider.
        if (ALLFUNCPERM_BILLLIST.equals(key)) {
            // 左侧功能权限
            args.setListDataProvider(new AllPermDataProvider(pageCache, dimension));
        } else if (ROLEFUNCPERM_BILLLIST.equals(key)) {
            // 右侧功能权限
            args.setListDataProvider(new RolePermDataProvider(roleId, pageCache, dimension));
        }
    }


    /**
     * 右侧功能权限-已经授权
     */
    static class RolePermDataProvider extends ListDataProvider {
        private String roleId;
        private IPageCache pageCache;
        private String dimension;
        /**
         * Holds the role id, the shared page cache and the dimension; the list rows come from the
         * page cache, not the database.
         */
        public RolePermDataProvider(String roleId, IPageCache pageCache, String dimension) {
            this.roleId = roleId;
            this.pageCache = pageCache;
            this.dimension = dimension;
        }

        @Override
        public int getRealCount() {
            List<PermItem> plainPermItemList = getPlainPermItemListRight();
            return  (null != plainPermItemList && !plainPermItemList.isEmpty()) ? plainPermItemList.size():0;
        }

        public int getMaxCount() {
            List<PermItem> plainPermItemList = getPlainPermItemListRight();
            return (null != plainPermItemList && !plainPermItemList.isEmpty()) ? plainPermItemList.size() : 0;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // Builds the working set, sorts and pages it, and only then clears the staging keys,
            // so a staged batch is folded in during this load and not again.
            List<PermItem> plainPermItemList = getPlainPermItemListRight();
            String orderByExpr = getOrderByExpr();
            DynamicObjectCollection resultDoc = wrapResultDoc(start,limit, orderByExpr, plainPermItemList);

            // 清理追加授权、移除授权缓存
            clearAppendRemovePageCache(pageCache);

            QueryResult queryResult = this.getQueryResult();

            // The total is the filtered size, not the page size, so paging covers every matching
            // item.
            int dataCount = plainPermItemList.size();
            queryResult.setDataCount(dataCount);
            queryResult.setCollection(resultDoc);

            return resultDoc;
        }

        /**
         * Starts from the current set, adds the staged additions, removes the staged removals and
         * saves the result after each step. For example, current [A,B] with append [C] and remove
         * [A] becomes [B,C].
         */
        private List<PermItem> getPlainPermItemListRight() {
            List<PermItem> plainPermItemList = new ArrayList<>(0);
            String pageId = pageCache.getPageId();
            // 默认项是现有的
            String roleCurStr = pageCache.get(String.format(PGCACHEKEY_ROLECUR, pageId));
            if (StringUtils.isEmpty(roleCurStr)) {
                plainPermItemList = new ArrayList<>(10);
            } else {
                plainPermItemList = (List< PermItem >) SerializationUtils.fromJsonStringToList(roleCurStr, PermItem.class);
            }
            // 追加后的当前项
            String roleAppendStr = pageCache.get(String.format(PGCACHEKEY_ROLEAPPPEND, pageId));
            if (StringUtils.isNotEmpty(roleAppendStr)) {
                List< PermItem > roleAppendList = (List< PermItem >) SerializationUtils.fromJsonStringToList(roleAppendStr, PermItem.class);
                plainPermItemList.addAll(roleAppendList);
                pageCache.put(String.format(PGCACHEKEY_ROLECUR, pageId), SerializationUtils.toJsonString(plainPermItemList));
            }
            // 移除后的当前项
            String roleRemoveStr = pageCache.get(String.format(PGCACHEKEY_ROLEREMOVE, pageId));
            if (StringUtils.isNotEmpty(roleRemoveStr)) {
                List< PermItem > roleRemoveList = (List< PermItem >) SerializationUtils.fromJsonStringToList(roleRemoveStr, PermItem.class);
                plainPermItemList = ListUtil.removeAll(plainPermItemList, roleRemoveList);
                pageCache.put(String.format(PGCACHEKEY_ROLECUR, pageId), SerializationUtils.toJsonString(plainPermItemList));
            }
            // Column filters narrow only the returned list; the cached current set stays
            // unfiltered.
            plainPermItemList = filterPlainPermItermList(plainPermItemList, pageCache, ROLEFUNCPERM_BILLLIST);
            return plainPermItemList;
        }




        public String getRoleId() {
            return roleId;
        }

        public void setRoleId(String roleId) {
            this.roleId = roleId;
        }

        public IPageCache getPageCache() {
            return pageCache;
        }

        public void setPageCache(IPageCache pageCache) {
            this.pageCache = pageCache;
        }

        public String getDimension() {
            return dimension;
        }

        public void setDimension(String dimension) {
            this.dimension = dimension;
        }
    }

    /**
     * 左侧功能权限-全部
     */
    static class AllPermDataProvider extends ListDataProvider {
        private IPageCache pageCache;
        private String dimension;
        /**
         * Holds the page cache and dimension; the rows come from PermItemHelper on every call.
         */
        public AllPermDataProvider(IPageCache pageCache, String dimension) {
            this.pageCache = pageCache;
            this.dimension = dimension;
        }

        @Override
        public int getRealCount() {
            // Recomputes the whole list each time it is asked for a count.
            List<PermItem> plainPermItemList = getPlainPermItemListLeft();
            return (null != plainPermItemList && !plainPermItemList.isEmpty()) ? plainPermItemList.size():0;
        }

        public int getMaxCount() {
            List<PermItem> plainPermItemList = getPlainPermItemListLeft();
            return (null != plainPermItemList && !plainPermItemList.isEmpty()) ? plainPermItemList.size():0;
        }



        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            List< PermItem > plainPermItemList = getPlainPermItemListLeft();
            // An empty result returns a bare collection and leaves the query result as it was.
            if (CollectionUtils.isEmpty(plainPermItemList)) {
                return new DynamicObjectCollection(new DynamicObjectType(), null);
            }
            String orderByExpr = getOrderByExpr();
            DynamicObjectCollection resultDoc = wrapResultDoc(start,limit, orderByExpr, plainPermItemList);

            QueryResult queryResult = this.getQueryResult();

            int dataCount = plainPermItemList.size();
            queryResult.setDataCount(dataCount);
            queryResult.setCollection(resultDoc);

            return resultDoc;
        }

        /**
         * Query parameters: the role's dimension, dimDiffHide "0", the special-user flag when it
         * is set, and FilterHRFuncPerm to leave out the HR function permission items.
         */
        private List<PermItem> getPlainPermItemListLeft() {
            List< PermItem > plainPermItemList = new ArrayList<>(0);
            String showForSpecial = this.pageCache.get("FormShowParam_ShowForSpecialUser");
            Map< String, Object > paraMap = new HashMap<>(8);
            paraMap.put("dimension", dimension);
            paraMap.put("dimDiffHide", "0");
            if ("true".equals(showForSpecial)) {
                paraMap.put("FormShowParam_ShowForSpecialUser", "true");
            }
            // 过滤人力的功能权限项
            paraMap.put("FilterHRFuncPerm", Boolean.TRUE);

            plainPermItemList =  PermItemHelper.getPlainPermItemList(paraMap);
            // Applies the left list's own column filters from the page cache.
            plainPermItemList = filterPlainPermItermList(plainPermItemList, pageCache, ALLFUNCPERM_BILLLIST);
            return plainPermItemList;
        }

        public IPageCache getPageCache() {
            return pageCache;
        }

        public void setPageCache(IPageCache pageCache) {
            this.pageCache = pageCache;
        }

        public String getDimension() {
            return dimension;
        }

        public void setDimension(String dimension) {
            this.dimension = dimension;
        }
    }

    private static List< PermItem > filterPlainPermItermList(List< PermItem > plainPermItemList, IPageCache pageCache, String keyFlag) {
        // A null or empty list is returned as it is.
        if (CollectionUtils.isEmpty(plainPermItemList)) {
            return plainPermItemList;
        }
        // Reads the stored filters for the given list; having none means no filtering.
        QFilter[] filters = getQfilter(pageCache, keyFlag);
        if (null == filters || filters.length == 0) {
            return plainPermItemList;
        }
        // An item is kept only when every stored filter matches; the loop stops at the first miss.
        plainPermItemList = plainPermItemList.stream().filter(x -> {
            boolean finalMatch = true, oneMatch = true;
            for (QFilter filter: filters) {
                String property = filter.getProperty();
                String cp = filter.getCP();
                Object value = filter.getValue();
                if ("cloudname".equals(property)) {
                    oneMatch = matchV(x.getCloudName(), cp, value);
                } if ("appname".equals(property)) {
                    oneMatch = matchV(x.getAppName(), cp, value);
                } if ("entname".equals(property)) {
                    oneMatch = matchV(x.getEntityName(), cp, value);
                } if ("permitemname".equals(property)) {
                    oneMatch = matchV(x.getPermItemName(), cp, value);
                } if ("permitemnumber".equals(property)) {
                    oneMatch = matchV(x.getPermItemNumber(), cp, value);
                }
                finalMatch = finalMatch && oneMatch;
                if (!finalMatch) {
                    break;
                }
            }
            return finalMatch;
        }).collect(Collectors.toList());
        return plainPermItemList;
    }



    private static boolean matchV(String fieldV, String cp, Object value) {
        // Compares one field with one filter. An operator that none of the branches handles
        // returns false, so that filter drops every item.
        if ("ftlike".equals(cp)) {
            // 全文模糊，张三就是左右加%（或者不加）
            return fieldV.contains((CharSequence) value);
        } else if ("like".equals(cp)) {
            // 模糊，张三就是左右加%（或者不加）
            value = String.valueOf(value).replace("%", "");
            return fieldV.contains((CharSequence) value);
        } else if ("not like".equals(cp)) {
            // "张三"会传入 '%"张三"%'
            return !fieldV.contains(((String) value).substring(1, ((String) value).length() - 1));
        } else if ("like".equals(cp)) {
            // like，"%张三"，"张三%"
            String valueStr = String.valueOf(value);
            int likeIndex = valueStr.indexOf("%");
            if (0 == likeIndex) {
                String endStr = valueStr.substring(1, valueStr.length());
                int fieldVLen = fieldV.length();
                int endStrLen = endStr.length();
                if (fieldVLen < endStrLen) {
                    return false;
                } else {
                    String fieldVEndStr = fieldV.substring(fieldVLen - endStrLen, fieldVLen);
                    return fieldVEndStr.equals(endStr);
                }
            } else {
                String startStr = ((String) value).substring(0,  valueStr.length() - 1);
                int fieldVLen = fieldV.length();
                int startStrLen = startStr.length();
                if (fieldVLen < startStrLen) {
                    return false;
                } else {
                    String fieldVStartStr = fieldV.substring(0, startStrLen);
                    return fieldVStartStr.equals(startStr);
                }
            }
        } else if ("=".equals(cp) && value instanceof QEmptyValue) {
            // name = {"EmptyValue":null}
            return StringUtils.isEmpty(fieldV);
        } else if ("is not null".equals(cp)) {
            // name is not null
            return StringUtils.isNotEmpty(fieldV);
        }  else if ("=".equals(cp)) {
            // =
            return fieldV.equals(value);
        } else if ("!=".equals(cp)) {
            // !=
            return !fieldV.equals(value);
        }
        return false;
    }

    /**
     * Sorts and pages first, so only the rows of the requested page are turned into dynamic
     * objects.
     */
    private static DynamicObjectCollection wrapResultDoc(int start, int limit, String orderByExpr, List< PermItem > plainPermItemList) {
        List< PermItem > finalPermItemList = sortAndSub(start, limit, orderByExpr, plainPermItemList);
        DynamicObjectType itemType = EntityMetadataCache.getDataEntityType(FORM_PERM_ROLEBATCHASSIGNOBJ);
        DataEntityPropertyCollection props = itemType.getProperties();

        DynamicObjectCollection resultDoc = new DynamicObjectCollection(itemType, null);
        DynamicObject dyn = null;
        for (PermItem item : finalPermItemList) {
            dyn = new DynamicObject(itemType);
            Iterator< IDataEntityProperty > it = props.iterator();
            while (it.hasNext()) {
                IDataEntityProperty property = it.next();
                if (property == null) {
                    continue;
                }
                String propertyName = property.getName();

                // Basedata properties are skipped here and filled by loadRefence at the end.
                if (property instanceof BasedataProp) {
                    continue;
                }
                // Joining with "|" around the "@@" elements gives "cloudId|@@|cloudNumber|@@|...",
                // the 12-field key that the add and remove handlers split.
                if ("id".equals(propertyName)) {
                    // 主键：各字段以 |@@| 连接
                    property.setValue(dyn, String.join("|",item.getCloudId(), "@@", item.getCloudNumber(), "@@", item.getCloudName()
                    ,    "@@", item.getAppId() , "@@", item.getAppNumber(), "@@",item.getAppName()
                    ,    "@@",item.getEntityId(), "@@",item.getEntityNumber(), "@@",item.getEntityName()
                    ,    "@@",item.getPermItemId(), "@@",item.getPermItemNumber(), "@@",item.getPermItemName()));
                } else if ("cloud_id".equals(propertyName)) {
                    property.setValue(dyn, item.getCloudId());
                } else if ("cloudname".equals(propertyName)) {
                    String cloudName = item.getCloudName();
                    property.setValue(dyn, cloudName);
                } else if ("app_id".equals(propertyName)) {
                    property.setValue(dyn, item.getAppId());
                } else if ("appname".equals(propertyName)) {
                    String appName = item.getAppName();
                    property.setValue(dyn, appName);
                } else if ("entity_id".equals(propertyName)) {
                    // entity_id is given the entity number, not the entity id.
                    property.setValue(dyn, item.getEntityNumber());
                } else if ("entname".equals(propertyName)) {
                    String entName = item.getEntityName();
                    property.setValue(dyn, entName);
                } else if ("permitem_id".equals(propertyName)) {
                    property.setValue(dyn, item.getPermItemId());
                } else if ("permitemname".equals(propertyName)) {
                    String permItemName = item.getPermItemName();
                    property.setValue(dyn, permItemName);
                } else if ("permitemnumber".equals(propertyName)) {
                    String permItemNumber = item.getPermItemNumber();
                    property.setValue(dyn, permItemNumber);
                }
            }
            resultDoc.add(dyn);
        }
        // Fills the basedata references of the built rows from their id values.
        BusinessDataServiceHelper.loadRefence(resultDoc.toArray(), itemType);
        return resultDoc;
    }

    /**
     * 排序并分页
     *
     * @param orderByExpr  例如：cloudname desc
     */
    private static List< PermItem > sortAndSub(int start, int limit, String orderByExpr, List< PermItem > plainPermItemList) {
        // Without a sort order, items are ordered by the concatenated cloud, app, entity and item
        // ids, then start rows are skipped and at most limit rows kept.
        if (StringUtils.isEmpty(orderByExpr)) {
            return plainPermItemList.stream().sorted(Comparator.comparing(x -> x.getCloudId() + x.getAppId() + x.getEntityId() + x.getPermItemId()))
                    .skip(start).limit(limit).collect(Collectors.toList());
        }

        // 只按第一个排序字段排序
        String [] split = orderByExpr.split(",");
        return plainPermItemList.stream().sorted((o1, o2) -> {
            String orderStr = split[0];
            String [] orderParts = orderStr.split(" ");
            String orderField = orderParts[0];
            String orderType = orderParts[1];
            String o1Id = String.join("|", o1.getCloudId() ,o1.getAppId() , o1.getEntityId() , o1.getPermItemId());
            String o2Id = String.join("|", o2.getCloudId() ,o2.getAppId() , o2.getEntityId() , o2.getPermItemId());
            String o1CloudName = o1.getCloudName();
            // An empty name is logged with both items' joined ids to help trace the data behind
            // it.
            if (StringUtils.isEmpty(o1CloudName)) {
                logger.warn("sortAndSub null,o1CloudName:{}, o1Id:{}, o2Id:{}", o1CloudName, o1Id, o2Id);
            }
            String o2CloudName = o2.getCloudName();
            if (StringUtils.isEmpty(o2CloudName)) {
                logger.warn("sortAndSub null,o2CloudName:{}, o1Id:{}, o2Id:{}", o2CloudName, o1Id, o2Id);
            }

            String o1AppName = o1.getAppName();
            if (StringUtils.isEmpty(o1AppName)) {
                logger.warn("sortAndSub null,o1AppName:{}, o1Id:{}, o2Id:{}", o1AppName, o1Id, o2Id);
            }
            String o2AppName = o2.getAppName();
            if (StringUtils.isEmpty(o2AppName)) {
                logger.warn("sortAndSub null,o2AppName:{}, o1Id:{}, o2Id:{}", o2AppName, o1Id, o2Id);
            }


            String o1EntityName = o1.getEntityName();
            if (StringUtils.isEmpty(o1EntityName)) {
                logger.warn("sortAndSub null,o1EntityName:{}, o1Id:{}, o2Id:{}", o1EntityName, o1Id, o2Id);
            }
            String o2EntityName = o2.getEntityName();
            if (StringUtils.isEmpty(o2EntityName)) {
                logger.warn("sortAndSub null,o2EntityName:{}, o1Id:{}, o2Id:{}", o2EntityName, o1Id, o2Id);
            }

            String o1PermItemName = o1.getPermItemName();
            if (StringUtils.isEmpty(o1PermItemName)) {
                logger.warn("sortAndSub null,o1PermItemName:{}, o1Id:{}, o2Id:{}", o1PermItemName, o1Id, o2Id);
            }
            String o2PermItemName = o2.getPermItemName();
            if (StringUtils.isEmpty(o2PermItemName)) {
                logger.warn("sortAndSub null,o2PermItemName:{}, o1Id:{}, o2Id:{}", o2PermItemName, o1Id, o2Id);
            }


            String o1PermItemNumber = o1.getPermItemNumber();
            if (StringUtils.isEmpty(o1PermItemNumber)) {
                logger.warn("sortAndSub null,o1PermItemNumber:{}, o1Id:{}, o2Id:{}", o1PermItemNumber, o1Id, o2Id);
            }
            String o2PermItemNumber = o2.getPermItemNumber();
            if (StringUtils.isEmpty(o2PermItemNumber)) {
                logger.warn("sortAndSub null,o2PermItemNumber:{}, o1Id:{}, o2Id:{}", o2PermItemNumber, o1Id, o2Id);
            }


            // For "desc" the named field is compared o2 to o1, otherwise o1 to o2. Unknown fields
            // fall back to the joined ids o1 to o2 in both cases.
            if (!"desc".equals(orderType)) {
                if ("cloudname".equals(orderField)) {
                    return o1CloudName.compareTo(o2CloudName);
                } else if ("appname".equals(orderField)) {
                    return o1AppName.compareTo(o2AppName);
                } else if ("entname".equals(orderField)) {
                    return o1EntityName.compareTo(o2EntityName);
                } else if ("permitemname".equals(orderField)) {
                    return o1PermItemName.compareTo(o2PermItemName);
                } else if ("permitemnumber".equals(orderField)) {
                    return o1PermItemNumber.compareTo(o2PermItemNumber);
                }

                return o1Id.compareTo(o2Id);

            } else {
                if ("cloudname".equals(orderField)) {
                    return o2CloudName.compareTo(o1CloudName);
                } else if ("appname".equals(orderField)) {
                    return o2AppName.compareTo(o1AppName);
                } else if ("entname".equals(orderField)) {
                    return o2EntityName.compareTo(o1EntityName);
                } else if ("permitemname".equals(orderField)) {
                    return o2PermItemName.compareTo(o1PermItemName);
                } else if ("permitemnumber".equals(orderField)) {
                    return o2PermItemNumber.compareTo(o1PermItemNumber);
                }
                return o1Id.compareTo(o2Id);
            }

        }).skip(start).limit(limit).collect(Collectors.toList());
    }

    private static QFilter[] getQfilter(IPageCache pageCache, String keyFlag) {
        String key = String.join("@@", keyFlag, "filter");
        // Reads what setFilterWithPgCache stored under "<listKey>@@filter".
        String filterJson = pageCache.get(key);
        QFilter[] filter = null;
        // A missing or empty entry returns null, which callers treat as no filter.
        if (StringUtils.isNotEmpty(filterJson)) {
            List< String > list = (List<String>) SerializationUtils.fromJsonString(filterJson, List.class);
            filter = new QFilter[list.size()];
            int i = 0;
            for (String qfilterStr: list) {
                // Rebuilds the filters in stored order, with any nested filter ahead of its
                // parent.
                filter[i++] = QFilter.fromSerializedString(qfilterStr);
            }
        }
        return filter;
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Forms opened for special users skip every check below.
        String showFormSpecial = (String) e.getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
        if ("true".equals(showFormSpecial)) {
            return;
        }
        // 不满足条件不弹出
        String unableShowInfo = (String) e.getFormShowParameter().getCustomParam("formShowParm_show_unableInfo");
        // A reason supplied by the opener cancels the opening and is shown as the message.
        if (StringUtils.isNotEmpty(unableShowInfo)) {
            e.setCancel(true);
            e.setCancelMessage(unableShowInfo);
            return;
        }

        // 是否有权限修改该通用角色
        if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
                "0XWTKVOQW+ML",
                "perm_role", "4715a0df000000ac")) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("没有“修改”权限，不能批量追加授权。", "RoleBatchAssignPermPlugin_15", SYSTEM_TYPE, new Object[0]));
        }

    }


}
