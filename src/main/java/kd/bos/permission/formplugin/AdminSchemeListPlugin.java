/*
 * Runs the admin-scheme list page. preOpenForm gates access by license mode and by the user tagged
 * in perm_useradmintags. Toolbar clicks and hyperlinks open perm_adminscheme_edit through showForm
 * or flip isallowbizoperate on the selected rows. Enabling happens in two phases:
 * beforeDoOperation validates one row, cancels the built-in enable and asks for confirmation, then
 * confirmCallBack disables every scheme by SQL, saves the chosen one and switches admin users in
 * disableAndEnableVirtualAdmin. Deletion is also split: beforeDoOperation blocks preset schemes,
 * and afterDoOperation removes the schemes and their admin groups in a new transaction.
 */
package kd.bos.permission.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.AdminUserCache;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.UserAppCache;
import kd.bos.permission.cache.UserMenuCache;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.admingroup.AdmGrp;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpReq;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 管理员方案列表页面
 *
 */
public class AdminSchemeListPlugin extends AbstractListPlugin {

    /**
     * 编辑页面
     */
    private static final String PERM_ADMINSCHEME_EDIT = "perm_adminscheme_edit";

    /**
     * 新建标识
     */
    public static final String BTN_NEW = "tblnew";

    /**
     * 允许业务操作标识
     */
    public static final String BTN_ALLOWBIZOPERATE = "allowbizoperate";

    /**
     * 禁止业务操作标识
     */
    public static final String BTN_DONTALLOWBIZOPERATE = "dontallowbizoperate";

    /**
     * Action id attached to every edit form opened here; closedCallBack matches it to refresh the
     * list when that form closes.
     */
    public static final String CLOSECALLBACK_EDIT = "closeEditForm";

    /**
     * Callback id of the enable confirmation dialog; confirmCallBack acts only when this id comes
     * back with a Yes result.
     */
    private static final String ENABLE_CALLBACK = "enableCallBack";
    /**
     * Key of the list control; itemClick, beforeDoOperation and confirmCallBack all read the
     * current selection from it.
     */
    public static final String BILLLIST = "billlistap";

    /**
     * Operation keys checked in beforeDoOperation: enable is always cancelled there and replayed
     * after confirmation, and delete is vetoed when a preset scheme is selected.
     */
    private static final String OP_ENABLE = "enable";
    private static final String OP_DELETE = "delete";
    /**
     * 删除操作调用插件类时使用的标识
     */
    private static final String OP_DONOTHING_DELETE = "donothing_del";

    /**
     * Entity linking users to admin tags; preOpenForm reads it to find the one user allowed to
     * open this list.
     */
    private static final String ENTITY_USERADMINTAGS = "perm_useradmintags";
    private static final String PROP_ADMINTAG = "admintag";
    private static final String PROP_USER = "user";

    /**
     * Resource project id passed to every ResManager.loadKDString and MultiLangEnumBridge lookup
     * in this class.
     */
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";

    private static final Log logger = LogFactory.getLog(AdminSchemeListPlugin.class);

    /**
     * Cancels opening of the list with a message in two cases, checked in order, so a missing
     * license stops the form before the admin-tag check is reached.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        // 判断授权情况
        int modeType = LicenseServiceHelper.getModeType();
        // The product version string is parsed as a float so it can be compared with 5.0;
        // Float.parseFloat throws NumberFormatException if the string is not a plain decimal
        // number.
        float version = Float.parseFloat(LicenseServiceHelper.getProductVersion());
        // Mode types 2 and 4 always require the SOP perform group license, and mode type 3
        // requires it from version 5.0 up (5.0 qualifies, 4.9 does not); all other modes skip the
        // license check.
        if (modeType == 2 || modeType == 4
                || (modeType == 3 && version >= 5.0f)) {
            LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup("SOP");
            if (!checkResult.getHasLicense()) {
                e.setCancel(true);
                e.setCancelMessage(checkResult.getMsg());
                return;
            }
        }

        // cosmic管理员判断
        String userId = RequestContext.get().getUserId();
        // Only the user field is loaded, filtered on admin tag "10"; when no record carries that
        // tag, the form opens for any user.
        DynamicObject cosmicRel = BusinessDataServiceHelper.loadSingle(ENTITY_USERADMINTAGS, PROP_USER,
                new QFilter[] { new QFilter(PROP_ADMINTAG, "=", "10") });
        if (cosmicRel == null) {
            return;
        }
        // user_id is the raw id of the user reference; any current user whose id string differs is
        // refused.
        String cosmicUserId = cosmicRel.getString("user_id");
        if (!userId.equals(cosmicUserId)) {
            e.setCancel(true);
            e.setCancelMessage(
                    ResManager.loadKDString("当前用户非cosmic管理员，不允许使用此功能", "AdminSchemeListPlugin_0", SYSTEM_TYPE, new Object[0]));
            return;
        }

    }

    /**
     * The selection is read before dispatching, so the allow and forbid buttons act on whatever
     * rows are ticked when the button is pressed; the new button ignores it.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        BillList billList = this.getView().getControl(BILLLIST);
        ListSelectedRowCollection rows = billList.getSelectedRows();
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case BTN_NEW:
                // New schemes open in a main-window tab in ADDNEW status with no parameters, so
                // showForm skips the existing-page lookup; the close callback refreshes the list
                // afterwards.
                showForm(PERM_ADMINSCHEME_EDIT, null, new CloseCallBack(this, CLOSECALLBACK_EDIT),
                        ShowType.MainNewTabPage,
                        OperationStatus.ADDNEW);
                break;

            case BTN_ALLOWBIZOPERATE:
                setAllowBizOperate(rows, true);
                break;

            case BTN_DONTALLOWBIZOPERATE:
                setAllowBizOperate(rows, false);
                break;
            default:
                break;
        }

    }

    /***
     * 根据界面勾选的方案设置“允许业务操作”字段
     *
     * @param rows
     * @param allowOrNot 设置为允许或者禁止
     */
    private void setAllowBizOperate(ListSelectedRowCollection rows, boolean allowOrNot) {
        // An empty selection shows a tip and returns before anything is loaded.
        if (rows == null || rows.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "AdminSchemeListPlugin_1", SYSTEM_TYPE,
                    new Object[0]));
            return;
        }

        // Schemes are loaded one by one. The method stops at the first row that has a zero key, is
        // missing, or is already in the requested state, and then nothing is saved, not even rows
        // checked before it. Example: with three rows where the second already allows business
        // operation, the tip appears and all three stay unchanged.
        DynamicObject[] dynamicObjects = new DynamicObject[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            // The primary key is cast straight to Long. A zero key ends the method without any
            // message.
            long adminSchemeID = (Long) rows.get(i).getPrimaryKeyValue();
            if (adminSchemeID == 0L) {
                return;
            }
            // Loads the full scheme object so it can be saved back; a null result is logged with
            // the id and aborts without a user message.
            DynamicObject adminScheme = BusinessDataServiceHelper.loadSingle(adminSchemeID, "perm_adminscheme");
            if (adminScheme == null) {
                logger.warn("查询管理员方案失败，方案ID： " + adminSchemeID);
                return;
            }

            boolean oldValue = adminScheme.getBoolean("isallowbizoperate");
            // A row that already holds the requested value shows a two-second tip naming that
            // state and aborts the whole batch.
            if (oldValue == allowOrNot) {
                if (allowOrNot) {
                    getView().showTipNotification(
                            ResManager.loadKDString("数据已为“允许业务操作”状态。", "AdminSchemeListPlugin_2", SYSTEM_TYPE, new Object[0]),
                            2000);
                } else {
                    getView().showTipNotification(
                            ResManager.loadKDString("数据已为“禁止业务操作”状态。", "AdminSchemeListPlugin_3", SYSTEM_TYPE, new Object[0]),
                            2000);
                }
                return;
            }

            // 设置新值，并保存
            adminScheme.set("isallowbizoperate", allowOrNot);
            // The array slot matches the selection index, so the array is fully filled only when
            // every row passes the checks above.
            dynamicObjects[i] = adminScheme;

        }

        // All changed schemes are saved in one call. A null or empty result counts as failure, and
        // only on success are all permission caches cleared so the new flag takes effect.
        Object[] objects = SaveServiceHelper.save(dynamicObjects);
        if (objects == null || objects.length == 0) {
            getView().showErrorNotification(ResManager.loadKDString("设置失败。", "AdminSchemeListPlugin_5", SYSTEM_TYPE,
                    new Object[0]));
        } else {
            PermissionServiceHelper.clearAllCache();
            getView().showSuccessNotification(
                    ResManager.loadKDString("设置成功。", "AdminSchemeListPlugin_4", SYSTEM_TYPE, new Object[0]), 2000);
        }

        // The view is refreshed after both outcomes so the list shows the stored flag values.
        getView().updateView();

    }

    /**
     * Intercepts list operations before they run; an empty operation key leaves every operation
     * untouched.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (StringUtils.isEmpty(operateKey)) {
            return;
        }

        if (OP_ENABLE.equals(operateKey)) {
            BillList billList = this.getControl(BILLLIST);

            // The enable path reads the selection from the list control rather than from args and
            // requires exactly one row.
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            IFormView view = this.getView();

            if (selectedRows == null || selectedRows.isEmpty()) {
                view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "AdminSchemeListPlugin_1", SYSTEM_TYPE,
                        new Object[0]));
                args.setCancel(true);
                return;
            }

            if (selectedRows.size() > 1) {
                view.showTipNotification(
                        ResManager.loadKDString("只能启用一个“权限控制策略”。", "AdminSchemeListPlugin_6", SYSTEM_TYPE, new Object[0]));
                args.setCancel(true);
                return;
            }

            // The scheme id is parsed from the selected row's string form; confirmCallBack repeats
            // the same conversion, so both target the same scheme.
            Long enableSchemeId = Long.valueOf(selectedRows.get(0).toString());
            DynamicObject forEnableAdminScheme = BusinessDataServiceHelper.loadSingle(enableSchemeId,
                    "perm_adminscheme");

            // An already enabled scheme is refused here, so the confirmation is only offered for a
            // scheme that is currently disabled.
            if (forEnableAdminScheme.getBoolean("enable")) {
                view.showTipNotification(
                        ResManager.loadKDString("数据已为启用状态。", "AdminSchemeListPlugin_7", SYSTEM_TYPE, new Object[0]));
                args.setCancel(true);
                return;
            }

            // Enabling is refused until the check on the scheme's virtual admins passes; the
            // three-second tip points the user to the virtual admin type page.
            boolean allVirAdminBindedContact = AdminSchemeHelper.isAllVirAdminBindedContact(enableSchemeId);
            if (!allVirAdminBindedContact) {
                view.showTipNotification(
                        ResManager.loadKDString("为保证虚拟管理员账户安全，请先到“虚拟管理员类型”页面维护虚拟管理员联系方式。",
                                "AdminSchemeListPlugin_8", SYSTEM_TYPE, new Object[0]),
                        3000);
                args.setCancel(true);
                return;
            }

            // The dialog reports back through ENABLE_CALLBACK; the actual switch happens in
            // confirmCallBack.
            view.showConfirm(ResManager.loadKDString("确定要启用当前方案吗？启用后将禁用原方案。", "AdminSchemeListPlugin_9", SYSTEM_TYPE,
                    new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(ENABLE_CALLBACK));

            // The built-in enable operation is cancelled even after the confirm is shown, so
            // enabling happens only through the confirmation callback.
            args.setCancel(true);

        } else if (OP_DELETE.equals(operateKey)) { // 选择有预置方案，不能删除
            // Delete uses the operation's own selected data and loads only the ispreset field per
            // row; the first preset scheme found cancels the whole delete with both a cancel
            // message and an error notification.
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            if (listSelectedData != null && listSelectedData.size() > 0) {
                for (ListSelectedRow listSelectedRow : listSelectedData) {
                    Long pkId = (Long) listSelectedRow.getPrimaryKeyValue();
                    DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(pkId, "perm_adminscheme", "ispreset");
                    if (loadSingle.getBoolean("ispreset")) {
                        args.setCancel(true);
                        String msg = ResManager.loadKDString("选中方案中包含预置方案，不能删除。", "AdminSchemeListPlugin_10", SYSTEM_TYPE,
                                new Object[0]);
                        args.setCancelMessage(msg);
                        this.getView().showErrorNotification(msg);
                        return;
                    }
                }
            }

        }

    }

    /**
     * When the list is shown as an F7 lookup (form id bos_listf7), the default hyperlink action is
     * kept; otherwise the click opens the custom edit form instead.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        String formId = billList.getView().getFormShowParameter().getFormId();
        if (formId.equals("bos_listf7")) {
            return;
        }
        // 取消默认的超链接动作，改为打开自定义编辑界面
        args.setCancel(true);

        // 传递关键信息
        Map<String, Object> param = new HashMap<>();
        Object focusRowPkId = billList.getFocusRowPkId();
        param.put("id", focusRowPkId);
        // The page id is the list page id followed by the row key, so clicking the same row again
        // yields the same id and showForm switches to the open tab. Example: page "p1" and row 42
        // give "p142".
        param.put("preOpenPageID", this.getView().getPageId() + focusRowPkId);

        showForm(PERM_ADMINSCHEME_EDIT, param, new CloseCallBack(this, CLOSECALLBACK_EDIT),
                ShowType.MainNewTabPage, OperationStatus.EDIT);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Refreshes the list on every close of an edit form, whether or not the form saved
        // anything.
        if (e.getActionId().equals(CLOSECALLBACK_EDIT)) {
            // 无条件刷新列表
            BillList billList = this.getControl(BILLLIST);
            billList.refresh();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);

        // Only a Yes answer to the enable dialog starts the switch; any other callback or answer
        // does nothing.
        if (ENABLE_CALLBACK.equals(e.getCallBackId()) && MessageBoxResult.Yes.equals(e.getResult())) {

            // A new transaction wraps the whole switch, and its handle is closed in finally
            // whatever happens.
            TXHandle txHandle = TX.requiresNew();
            try {
                // 执行启用动作
                BillList billList = (BillList) this.getControl(BILLLIST);
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                ListSelectedRow listSelectedRow = selectedRows.get(0);
                // The selection is read again at confirm time, so the scheme enabled is the row
                // selected when the dialog closes.
                Long enableSchemeId = Long.valueOf(listSelectedRow.toString());// 要启用的方案id

                String enableSchemeNumber = listSelectedRow.getNumber();
                // The currently enabled scheme id is captured before the SQL update below clears
                // every enable flag; after that update it can no longer be looked up.
                Long preSchemeId = AdminSchemeHelper.getCurEnableSchemeId();
                DynamicObject forEnableAdminScheme = BusinessDataServiceHelper.loadSingle(enableSchemeId,
                        "perm_adminscheme");

                List<Long> disableSchemeIds = new ArrayList<>();
                // The ids of all currently enabled schemes are collected first, because the update
                // that follows leaves none of them marked enabled.
                DynamicObjectCollection forDisableObjs = QueryServiceHelper.query("perm_adminscheme", "id",
                        new QFilter[] { new QFilter("enable", "=", "1") }); // 需要被禁用的管理员方案
                for (DynamicObject forDisableObj : forDisableObjs) {
                    disableSchemeIds.add(forDisableObj.getLong("id"));

                }

                // 直接用sql禁用所有管理员方案
                String sql = "UPDATE t_perm_adminscheme SET FENABLE = '0' WHERE FENABLE = '1' ";
                // A raw SQL update on the permission route turns every scheme off at once. The
                // chosen scheme is then turned on through a normal save, which leaves exactly one
                // scheme enabled when both succeed.
                DB.execute(DBRoute.permission, sql);

                forEnableAdminScheme.set("enable", "1");

                DynamicObjectCollection admins = forEnableAdminScheme.getDynamicObjectCollection("entryentity");
                for (DynamicObject admin : admins) {
                    admin.getInt("admintype_id");
                }
                // The save must follow the bulk disable; in the reverse order the update would
                // switch the new scheme off as well.
                SaveServiceHelper.save(new DynamicObject[] { forEnableAdminScheme });
                // disableAndEnableVirtualAdmin catches and logs its own exceptions; a false result
                // is turned into an exception here so it reaches the catch below.
                if (!disableAndEnableVirtualAdmin(disableSchemeIds, enableSchemeId, preSchemeId)) {
                    throw new IllegalStateException("disableAndEnableVirtualAdmin failed");
                }

                // 切换方案后初始化顶层管理员管理组数据
                StringBuilder initSchemeInfo = new StringBuilder();
                try {
                    // A failure while initialising the top admin group is logged and rethrown, so
                    // it skips the success message, cache clear and log entry and falls into the
                    // outer catch.
                    AdminSchemeHelper.initTopAdminGroup(enableSchemeId);
                } catch (Exception ex) {
                    logger.warn("启用新策略后升级管理员数据异常：" + initSchemeInfo.toString() + "----", ex);
                    throw ex;
                }

                this.getView()
                        .showSuccessNotification(
                                ResManager.loadKDString("启用成功。", "AdminSchemeListPlugin_11", SYSTEM_TYPE, new Object[0]));

                // Caches are cleared only after the data changes above, so later permission checks
                // rebuild from the new scheme.
                PermissionServiceHelper.clearAllCache();

                // 写操作日志
                String formNum = "perm_adminscheme";
                // The log app id is resolved from the form number and the app the list was opened
                // from.
                String curLogAppId = AppHelper.getCurAppId(formNum, this.getView().getFormShowParameter().getAppId());

                MultiLangEnumBridge opNameLangEnumBridge = new MultiLangEnumBridge("启用", "AdminSchemeListPlugin_15",
                        SYSTEM_TYPE);
                MultiLangEnumBridge opDescLangEnumBridge = new MultiLangEnumBridge("权限控制策略：%1$s，启用成功。",
                        "AdminSchemeListPlugin_16", SYSTEM_TYPE);
                // The scheme number fills %1$s both in the multilingual description template, via
                // opDescParam, and in the already formatted description string; for number S01
                // both read as the template with S01 inserted.
                String[] opDescParam = new String[] { enableSchemeNumber };
                String oldOpDescription = String.format(ResManager.loadKDString("权限控制策略：%1$s，启用成功。",
                        "AdminSchemeListPlugin_16", SYSTEM_TYPE, new Object[0]), enableSchemeNumber);

                // Writes the enable operation log entry for perm_adminscheme and the scheme
                // number, tagged with the toolbar key tblenable.
                PermCommonUtil.addLog("", null, formNum, enableSchemeNumber, "1", "tblenable", opNameLangEnumBridge,
                        opDescLangEnumBridge, opDescParam, oldOpDescription, null, null, curLogAppId);

            } catch (Exception ex) {
                // Any exception from the steps above, including the rethrown top group error, is
                // logged and shown as a generic failure instead of propagating.
                txHandle.markRollback();
                logger.warn("启用失败", ex);
                this.getView()
                        .showErrorNotification(
                                ResManager.loadKDString("启用失败。", "AdminSchemeListPlugin_12", SYSTEM_TYPE, new Object[0]));
            } finally {
                if (txHandle != null) {
                    txHandle.close();
                }
            }

            // Clicking the refresh toolbar item reloads the list after either outcome, once the
            // transaction handle is closed.
            Toolbar toolbar = this.getControl("toolbarap");
            toolbar.itemClick("tblrefresh", "refresh");
        }

    }

    /**
     * 基础资料-用户 启用停用
     *
     * @param forProcessUserIds ⽤户id集合
     * @param isEnable          是否启用
     */
    private void enableOrDisableUser(List<Long> forProcessUserIds, boolean isEnable) {
        // Loads only the enable field of bos_user for the given ids and sets it to "1" or "0";
        // when no user matches, nothing is saved.
        String enableStr = isEnable ? "1" : "0";
        DynamicObject[] users = BusinessDataServiceHelper.load(
                "bos_user",
                "enable",
                new QFilter[] { new QFilter("id", "in", forProcessUserIds) });
        if (users != null && users.length > 0) {
            for (DynamicObject user : users) {
                user.set("enable", enableStr);
            }
            // All changed users are saved in a single batch call.
            SaveServiceHelper.save(users);
        }
    }

    /**
     * 启动新方案时，禁用旧方案对应的虚拟用户，启用新方案对应的虚拟用户
     *
     * @param disableAdminSchemeIds
     * @param enableAdminSchemeId
     * @param preSchemeId
     */
    private boolean disableAndEnableVirtualAdmin(List<Long> disableAdminSchemeIds, Long enableAdminSchemeId,
            Long preSchemeId) {

        // Every exception is caught below and turned into a false result, so none leaves this
        // method.
        try {
            // Chooses between two switching strategies: per-user enable updates when old-style
            // admins still exist, otherwise the scheme-aware helper calls.
            boolean hasEnableOldAdmin = PermCommonUtil.hasEnableOldAdmin();

            // Collects the admin type ids from the entry rows of every scheme enabled before the
            // switch; a type found in several schemes is added once per scheme.
            DynamicObject[] forDisableAdminSchemes = BusinessDataServiceHelper.load("perm_adminscheme",
                    "admintype", new QFilter[] { new QFilter("id", "in", disableAdminSchemeIds) });

            List<Long> forDisableAdminTypeList = new ArrayList<Long>(10);
            for (DynamicObject adminScheme : forDisableAdminSchemes) {
                DynamicObjectCollection adminTypes = adminScheme.getDynamicObjectCollection("entryentity");

                for (DynamicObject adminTypeObj : adminTypes) {
                    long adminType = adminTypeObj.getLong("admintype_id");
                    forDisableAdminTypeList.add(adminType);
                }
            }

            // The same collection for the newly enabled scheme; the filter is on a single id, so
            // at most one scheme is loaded.
            DynamicObject[] forEnableAdminSchemes = BusinessDataServiceHelper.load("perm_adminscheme",
                    "admintype", new QFilter[] { new QFilter("id", "=", enableAdminSchemeId) });
            List<Long> forEnableAdminTypeList = new ArrayList<Long>(10);
            for (DynamicObject adminScheme : forEnableAdminSchemes) {
                DynamicObjectCollection adminTypes = adminScheme.getDynamicObjectCollection("entryentity");
                for (DynamicObject adminTypeObj : adminTypes) {
                    Long adminType = adminTypeObj.getLong("admintype_id");
                    forEnableAdminTypeList.add(adminType);

                }
            }

            // In the old-style path, virtual accounts are switched on or off, but real accounts
            // keep their enable state and only have their cached app data dropped.
            if (hasEnableOldAdmin) {
                // 还有老版虚拟管理员——老方法处理虚拟用户
                if (forDisableAdminTypeList.size() > 0) {
                    // 禁用旧方案对应的虚拟管理员账户
                    // 查询出所有需要处理的管理员类型关联且类型为虚拟账号的记录
                    DynamicObjectCollection forDisableVirtualUsers = QueryServiceHelper.query("perm_admin",
                            PROP_USER, new QFilter[] { new QFilter("admintype", "in", forDisableAdminTypeList),
                                    new QFilter("type", "=", "10") });

                    // These ids feed both the cache eviction and, for virtual accounts, the
                    // disable call; real-account ids are appended later for eviction only.
                    List<Long> forClearCacheUserIds = new ArrayList<>();
                    List<Long> forDisableVirUserList = new ArrayList<>();
                    for (DynamicObject forDisableVirUser : forDisableVirtualUsers) {
                        Long userId = forDisableVirUser.getLong(0);
                        forClearCacheUserIds.add(userId);
                        forDisableVirUserList.add(userId);
                    }

                    // 停用虚拟用户
                    enableOrDisableUser(forDisableVirUserList, false);

                    // 查询出所有需要处理的管理员类型关联且类型为真实账号的记录
                    DynamicObjectCollection forClearCacheRealUsers = QueryServiceHelper.query("perm_admin", PROP_USER,
                            new QFilter[] { new QFilter("admintype", "in", forDisableAdminTypeList),
                                    new QFilter("type", "=", "20") });
                    for (DynamicObject forClearCacheRealUser : forClearCacheRealUsers) {
                        Long userId = forClearCacheRealUser.getLong(0);
                        forClearCacheUserIds.add(userId);
                    }

                    // 清缓存
                    UserAppCache.removeCache(forClearCacheUserIds);
                    // 清除用户菜单缓存
                    UserMenuCache.removeUserMenuAllCache();
                }

                // Enabling runs after disabling, so a virtual account whose admin type belongs to
                // both the old and the new scheme ends up enabled.
                if (forEnableAdminTypeList.size() > 0) {
                    // 启用新方案对应的虚拟管理员账户
                    // 查询出所有需要处理的管理员类型关联且类型为虚拟账号的记录
                    DynamicObjectCollection forEnableVirUsers = QueryServiceHelper.query("perm_admin", PROP_USER,
                            new QFilter[] { new QFilter("admintype", "in", forEnableAdminTypeList),
                                    new QFilter("type", "=", "10") });

                    List<Long> forClearCacheUserIds = new ArrayList<>();
                    List<Long> forEnableUserList = new ArrayList<>();
                    for (DynamicObject forEnableVirUser : forEnableVirUsers) {
                        Long userId = forEnableVirUser.getLong(0);
                        forClearCacheUserIds.add(userId);
                        forEnableUserList.add(userId);
                    }

                    // 启用虚拟用户
                    enableOrDisableUser(forEnableUserList, true);

                    // 查询出所有需要处理的管理员类型关联且类型为真实账号的记录
                    DynamicObjectCollection forEnableRealUsers = QueryServiceHelper.query("perm_admin", PROP_USER,
                            new QFilter[] { new QFilter("admintype", "in", forEnableAdminTypeList),
                                    new QFilter("type", "=", "20") });

                    for (DynamicObject forEnableRealUser : forEnableRealUsers) {
                        Long userId = forEnableRealUser.getLong(0);
                        forClearCacheUserIds.add(userId);
                    }

                    // 清缓存
                    UserAppCache.removeCache(forClearCacheUserIds);
                    // 清除用户菜单缓存
                    UserMenuCache.removeUserMenuAllCache();
                }

                // 用户启用状态已变化，清除全部管理员用户缓存以便重新计算
                AdminUserCache.removeAllCache();

            } else {
                // 只有新版虚拟管理员----新方法处理虚拟管理员
                // 禁用旧方案关联的管理员类型对应的用户账号

                Set<String> disableAdminTypeSet = forDisableAdminTypeList.stream().map(x -> String.valueOf(x).trim())
                        .collect(Collectors.toSet());
                // Admin type ids become a set of trimmed strings, which drops duplicates. The old
                // scheme's types are set to "0" against preSchemeId, the scheme enabled before the
                // switch, and the new types are then set to "1" against the chosen scheme.
                AdminSchemeHelper.updateUserEnableStatus(disableAdminTypeSet, "0", preSchemeId);

                // 启用新方案关联的管理员类型对应的用户账号
                Set<String> enableAdminTypeSet = forEnableAdminTypeList.stream().map(x -> String.valueOf(x).trim())
                        .collect(Collectors.toSet());
                AdminSchemeHelper.updateUserEnableStatus(enableAdminTypeSet, "1", enableAdminSchemeId);

                // 新旧方案在方案用户表可能存在多对多的关系，因此需要全面清缓存
                CacheMrg.clearAllCache();
                // The cached old-admin flag is cleared along with the other caches so it is not
                // served from the cache after the switch.
                CacheMrg.clearHasEnableOldAdmin(); // 清除启用旧管理员缓存
            }

            return true;
        } catch (Exception e) {
            // A failure is only logged and reported through the false result; changes saved before
            // it are not undone in this method.
            logger.warn(e);
            return false;
        }
    }

    /**
     * Opens formId with the given show type. When params carry a preOpenPageID whose page is
     * already open, it switches to that page and returns; otherwise that id becomes the new page
     * id and all params go along as custom params.
     */
    private void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType,
            OperationStatus opStatus) {
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(showType);
        param.setFormId(formId);
        if (params != null) {
            // Whenever params is non-null it is expected to contain preOpenPageID; both callers
            // that pass params set it.
            String preOpenPageID = (String) params.get("preOpenPageID");
            IFormView view = this.getView().getView(preOpenPageID);
            if (view != null) {
                PermCommonUtil.redirectToExistedPage(preOpenPageID, this.getView());
                return;
            } else {
                param.setPageId(preOpenPageID);
                param.setCustomParams(params);
            }
        }

        // The callback and status are optional and are set only when given.
        if (closeCallBack != null) {
            param.setCloseCallBack(closeCallBack);
        }

        if (opStatus != null) {
            param.setStatus(opStatus);
        }
        this.getView().showForm(param);
    }

    /**
     * 后置删除，实现更复杂的删除操作
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // Only the donothing_del operation is handled; the scheme rows and related data are
        // removed here after the framework reports the operation result.
        super.afterDoOperation(e);
        String opKey = e.getOperateKey();
        // 执行插件类删除操作
        if (OP_DONOTHING_DELETE.equals(opKey)) {
            // Nothing is deleted when the operation failed, but the view refresh and cache clear
            // below still run.
            boolean success = e.getOperationResult().isSuccess();
            if (success) {

                // A new transaction groups the admin group and scheme deletes; an exception marks
                // it for rollback before the handle is closed.
                TXHandle txHandle = TX.requiresNew();
                try {

                    // 做删除
                    List<Object> adminSchemeIds = e.getOperationResult().getSuccessPkIds();
                    // Admin groups are removed only when no old-style admin remains and at least
                    // one scheme id succeeded; otherwise only the scheme rows are deleted.
                    if (!PermCommonUtil.hasEnableOldAdmin() && null != adminSchemeIds && !adminSchemeIds.isEmpty()) {
                        // 查找方案随带的管理组
                        GetAdmGrpReq req = new GetAdmGrpReq();
                        // The success keys are cast to Long, so getSuccessPkIds must hold Long
                        // values.
                        req.setAdminSchemeSet(adminSchemeIds.stream().map(x -> (Long) x).collect(Collectors.toSet()));
                        Map<Long, AdmGrp> adminGroupMap = AdminGroupService.getAdmGrpMap(req);
                        Set<Long> adminGroupIdSet = new HashSet<>(adminGroupMap.keySet());

                        // 删除管理组的相关数据
                        if (null != adminGroupIdSet && !adminGroupIdSet.isEmpty()) {
                            // Rows that reference the groups through usergroup are deleted first,
                            // and the groups themselves, matched by id, are deleted last.
                            QFilter[] filters = new QFilter[] { new QFilter("usergroup", "in", adminGroupIdSet) };
                            DeleteServiceHelper.delete("perm_useradmingroup", filters);
                            DeleteServiceHelper.delete("perm_admingroupbizunit", filters);
                            DeleteServiceHelper.delete("perm_admingrouporg", filters);
                            DeleteServiceHelper.delete("perm_admingroupapp", filters);
                            DeleteServiceHelper.delete("perm_admingroupadduser", filters);
                            DeleteServiceHelper.delete("perm_admingroupfunperm", filters);
                            DeleteServiceHelper.delete("perm_admingroup",
                                    new QFilter[] { new QFilter("id", "in", adminGroupIdSet) });
                            // 清除管理员用户缓存
                            AdminUserCache.removeAllCache();
                        }
                    }

                    // The schemes are deleted after their groups, whether or not the group cleanup
                    // ran.
                    DeleteServiceHelper.delete("perm_adminscheme",
                            new QFilter[] { new QFilter("id", "in", adminSchemeIds) });

                    getView().showSuccessNotification(
                            ResManager.loadKDString("删除成功。", "AdminSchemeListPlugin_13", SYSTEM_TYPE, new Object[0]));
                } catch (Exception ex) {
                    // Marking rollback discards the deletes made in this transaction before the
                    // failure message is shown.
                    txHandle.markRollback();
                    logger.warn("删除管理控制策略失败", ex);
                    getView().showErrorNotification(
                            ResManager.loadKDString("删除失败。", "AdminSchemeListPlugin_14", SYSTEM_TYPE, new Object[0]));
                } finally {
                    if (txHandle != null) {
                        txHandle.close();
                    }
                }

            }

            // Runs whether the operation succeeded or failed. It refreshes the view, clears the
            // selection so removed rows stay unselected, reloads the list, and then clears all
            // permission caches.
            getView().updateView();
            BillList billList = (BillList) getView().getControl("billlistap");

            if (null != billList) {
                // 重置当前页面的界面
                billList.clearSelection();
                billList.refresh();
            }

            PermissionServiceHelper.clearAllCache();
        }
    }

}
