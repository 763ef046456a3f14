/*
 * Backs a form that assigns user groups to one business role. On load it fills the user-type combo
 * with enabled user types, reads the role's existing user-group links with SQL and puts one entry
 * row per group in the grid. Adding groups through the list picker or deleting entry rows records
 * the touched group ids in the page cache. Saving rewrites only those ids for the role inside a
 * transaction, compares the role's assignments before and after to write a permission log, and
 * grants license seats to users of newly added groups. The first, previous, next and last icons
 * step through the roles shown in the parent list, and showForm moves the edit mutex from the old
 * role to the new one.
 */
package kd.bos.permission.formplugin;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.UserGroupHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.permission.model.perm.req.usrgrpbusirole.GetUsrGrpBusiRoleReq;
import kd.bos.permission.model.perm.usrgrpbusirole.UsrGrpBusiRole;
import kd.bos.permission.service.UsrGrpBusiRoleService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 业务角色分配用户组插件<br>
 *
 */
public class BusiRoleAssignUsrGrpPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(BusiRoleAssignUsrGrpPlugin.class);

    public static final String BIZROLE = "bizrole";

    /**
     * Entity used to build the relation objects that save2DB inserts, one per assigned user group.
     */
    private static String MAINENTITY = "perm_usrgrpbusirole";

    private static final String USRGRP_ENTRY = "usrgrp_entry";

    /**
     * Base-data field on each entry row; its id is read back elsewhere through the "usrgrp_id"
     * property.
     */
    private static final String USRGRP_ID = "usrgrp";

    public static final String USERTYPE = "usertype";

    public static final String SAVE = "save";

    /**
     * Resource project name passed to every ResManager lookup in this plugin.
     */
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";

    /**
     * Action id that ties the user-group picker opened in itemClick to its handling in
     * closedCallBack.
     */
    private static final String CLOSECALLBACK_RETURNDATA = "closeCallBack_returnData";

    public static final String TOOLBARMAIN = "maintoolbar";

    /**
     * Page-cache key for a comma-separated list of group ids added or removed since the last
     * successful save; save reads it to decide which relations to rewrite.
     */
    private static final String BUSIROLE_PAGE_KEY_CHANGE_UGS = "busirole_page_key_change_ugs";

    /**
     * Operation key of the row-delete operation whose before and after hooks capture the deleted
     * group ids.
     */
    private static final String OP_DELETEENTRY = "deleteentry";

    //首张回调方法标识
    public static final String CALLBCKID_FIRST = "callBackId_doFirst";
    //前一张回调方法标识
    public static final String CALLBCKID_PREVIOUS = "callBackId_doPrevious";
    //后一张回调方法标识
    public static final String CALLBCKID_NEXT = "callBackId_doNext";
    //末张回调方法标识
    public static final String CALLBCKID_LAST = "callBackId_doLast";

    //首张对应图标标识
    public static final String ICON_FIRST = "icon_first";
    //前一张对应图标标识
    public static final String ICON_PREVIOUS = "icon_prev";
    //后一张对应图标标识
    public static final String ICON_NEXT = "icon_next";
    //末张对应图标标识
    public static final String ICON_LAST = "icon_last";

    /**
     * Used as both operation key and operation name when the edit mutex on a perm_busirole record
     * is acquired in showForm and released in release and showForm.
     */
    private static final String OPERKEY_DONOTHING_BIZROLEASSIGNUSRGRP = "donothing_bizroleassignusrgrp";

    @Override
    public void initialize() {
        // Registers the toolbars and the four navigation icons; without addClickListeners the
        // click handler never receives the icon events.
        super.initialize();
        initinitUserTypeMulCombo();
        this.addItemClickListeners(TOOLBARMAIN, "usrgrptoolbar");
        this.addClickListeners(ICON_FIRST, ICON_PREVIOUS, ICON_NEXT, ICON_LAST);
    }

    /**
     * Replaces the user-type combo items with the enabled user types, preset ones first and then
     * by number, each using its id as both item id and value. If no enabled type exists, the combo
     * is left with whatever items it already has.
     */
    private void initinitUserTypeMulCombo() {
        // 过滤启用用户类型
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter[] filters = {enableFilter};
        DynamicObjectCollection typeList = QueryServiceHelper.query("bos_usertype", "id,name", filters, "ispreset desc,number");
        if (typeList == null || typeList.size() == 0) {
            return;
        }
        ComboEdit userTypeField = (ComboEdit) this.getControl("usertype");
        List<ComboItem> propertyItems = new ArrayList<>(typeList.size());
        for (DynamicObject obj : typeList) {
            ComboItem comboItem = new ComboItem();
            comboItem.setId(obj.getString("id"));
            comboItem.setValue(obj.getString("id"));
            comboItem.setCaption(new LocaleString(obj.getString("name")));// 多语言
            propertyItems.add(comboItem);
        }
        userTypeField.setComboItems(propertyItems);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctrl = (Control) evt.getSource();
        String key = ctrl.getKey();
        if (ICON_PREVIOUS.equals(key)) {
            ifDataChanged(CALLBCKID_PREVIOUS);
        } else if (ICON_NEXT.equals(key)) {
            ifDataChanged(CALLBCKID_NEXT);
        } else if (ICON_FIRST.equals(key)) {
            ifDataChanged(CALLBCKID_FIRST);
        } else if (ICON_LAST.equals(key)) {
            ifDataChanged(CALLBCKID_LAST);
        }
    }

    /**
     * Returns true when the model has unsaved changes and a Yes/No confirmation was shown, leaving
     * the move to the listener registered under callBackId. Returns false after moving at once. An
     * unknown callBackId leaves the message empty and, with no changes, does nothing.
     */
    public boolean ifDataChanged(String callBackId) {
        String info = "";
        if (callBackId.equals(CALLBCKID_PREVIOUS)) {
            info = ResManager.loadKDString("数据已经改变，是否继续查看上一个业务角色？","BusiRoleAssignUsrGrpPlugin_0", SYSTEM_TYPE, new Object[0]);
        } else if (callBackId.equals(CALLBCKID_NEXT)) {
            info = ResManager.loadKDString("数据已经改变，是否继续查看下一个业务角色？","BusiRoleAssignUsrGrpPlugin_1", SYSTEM_TYPE, new Object[0]);
        } else if (callBackId.equals(CALLBCKID_FIRST)) {
            info = ResManager.loadKDString("数据已经改变，是否继续查看第一个业务角色？","BusiRoleAssignUsrGrpPlugin_2", SYSTEM_TYPE, new Object[0]);
        } else if (callBackId.equals(CALLBCKID_LAST)) {
            info = ResManager.loadKDString("数据已经改变，是否继续查看最后一个业务角色？","BusiRoleAssignUsrGrpPlugin_3", SYSTEM_TYPE, new Object[0]);
        }
        // The prompt text above is chosen before this check, so it is only used when a dialog is
        // actually shown.
        boolean ifDataChanged = getModel().getDataChanged();
        if (ifDataChanged) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(callBackId, this);
            this.getView().showConfirm(info, MessageBoxOptions.YesNo, confirmCallBacks);
            return true;
        } else {
            if (callBackId.equals(CALLBCKID_PREVIOUS)) {
                doPrevious();
            } else if (callBackId.equals(CALLBCKID_NEXT)) {
                doNext();
            } else if (callBackId.equals(CALLBCKID_FIRST)) {
                doFirst();
            } else if (callBackId.equals(CALLBCKID_LAST)) {
                doLast();
            }
            return false;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Navigation depends on the parent list control, so the paging panel is hidden when the
        // parent view has none.
        super.afterCreateNewData(e);
        BillList billList = this.getView().getParentView().getControl("billlistap");
        if (billList == null) {
            this.getView().setVisible(false, "pagepanel");
        }

        // The role id arrives as custom parameter "id", which must be a Long; showForm sets it
        // with Long.valueOf when moving between roles.
        Long bizRoleId = (Long) this.getView().getFormShowParameter().getCustomParam("id");
        this.getModel().setValue(BIZROLE, bizRoleId);

        String sql = "select fusrgrpid from t_perm_usrgrpbizrole where fbizroleid = ?";
        // Reads the group ids linked to the role in one query; each id becomes a new entry row
        // through one batch call.
        List<Long> usrGrpIds = DB.query(DBRoute.permission,sql, new Object[]{bizRoleId},resultSet -> {
            List<Long> usrGrpIdList = new LinkedList<>();
            while (resultSet.next()) {
                usrGrpIdList.add(resultSet.getLong("fusrgrpid"));
            }
            return usrGrpIdList;
        });
        // A role with no groups gets an empty grid; the batch call is skipped.
        if (!usrGrpIds.isEmpty()) {
            TableValueSetter vs = new TableValueSetter(USRGRP_ID);
            for (Long usrGrpId : usrGrpIds) {
                vs.addRow(new Object[]{usrGrpId});
            }
            ((AbstractFormDataModel) getModel()).batchCreateNewEntryRow(USRGRP_ENTRY, vs);
        }
        loadBizRoleUserType(bizRoleId);
    }

    /**
     * Loads only the usertype field of the role record. Any failure, such as the role no longer
     * existing, is logged and the user is told to pick another role; the user-type value then
     * keeps whatever it had.
     */
    private void loadBizRoleUserType(Long bizRoleId) {
        try {
            // 查询业务角色用户类型
            DynamicObject bizrole = BusinessDataServiceHelper.loadSingle(bizRoleId, "perm_bizrole", "usertype");
            this.getModel().setValue("usertype", bizrole.get("usertype"));
        } catch (Exception e) {
            logger.warn("查询ID为" + bizRoleId + "业务角色失败", e);
            getView().showMessage(ResManager.loadKDString("当前业务角色已被删除，请重新选择","BusiRoleAssignUsrGrpPlugin_4", SYSTEM_TYPE, new Object[0]));
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        release();
    }
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        release();
    }
    /**
     * The role id is the first dash-separated segment of the page id, the form showForm builds:
     * page id "123-abc" gives "123". The id cached when showForm acquired the mutex takes
     * precedence, and release only happens when the view is in EDIT status.
     */
    private void release() {
        String bizroleId = this.getView().getPageId().split("-")[0];
        if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
            bizroleId = StringUtils.isNotEmpty(this.getPageCache().get("mutext_mainObjId")) ? this.getPageCache().get("mutext_mainObjId") : bizroleId;
            PermCommonUtil.releasOneMutex(bizroleId, OPERKEY_DONOTHING_BIZROLEASSIGNUSRGRP, "perm_busirole", OPERKEY_DONOTHING_BIZROLEASSIGNUSRGRP);
        }
    }
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (itemKey.equals(SAVE)) {
            save();
        } else if ("addusrgrp".equals(itemKey)) {
            // 选择未分配的用户组
            ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_usrgrp", true, 0);
            lsp.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACK_RETURNDATA));
            List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
            EntryGrid eg = (EntryGrid) this.getView().getControl(USRGRP_ENTRY);
            EntryData ed = eg.getEntryData();
            DynamicObject[] grps = ed.getDataEntitys();
            List<Object> usrGrpList = new ArrayList<>(8);
            for (DynamicObject grp : grps) {
                usrGrpList.add(grp.get("usrgrp_id"));
            }
            qFilters.add(new QFilter("id", "not in", usrGrpList));
            lsp.setListFilterParameter(new ListFilterParameter(qFilters, null));
            lsp.setFormId("bos_usrgrptreelistf7");
            this.getView().showForm(lsp);
        }
    }

    /**
     * Checks the permission first and stops with an error notification if it is missing. It then
     * returns early when no group was touched, and otherwise snapshots the assignments, writes,
     * snapshots again, logs the difference, grants license seats and clears caches. Any exception
     * is logged and shown as a save failure.
     */
    private void save() {
        // When the form was opened without an app id, this fixed app id is used for the permission
        // check.
        String appId = StringUtils.isEmpty(this.getView().getFormShowParameter().getAppId()) ? "0XWTKVOQW+ML": this.getView().getFormShowParameter().getAppId();
        boolean checkPermission = PermissionServiceHelper.checkPermission(Long.valueOf(RequestContext.get().getCurrUserId()), appId, "perm_busirole", "80513208000000ac");
        if (!checkPermission) {
            this.getView().showErrorNotification(ConstantsHelper.getDesc_NoPerm("perm_busirole", "80513208000000ac"));
            return;
        }
        IFormView view = this.getView();
        try {
            // 业务角色
            DynamicObject bizRole = (DynamicObject) getModel().getValue(BIZROLE);
            Long bizRoleId = bizRole.getLong("id");
            String bizRoleNum = bizRole.getString("number");
            // Only groups added or removed on this page are rewritten; rows loaded from the
            // database and left alone are never resaved.
            Set<Long> mayChangedUgSet = getMayChangedUgSet();
            // With nothing touched, success is reported without any database work or logging.
            if (CollectionUtils.isEmpty(mayChangedUgSet)) {
                // 无变更数据，直接提示保存成功
                view.showSuccessNotification(ResManager.loadKDString("保存成功。","BusiRoleAssignUsrGrpPlugin_5", SYSTEM_TYPE, new Object[0]));
                return;
            }

            Set<String> busiRoleIdSet = ListUtil.newHashSet(String.valueOf(bizRoleId));
            // Snapshot of all the role's user-group assignments before the write, fetched through
            // the service with the role id as the only key. The same request is repeated after the
            // write so the two can be compared.
            Map<String, UsrGrpBusiRole> pre_usrGrpBusiRoleMap = UsrGrpBusiRoleService
                    .getUsrGrpBusiRoleMap(new GetUsrGrpBusiRoleReq(2,
                            null, null, null, busiRoleIdSet, null));
            Set<UsrGrpBusiRole> pre = pre_usrGrpBusiRoleMap.values().stream().collect(Collectors.toSet());
            pre = (null == pre ? new HashSet<>(0) : pre);

            save2DB(bizRoleId, mayChangedUgSet);// 保存到数据库

            Map<String, UsrGrpBusiRole> after_usrGrpBusiRoleMap = UsrGrpBusiRoleService
                    .getUsrGrpBusiRoleMap(new GetUsrGrpBusiRoleReq(2,
                            null, null, null, busiRoleIdSet, null));
            Set<UsrGrpBusiRole> after = after_usrGrpBusiRoleMap.values().stream().collect(Collectors.toSet());
            after = (null == after ? new HashSet<>(0) : after);

            List<UsrGrpBusiRole> preList = new LinkedList<>(pre);
            List<UsrGrpBusiRole> afterList = new LinkedList<>(after);

            // delList keeps the entries of the before list that removeAll leaves after taking out
            // the after list, and addList the reverse. For example, before {A, B} and after {B, C}
            // give del {A} and add {C}.
            List<UsrGrpBusiRole> delList = ListUtil.removeAll(preList,afterList);
            List<UsrGrpBusiRole> addList = ListUtil.removeAll(afterList,preList);

            // 业务角色分配用户组-日志
            if (PermCommonUtil.isEnablePermLog()) {
                // A save that adds a group and removes it again leaves before and after equal, so
                // no permission log is written.
                if((!CollectionUtils.isEmpty(delList))||(!CollectionUtils.isEmpty(addList))) {
                    String bizRoleName =  bizRole.getString("name");
                    String bizRoleNumber = bizRole.getString("number");
                    // 操作说明，如 保存 新增、删除、修改 记录。
                    String opbtn = ConstantsHelper.getSave();
                    // The log payload holds the removed and added entries plus the current
                    // language name. It is serialized to JSON with Jackson and compressed before
                    // it is passed on as the diff content.
                    Map<String, Object> logMap = new HashMap<>(2);
                    logMap.put("del", delList);
                    logMap.put("add", addList);
                    logMap.put("langStr", RequestContext.get().getLang().name());
                    busiRoleAssignUg2PermLog(SAVE, opbtn, bizRoleId, bizRoleNumber,
                            bizRoleName, StrUtil.compress(new ObjectMapper().writeValueAsString(logMap)));
                }
            }

            // Only newly added assignments get license seats; removals do not take seats away
            // here.
            addUserLicGroup(bizRole, addList);

            //清除缓存
            clearChangeUgSet();
            PermissionServiceHelper.clearAllCache();
            view.showSuccessNotification(ResManager.loadKDString("保存成功。","BusiRoleAssignUsrGrpPlugin_5", SYSTEM_TYPE, new Object[0]));

            // 操作日志记录
            String formNum = "perm_bizroleassignusrgrp";
            String curLogAppId = AppHelper.getCurAppId(formNum, getView().getFormShowParameter().getAppId());

            MultiLangEnumBridge opNameLangEnumBridge = new MultiLangEnumBridge("业务角色分配用户组", "BizRoleAssignUserPlugin_23", SYSTEM_TYPE);
            MultiLangEnumBridge opDescLangEnumBridge = new MultiLangEnumBridge("业务角色：%1$s，分配用户组成功。", "BizRoleAssignUserPlugin_24", SYSTEM_TYPE);
            String[] opDescParam = {bizRoleNum};
            // The localized description is formatted with the role number and passed together with
            // the multi-language bridges and the parameter array.
            String oldOpDescription = String.format(ResManager.loadKDString("业务角色：%1$s，分配用户组成功。", "BizRoleAssignUserPlugin_24", SYSTEM_TYPE, new Object[0]), bizRoleNum);

            PermCommonUtil.addLog("", null, formNum, bizRoleNum, "1", "save", opNameLangEnumBridge, opDescLangEnumBridge, opDescParam, oldOpDescription, null, null, curLogAppId);

        } catch (Exception e) {
            logger.warn("BusiRoleAssignUsrGrpPlugin error.", e);
            view.showErrorNotification(String.format(ResManager.loadKDString( "保存失败：%s","BusiRoleAssignUsrGrpPlugin_6", SYSTEM_TYPE, new Object[0]),
                            e.getMessage()));
        }
    }

    /**
     * 为新增用户组下的用户分配业务角色对应的授权席位
     *
     * @param bizRole
     * @param addList
     */
    private static void addUserLicGroup(DynamicObject bizRole, List<UsrGrpBusiRole> addList) {
        // 取出业务角色对应权限项
        Map<String, List<String>> appEntityMap = PermCommonUtil.getAppEntityByBizRole((Long) bizRole.getPkValue());
        if ((null == addList || addList.isEmpty()) || (null == appEntityMap || appEntityMap.isEmpty())) {
            return;
        }
        // 取出新增的用户组ID
        Set<Long> addUsrGrpIdSet = addList.stream().map(UsrGrpBusiRole::getUserGroupId).collect(Collectors.toSet());
        if (null == addUsrGrpIdSet || addUsrGrpIdSet.isEmpty()) {
            return;
        }
        // 通过用户组ID集合取出用户ID集合
        List<Long> userIdsByGroupIds = UserGroupHelper.getUserIdsByGroupIds(addUsrGrpIdSet);
        if (null == userIdsByGroupIds || userIdsByGroupIds.isEmpty()) {
            return;
        }
        // 为指定用户，根据权限项名称，调base接口 - 给用户分配授权席位
        LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(userIdsByGroupIds, appEntityMap);
    }

    /**
     * 业务角色分配用户组-日志记录
     *
     * @param op
     * @param opbtn
     * @param opItemId
     * @param opItemNumber
     * @param opItemName
     * @param diffContent
     */
    private void busiRoleAssignUg2PermLog(String op, String opbtn, Long opItemId, String opItemNumber,
                                          String opItemName, String diffContent) {
        try {
            String formNum = getModel().getDataEntityType().getName();
            String appId = AppHelper.getCurAppId(formNum, getView().getFormShowParameter().getAppId());
            String cloudId = AppHelper.getMetaAppInfo(appId).getCloudId();
            Map<String, Object> map = new HashMap<>();
            // 内容
            map.put("number", PermLogUtil.getPermLogFnumber());// 日志编号
            PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType("busi_role_assignug");
            map.put("busi_type", null == permLogBusiType ? "" : permLogBusiType.getBusiType()); // 业务类型（标识业务视图下面其中一项），如角色，组织机构等，在对应视图的标识上添加值。
            map.put("busi_from", null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc()); // 业务类型分组（业务视图在平台中的分类），如权限，组织基础等，在对应视图的标识上添加值。
            map.put("cloud_id", cloudId);
            map.put("app_id", appId);
            map.put("form_identity", formNum);
            map.put("op", op);
            map.put("opbtn", opbtn);
            map.put("interface_method", "kd.bos.permission.formplugin.BusiRoleAssignUsrGrpPlugin.busiRoleAssignUg2PermLog");
            map.put("op_item_id", opItemId);
            map.put("op_item_number", opItemNumber);
            map.put("op_item_name", opItemName);
            map.put("diff_content", diffContent);
            List<Map<String, Object>> list = new ArrayList<>();
            list.add(map);
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);
        } catch (Exception e) {
            logger.warn("BusiRoleAssignUsrGrpPlugin.busiRoleAssignUg2PermLog error, opItemNumber:{}", opItemNumber, e);
        }
    }

    /**
     * 在事务中保存可能变更的用户组与业务角色的关系
     *
     * @param bizRoleId
     * @param mayChangedUgSet
     * @throws Exception
     */
    private void save2DB(Long bizRoleId, Set<Long> mayChangedUgSet)
            throws Exception {
        try (TXHandle h = TX.required()) {
            try {
                // 1、删除业务角色已有的数据
                if (!CollectionUtils.isEmpty(mayChangedUgSet)) {
                    // The ids are joined into the IN list, so {5, 7} becomes "5,7". The caller has
                    // already returned when the set is empty.
                    Set<String> mayChangedUgStrSet = mayChangedUgSet.stream().map(String::valueOf).collect(Collectors.toSet());
                    String mayChangedUgStr = String.join(",", mayChangedUgStrSet);
                    DB.execute(DBRoute.basedata,"delete from t_perm_usrgrpbizrole where fbizroleid=? and fusrgrpid in (" + mayChangedUgStr + ")",new Object[]{bizRoleId});
                }
                // 2、插入到业务角色中对应的用户组
                EntryGrid entryGrid = this.getControl(USRGRP_ENTRY);
                EntryData entryData = entryGrid.getEntryData();
                DynamicObject[] dataEntitys = entryData.getDataEntitys();
                List<DynamicObject > saveList = new LinkedList<>();
                long currUserId = RequestContext.get().getCurrUserId();
                Date curTime = new Date();
                String fromtypedesc = "busi_role_assignug";
                // Rows come from the grid's current data, so rows deleted on this page are absent
                // and are not reinserted.
                for (DynamicObject dataEntity : dataEntitys) {
                    DynamicObject dynamicObject = dataEntity.getDynamicObject(USRGRP_ID);
                    long usrGrpId = (long) dynamicObject.getPkValue();
                    if(mayChangedUgSet.contains(usrGrpId)) {
                        DynamicObject usrGrpBizRoleObj = BusinessDataServiceHelper.newDynamicObject(MAINENTITY);
                        usrGrpBizRoleObj.set("usergroup", usrGrpId);
                        usrGrpBizRoleObj.set("bizrole", bizRoleId);
                        // Creator and modifier are both the current user, with one timestamp
                        // shared by all rows of this save.
                        usrGrpBizRoleObj.set("createrfield", currUserId);
                        usrGrpBizRoleObj.set("createdatefield", curTime);
                        usrGrpBizRoleObj.set("modifier", currUserId);
                        usrGrpBizRoleObj.set("modifytime", curTime);
                        usrGrpBizRoleObj.set("fromtypedesc", fromtypedesc);
                        saveList.add(usrGrpBizRoleObj);
                    }
                }
                // When every touched group was removed, nothing is inserted and the save call is
                // skipped.
                if (!saveList.isEmpty()) {
                    SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
                }
            } catch (Exception e) {
                logger.warn("BusiRoleAssignUsrGrpPlugin.save2DB error...", e);
                h.markRollback();
                throw new Exception(e);
            }
        }
    }



    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (CLOSECALLBACK_RETURNDATA.equals(actionId)) {
            Object returnData = e.getReturnData();
            if (!(returnData instanceof ListSelectedRowCollection)) {
                return;
            }
            ListSelectedRowCollection lsrc = (ListSelectedRowCollection) returnData;
            if (!lsrc.isEmpty()) {
                Set<Long> ugIdSet = new HashSet<>(lsrc.size());
                TableValueSetter vs = new TableValueSetter(USRGRP_ID);
                for (ListSelectedRow listSelectedRow : lsrc) {
                    Object pkValue = listSelectedRow.getPrimaryKeyValue();
                    vs.addRow(new Object[]{pkValue});
                    ugIdSet.add((Long) pkValue);
                }
                signMayChangedUgSet(ugIdSet);
                ((AbstractFormDataModel) getModel()).batchCreateNewEntryRow(USRGRP_ENTRY, vs);

            }
        }
    }



    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        if (e.getSource() instanceof FormOperate) {
            String opKey = ((FormOperate) e.getSource()).getOperateKey();
            if (opKey.equals(OP_DELETEENTRY)) {
                Set<Long> seltedUgIds = getSeltedUgIds();
                ((FormOperate) e.getSource()).getOption().setVariableValue("seltedUgIds", SerializationUtils.toJsonString(seltedUgIds));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String opKey = e.getOperateKey();
        if (opKey.equals(OP_DELETEENTRY)) {
            Object source = e.getSource();
            if (source instanceof FormOperate) {
                String seltedUgIds = ((FormOperate) source).getOption().getVariableValue("seltedUgIds");
                if (StringUtils.isNotEmpty(seltedUgIds)) {
                    List<Long> ugIdList = (List<Long>) (SerializationUtils.fromJsonString(seltedUgIds, List.class));
                    signMayChangedUgSet(new HashSet<>(ugIdList));
                }
            }
        }
    }

    /**
     * Maps the selected row indexes to the usrgrp_id of those rows. It returns an empty set when
     * nothing is selected or the grid has no data.
     */
    private Set<Long> getSeltedUgIds() {
        EntryGrid sourceEntity = this.getControl(USRGRP_ENTRY);
        int[] selectRows = sourceEntity.getSelectRows();
        if (null == selectRows || selectRows.length < 1) {
            return new HashSet<>(1);
        } else {
            Set<Long> resultSet = new HashSet<>(selectRows.length);
            DynamicObject[] dataEntitys = sourceEntity.getEntryData().getDataEntitys();
            if (null != dataEntitys && dataEntitys.length > 0) {
                for (int idx : selectRows) {
                    resultSet.add(dataEntitys[idx].getLong("usrgrp_id"));
                }
            }
            return resultSet;
        }
    }

    /**
     * Merges the given ids into the cached comma-separated set without duplicates: cache "5,7"
     * plus {7, 9} becomes the three ids 5, 7 and 9, in set order. An empty or null input leaves
     * the cache unchanged.
     */
    private void signMayChangedUgSet(Set<Long> ugIdSet) {

        if (CollectionUtils.isEmpty(ugIdSet)) {
            return;
        }

        String changedStr = getPageCache().get(BUSIROLE_PAGE_KEY_CHANGE_UGS);
        if (StringUtils.isEmpty(changedStr)) {
            String ugIdSetStr = ugIdSet.stream().map(String::valueOf).collect(Collectors.joining(","));
            getPageCache().put(BUSIROLE_PAGE_KEY_CHANGE_UGS, ugIdSetStr);
        } else {
            // Each part is trimmed before parsing; a part that is not a number would throw
            // NumberFormatException.
            Set<Long> changedSet = Arrays.asList(changedStr.split(",")).stream().map(s -> Long.parseLong(s.trim())).collect(Collectors.toSet());
            changedSet.addAll(ugIdSet);
            String afterChangedSetStr = changedSet.stream().map(String::valueOf).collect(Collectors.joining(","));
            getPageCache().put(BUSIROLE_PAGE_KEY_CHANGE_UGS, afterChangedSetStr);
        }
    }

    /**
     * Parses the cached list back into ids, returning an empty set when nothing has been recorded
     * since the last save.
     */
    private Set<Long> getMayChangedUgSet() {
        String changedSetStr = getPageCache().get(BUSIROLE_PAGE_KEY_CHANGE_UGS);
        if (StringUtils.isEmpty(changedSetStr)) {
            return new HashSet<>(1);
        }
        return Arrays.asList(changedSetStr.split(",")).stream().map(s -> Long.parseLong(s.trim())).collect(Collectors.toSet());
    }

    private void clearChangeUgSet() {
        getPageCache().remove(BUSIROLE_PAGE_KEY_CHANGE_UGS);
    }

    /**
    * 查看下一个单据某一张
    */
   private void doNext() {
       IFormView fv = this.getView();

       BillList billList = ((BillList) fv.getParentView().getControl("billlistap"));
       AbstractGrid.GridState state = billList.getEntryState();
       int currentPageIndex = state.getCurrentPageIndex();
       ListSelectedRowCollection listAllRow = billList.getCurrentListAllRowCollection();
       Object[] pkValues = listAllRow.toArray();
       List<String> pkList = new ArrayList<>();
       if (pkValues != null && pkValues.length > 0) {
           for (int i = 0; i < pkValues.length; i++) {
               pkList.add(pkValues[i].toString());
           }
       }

       DynamicObject curBizRole = (DynamicObject) getModel().getValue(BIZROLE);
       Object currPkValue = curBizRole.get("id");
       String strCurrPkValue = currPkValue.toString();
       if (StringUtils.isNotEmpty(strCurrPkValue) && pkList != null && pkList.size() > 0) {
           // If the current role is not in the list, indexOf gives -1 and index + 1 opens the
           // first row.
           int index = pkList.indexOf(strCurrPkValue);
           if (index == pkList.size() - 1) {
               String nextPk1 = String.format(ResManager.loadKDString("当前表单已是第%s页末张","BusiRoleAssignUsrGrpPlugin_7", SYSTEM_TYPE, new Object[0]), currentPageIndex);
               fv.showMessage(nextPk1);
               return;
           }
           Object nextPk = pkList.get(index + 1);
           String strNextPk = nextPk.toString();
           if (StringUtils.isNotEmpty(strNextPk)) {
               showForm(strNextPk);
           }
       }
   }

   /**
    * 查看上一个单据某一张
    */
   private void doPrevious() {
       IFormView fv = this.getView();

       BillList billList = ((BillList) fv.getParentView().getControl("billlistap"));
       AbstractGrid.GridState state = billList.getEntryState();
       int currentPageIndex = state.getCurrentPageIndex();
       ListSelectedRowCollection listAllRow = billList.getCurrentListAllRowCollection();
       Object[] pkValues = listAllRow.toArray();
       List<String> pkList = new ArrayList<>();
       if (pkValues != null && pkValues.length > 0) {
           for (int i = 0; i < pkValues.length; i++) {
               pkList.add(pkValues[i].toString());
           }
       }

       DynamicObject curBizRole = (DynamicObject) getModel().getValue(BIZROLE);
       Object currPkValue = curBizRole.get("id");
       String strCurrPkValue = currPkValue.toString();
       if (StringUtils.isNotEmpty(strCurrPkValue) && pkList != null && pkList.size() > 0) {
           int index = pkList.indexOf(strCurrPkValue);
           if (index == 0) {
               String previousPk1 = String.format(ResManager.loadKDString("当前表单已是第%s页首张","BusiRoleAssignUsrGrpPlugin_8", SYSTEM_TYPE, new Object[0]), currentPageIndex);
               fv.showMessage(previousPk1);
               return;
           }
           Object previousPk = pkList.get(Math.max(index - 1, 0));
           String strPreviousPk = previousPk.toString();
           if (StringUtils.isNotEmpty(strPreviousPk)) {
               showForm(strPreviousPk);
           }
       }
   }

    /**
     * 查看最后一个单据
     */
    private void doLast() {
        IFormView fv = this.getView();

        BillList billList = ((BillList) fv.getParentView().getControl("billlistap"));
        AbstractGrid.GridState state = billList.getEntryState();
        int currentPageIndex = state.getCurrentPageIndex();
        ListSelectedRowCollection listAllRow = billList.getCurrentListAllRowCollection();
        Object[] pkValues = listAllRow.toArray();
        List<String> pkList = new ArrayList<>();
        if (pkValues != null && pkValues.length > 0) {
            for (int i = 0; i < pkValues.length; i++) {
                pkList.add(pkValues[i].toString());
            }
        }

        DynamicObject curBizRole = (DynamicObject) getModel().getValue(BIZROLE);
        Object currPkValue = curBizRole.get("id");
        String strCurrPkValue = currPkValue.toString();
        if (StringUtils.isNotEmpty(strCurrPkValue) && pkList != null && pkList.size() > 0) {
            int index = pkList.indexOf(strCurrPkValue);
            if (index == pkList.size() - 1) {
                String nextPk1 = String.format(ResManager.loadKDString("当前表单已是第%s页末张","BusiRoleAssignUsrGrpPlugin_7", SYSTEM_TYPE, new Object[0]), currentPageIndex);
                fv.showMessage(nextPk1);
                return;
            }
            Object lastPk = pkList.get(pkList.size() - 1);
            String strLastPk = lastPk.toString();
            if (StringUtils.isNotEmpty(strLastPk)) {
                showForm(strLastPk);
            }
        }
    }

    /**
     * 查看第一个单据
     */
    private void doFirst() {
        IFormView fv = this.getView();

        BillList billList = ((BillList) fv.getParentView().getControl("billlistap"));
        AbstractGrid.GridState state = billList.getEntryState();
        int currentPageIndex = state.getCurrentPageIndex();
        ListSelectedRowCollection listAllRow = billList.getCurrentListAllRowCollection();
        Object[] pkValues = listAllRow.toArray();
        List<String> pkList = new ArrayList<>();
        if (pkValues != null && pkValues.length > 0) {
            for (int i = 0; i < pkValues.length; i++) {
                pkList.add(pkValues[i].toString());
            }
        }

        DynamicObject curBizRole = (DynamicObject) getModel().getValue(BIZROLE);
        Object currPkValue = curBizRole.get("id");
        String strCurrPkValue = currPkValue.toString();
        if (StringUtils.isNotEmpty(strCurrPkValue) && pkList != null && pkList.size() > 0) {
            int index = pkList.indexOf(strCurrPkValue);
            if (index == 0) {
                String previousPk1 = String.format(ResManager.loadKDString("当前表单已是第%s页首张","BusiRoleAssignUsrGrpPlugin_8", SYSTEM_TYPE, new Object[0]), currentPageIndex);
                fv.showMessage(previousPk1);
                return;
            }
            Object firstPk = pkList.get(0);
            String strFirstPk = firstPk.toString();
            if (StringUtils.isNotEmpty(strFirstPk)) {
                showForm(strFirstPk);
            }
        }
    }

    /**
     * Builds the target page id by replacing the first segment of the current one with the new
     * role id, for example "123-xyz" becomes "456-xyz". An already open view with that id is
     * brought forward. Otherwise the current show parameter is reused to reopen in the same form,
     * and afterCreateNewData then loads the new role through the "id" parameter.
     */
    public void showForm(String bizRoleId) {
        FormShowParameter param = this.getView().getFormShowParameter();
        String pageId = this.getView().getPageId();
        String[] pageIdSplit = pageId.split("-");
        String oldBizRoleId = pageIdSplit[0];
        pageIdSplit[0] = bizRoleId;
        String newPageId = String.join("-", pageIdSplit);
        IFormView newFv = this.getView().getView(newPageId);
        if (newFv != null) {
            PermCommonUtil.redirectToExistedPage(newPageId, this.getView());
        } else {
            param.getOpenStyle().setShowType(ShowType.InCurrentForm);
            param.setCustomParam("id", Long.valueOf(bizRoleId));
            param.setPageId(newPageId);
            // The old role's mutex is released only in EDIT status, because only then was it
            // acquired.
            if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
                PermCommonUtil.releasOneMutex(oldBizRoleId, OPERKEY_DONOTHING_BIZROLEASSIGNUSRGRP, "perm_busirole", OPERKEY_DONOTHING_BIZROLEASSIGNUSRGRP);
            }
            // 添加可编辑互斥
            DynamicObject dyn = BusinessDataServiceHelper.loadSingle(Long.valueOf(bizRoleId), "perm_busirole", "number");
            // A missing record gives an empty number instead of failing before the mutex request.
            String dataObjNumber = null == dyn ? "" : dyn.getString("number");

            boolean require = PermCommonUtil.requireOneMutex(bizRoleId, dataObjNumber, OPERKEY_DONOTHING_BIZROLEASSIGNUSRGRP, "perm_busirole",
                    OPERKEY_DONOTHING_BIZROLEASSIGNUSRGRP, true, "default");


            // With the mutex the new role opens editable and its id is cached for release. Without
            // it the user is told that the role is locked and the form opens read-only.
            if (require) {// 申请到互斥
                this.getPageCache().put("mutext_mainObjId", bizRoleId);
                this.getView().setStatus(OperationStatus.EDIT);
            } else {
                this.getView().showMessage(ConstantsHelper.getDesc_MutextValidator());
                this.getView().setStatus(OperationStatus.VIEW);
            }
            this.getView().showForm(param);
        }
    }
}
