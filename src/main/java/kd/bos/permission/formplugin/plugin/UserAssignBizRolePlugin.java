/*
 * Backs a form where a super or admin user picks one user and edits that user's business roles,
 * each with optional start and end times. Opening the form loads the user's current assignments
 * into the bizrole entry. Toolbar and F7 listeners add roles but hide disabled ones and ones
 * already chosen. propertyChanged either checks the dates or reopens the form in place for another
 * user, moving the edit mutex along with it. Saving waits for a client callback, then clears and
 * rebinds all roles in one transaction, writes logs and refreshes caches and license groups. The
 * user switch, save and release all depend on two things: a three-part '|' page id whose third
 * part is the user id, and the page-cache key mutext_mainObjId, which holds the locked user.
 */
package kd.bos.permission.formplugin.plugin;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.BizRoleInfo;
import kd.bos.permission.cache.BizRoleService;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.preOpenPermFormCheck;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.log.helper.PermBusiRoleLogHelper;
import kd.bos.permission.log.helper.PermDirectLogHelper;
import kd.bos.permission.log.helper.PermRoleLogHelper;
import kd.bos.permission.log.model.LogBusiRole;
import kd.bos.permission.log.model.LogCommonRole;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

/**
 * 用户分配业务角色的单据插件。
 */
public class UserAssignBizRolePlugin extends AbstractFormPlugin implements preOpenPermFormCheck {


    /**
     * Used as both the mutex name and the operation key in every requireOneMutex and
     * releasOneMutex call, so locking and unlocking must pass the same value.
     */
    private static final String ASSIGN_BIZROLE = "assignbizrole";
    /**
     * 类名称
     */
    private final static String CLASS_NAME = "UserAssignBizRolePlugin";

    /**
     * 日志
     */
    private final static Log logger = LogFactory.getLog(UserAssignBizRolePlugin.class);

    /**
     * 实体名称
     */
    public final static String ENTITYNAME = "perm_userbizrole";

    /**
     * 工具栏1Key
     */
    public final static String TOOLBARMAIN = "maintoolbar";
    /**
     * 保存按钮
     */
    public final static String BARITEM_SAVE = "baritem_save";

    /**
     * 选定的用户
     */
    public final static String SELECTED_USER = "user";

    /**
     * 工具栏2Key
     */
    public final static String BIZROLETOOLBAR = "bizroletoolbar";

    /**
     * 业务角色分录
     */
    public final static String BIZROLE_ENTRY = "bizrole_entry";

    /**
     * 新增业务角色按钮
     */
    public final static String ADD_BIZROLE = "add_bizrole";

    /**
     * 业务角色字段
     */
    public final static String BIZROLE = "bizrole";

    /**
     * 生效时间
     */
    public final static String STARTTIME = "starttime";
    /**
     * 失效时间
     */
    public final static String ENDTIME = "endtime";
    /**
     * 退出确认框的回调id
     */
    public final static String CALLBACKID_UPDATE_CHECK = "continue_close";

    /**
     * 弹出新增业务角色的回调
     */
    private static final String CLSCALLBCKID_ADDBIZROLE = "CloseCallBackId_addBizRole";

    /**
     * 关闭页面前点击保存时属性改变事件是否有误
     */
    private static final String PROPERTY_CHANGED_ERROR = "propertyChangedError";

    /**
     * 保存前用户已分配的业务角色
     */
    private List<LogBusiRole> preBizRole = null;

    /**
     * The time columns are hidden only when validity times are disabled. The same
     * isEnableValidateTime switch later decides whether loading, filling and saving touch those
     * two fields at all.
     */
    @Override
    public void initialize() {
        super.initialize();
        //环境不支持生效时间/失效时间，则隐藏
        if (!PermCommonUtil.isEnableValidateTime()) {
            this.getView().setVisible(Boolean.FALSE, STARTTIME, ENDTIME);
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The view is captured once here so the anonymous add-role listener can show the role list
        // through it.
        IFormView currentView = getView();
        //主工具栏注册保存事件
        this.addItemClickListeners(TOOLBARMAIN);

        Toolbar bizroletoolbar = this.getControl(BIZROLETOOLBAR);
        //业务角色工具栏点击事件
        bizroletoolbar.addItemClickListener(new ItemClickListener() {
            @Override
            public void itemClick(ItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                if (ADD_BIZROLE.equals(itemKey)) {
                    // Opens a multi-select list of perm_busirole. The close callback id sends the
                    // chosen rows to closedCallBack, which appends them to the entry.
                    ListShowParameter lsp = ShowFormHelper.createShowListForm("perm_busirole", true);
                    lsp.setCloseCallBack(new CloseCallBack(UserAssignBizRolePlugin.this, CLSCALLBCKID_ADDBIZROLE));
                    // Limits the list to enabled roles that are not yet in the entry, so picking
                    // from it cannot add a duplicate row.
                    remainBizRoleId(lsp);
                    currentView.showForm(lsp);

                }
            }
        });
        //业务角色F7选择前事件,限定业务角色只能启用业务角色
        BasedataEdit bde = this.getControl(BIZROLE);
        bde.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent e) {
                // The role column's F7 gets the same enabled and not-yet-chosen filters as the add
                // button.
                ListShowParameter lsp = (ListShowParameter) e.getFormShowParameter();
                remainBizRoleId(lsp);

            }
        });
        //用户F7选择前事件，排除机器人用户
        BasedataEdit user = this.getControl(SELECTED_USER);
        user.addBeforeF7SelectListener(new BeforeF7SelectListener() {

            @Override
            public void beforeF7Select(BeforeF7SelectEvent e) {

                ListShowParameter lsp = (ListShowParameter) e.getFormShowParameter();
                List<Long> robotIds = PermCommonUtil.getRobotIds();
                // Robot users are removed from the user picker. saveInfo also refuses roles for a
                // robot user if one is already selected.
                e.getCustomQFilters().add(new QFilter("id", "not in", robotIds));
            }
        });


    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first entry of the change set is read, so rowIndex, newValue and oldValue
        // describe a single cell.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        String propName = e.getProperty().getName();
        if (propName.equals(SELECTED_USER)) {
            //用户清除，恢复原值
            if (newValue == null) {
                // Clearing the user is undone by writing the old value back. The dirty flag is
                // reset because the restore is not a real edit.
                if (oldValue != null) {
                    this.getModel().setValue(e.getProperty().getName(), oldValue);
                    this.getModel().setDataChanged(false);
                }
            } else {
                //用户赋予新值，判断是否是admin账号
                boolean canSwitchToAnotherUser = false;
                Long newUserId = ((DynamicObject) newValue).getLong("id");
                String paramUserNum = ((DynamicObject) newValue).getString("number");
                // Id 1 is treated as the admin account, and the form cannot switch to it. The old
                // user is restored, unless the form was already on id 1, in which case nothing
                // happens.
                if (newUserId.equals(1L)) {
                    //原值也是admin账号时不做处理，否则恢复原值，不允许切换到admin账号
                    if (oldValue != null) {
                        Long oldUserId = ((DynamicObject) oldValue).getLong("id");
                        if (oldUserId.equals(1L)) {
                            return;
                        }
                    }
                    this.getModel().setValue(SELECTED_USER, oldValue);
                } else {
                    canSwitchToAnotherUser = true;
                }
                //切换到新用户的页面
                if (canSwitchToAnotherUser) {
                    // The current form's own show parameter is reused, so the reopened page keeps
                    // its settings except for page id, status and paramUserId.
                    FormShowParameter param = getView().getFormShowParameter();
                    String pageId = getView().getPageId();
                    // The page id holds the user id as its third '|'-separated part. For example,
                    // a|b|42 becomes a|b|57 when switching to user 57, which gives each user one
                    // page id for this form.
                    String[] pageIdSplit = pageId.split("\\|");
                    String oldUserId = pageIdSplit[2];
                    pageIdSplit[2] = String.valueOf(newUserId);
                    String newPageId = String.join("|", pageIdSplit);
                    // Looks up a page that is already open for the target user, using the derived
                    // page id.
                    IFormView newFv = getView().getView(newPageId);
                    if (newFv != null) {
                        //新用户的页面已打开：恢复当前页面的用户，关闭当前页面并激活已打开的页面
                        this.getModel().setValue(SELECTED_USER, oldUserId);
                        this.getModel().setDataChanged(false);
                        this.getView().close();
                        // The page already open for the target user is activated and sent to the
                        // client through this view.
                        newFv.activate();
                        getView().sendFormAction(newFv);
                    } else {
                        // When no such page exists, the same form is shown again inside the
                        // current one under the new page id.
                        param.getOpenStyle().setShowType(ShowType.InCurrentForm);
                        param.setPageId(newPageId);
                        //编辑状态下，释放原用户的锁
                        if (getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
                            // The mutex is held on the user recorded in mutext_mainObjId after an
                            // earlier switch, or otherwise on the user from the page id, so that
                            // user's lock is the one released.
                            String cachedMutexUserId = getPageCache().get("mutext_mainObjId");
                            String releaseUserId = cachedMutexUserId != null ? cachedMutexUserId : oldUserId;
                            PermCommonUtil.releasOneMutex(releaseUserId, ASSIGN_BIZROLE, "bos_usergroup_user", ASSIGN_BIZROLE);
                        }
                        //为新用户申请锁，申请失败则以查看状态打开
                        boolean require = PermCommonUtil.requireOneMutex(String.valueOf(newUserId), paramUserNum, ASSIGN_BIZROLE, "bos_usergroup_user", ASSIGN_BIZROLE, true, "default");
                        // If the lock is granted, it is recorded in the page cache for later
                        // release and the form opens editable. If it is refused, the mutex message
                        // is shown and the form opens in view status.
                        if (require) {
                            getPageCache().put("mutext_mainObjId", String.valueOf(newUserId));
                            getView().setStatus(OperationStatus.EDIT);
                        } else {
                            getView().showMessage(ConstantsHelper.getDesc_MutextValidator());
                            getView().setStatus(OperationStatus.VIEW);
                        }
                        //传入新用户id，在当前页面重新打开
                        param.setCustomParam("paramUserId", String.valueOf(newUserId));
                        // afterCreateNewData reads paramUserId to load the new user's assignments,
                        // so it must be set before showForm.
                        this.getView().showForm(param);
                        this.getModel().setDataChanged(false);
                    }
                }
            }
        } else if (STARTTIME.equals(propName) || ENDTIME.equals(propName)) {
            // This flag marks the change caused by this method putting an old date back after a
            // failed check. It is used up once, so the restore itself is not validated again.
            if (getPageCache().get("pgCache_skipSetDate") != null) {
                getPageCache().remove("pgCache_skipSetDate");
                return;
            }
            // Each new check clears any earlier error. A failed check leaves
            // PROPERTY_CHANGED_ERROR set, so the next save click is skipped once and the flag is
            // cleared in clientCallBack.
            getPageCache().remove(PROPERTY_CHANGED_ERROR);
            boolean validateResult = dateValidate(rowIndex, propName, newValue);
            if (!validateResult) {
                getPageCache().put(PROPERTY_CHANGED_ERROR, Boolean.TRUE.toString());
                getPageCache().put("pgCache_skipSetDate", "true");
                // Reverting the cell fires propertyChanged again for the same cell, and the skip
                // flag set just above absorbs that call.
                this.getModel().setValue(propName, oldValue, rowIndex);
            }
        }
    }

    /**
     * 功能描述: 设置生效时间/失效时间时日期校验逻辑
     *
     * @param rowIndex：分录-行号
     * @param property：日期字段
     * @param newValue：新值
     */
    private boolean dateValidate(int rowIndex, String property, Object newValue) {
        // Returns false and shows a notice naming the 1-based row (rowIndex 0 is shown as row 1)
        // when the pair is out of order. A missing value on either side always passes.
        if (STARTTIME.equals(property)) {
            Date newStartTime = (Date) newValue;
            Date endTime = (Date) getModel().getValue(ENDTIME, rowIndex);
            if (null == newStartTime || endTime == null) {
                return true;
            }
            // Equal times are rejected too: a start equal to the row's end gives compareTo 0 and
            // fails.
            if (newStartTime.compareTo(endTime) >= 0) {

                String error = String.format(ResManager.loadKDString("第%1$s行的“生效时间”需小于“失效时间”。", "BizRoleAssignUserPlugin_19", "bos-permission-formplugin", new Object[0]), rowIndex + 1);
                getView().showErrorNotification(error);
                return false;
            }
        } else {
            Date newEndTime = (Date) newValue;
            if (null == newEndTime) {
                return true;
            }
            // The end time must first be after the current moment. Only then is it compared with
            // the start, and a null start lets it pass.
            if (newEndTime.before(new Date())) {

                String error = String.format(ResManager.loadKDString("第%1$s行的“失效时间”需大于当前时间。", "BizRoleAssignUserPlugin_18", "bos-permission-formplugin", new Object[0]), rowIndex + 1);
                getView().showErrorNotification(error);
                return false;
            }
            Date startTime = (Date) getModel().getValue(STARTTIME, rowIndex);
            if (startTime == null) {
                return true;
            }
            // Mirrors the start check, so an end equal to the start also fails.
            if (newEndTime.compareTo(startTime) <= 0) {
                String error = String.format(ResManager.loadKDString("第%1$s行的“失效时间”需大于“生效时间”。", "BizRoleAssignUserPlugin_20", "bos-permission-formplugin", new Object[0]), rowIndex + 1);
                getView().showErrorNotification(error);
                return false;
            }
        }
        return true;
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {

        super.closedCallBack(e);
        String actionId = e.getActionId();
        // Only the add-role list's close with a selection is handled. Any other return data adds
        // nothing.
        if (CLSCALLBCKID_ADDBIZROLE.equals(actionId) && e.getReturnData() instanceof ListSelectedRowCollection) {
            //新增业务角色返回值
            List<Object[]> selectedRowIds = new ArrayList<Object[]>(10);
            ListSelectedRowCollection selectRows = (ListSelectedRowCollection) e.getReturnData();
            for (ListSelectedRow row : selectRows) {
                Long bizRoleID = (Long) row.getPrimaryKeyValue();
                // Each row becomes a one-element array holding just the id, so fillBizRoleList
                // leaves the time columns empty for newly added roles.
                selectedRowIds.add(new Object[]{bizRoleID});
            }
            fillBizRoleList(selectedRowIds);
        }

    }


    /**
     * 初始化数据后，触发的事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // paramUserId is a string id set by whoever opened the form, or by propertyChanged when
        // switching users. Long.valueOf below needs it to be numeric.
        String userID = (String) getView().getFormShowParameter().getCustomParam("paramUserId");
        this.getModel().setValue(SELECTED_USER, userID);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        OperationStatus status = fsp.getStatus();
        // In edit status the user is registered as being edited. release removes that mark when
        // the page closes.
        if (OperationStatus.EDIT.equals(status)) {
            UserHelper.addEditingPermUserId(Lists.newArrayList(userID));
        }

        //查询用户已经分配的业务角色
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        List<Object[]> bizRoleList = new ArrayList<Object[]>(100);
        String selectFields = "bizrole.id";
        //只有当环境支持生效时间/失效时间字段，才需要查询这两个字段
        if (enableValidateTime) {
            selectFields += ",starttime,endtime";
        }
        // try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(CLASS_NAME + ".afterCreateNewData",
                ENTITYNAME,
                selectFields,
                new QFilter[]{new QFilter(SELECTED_USER, "=", Long.valueOf(userID))},
                "bizrole.id desc")) {
            while (queryDataSet.hasNext()) {
                Row row = queryDataSet.next();
                Long roleID = row.getLong("bizrole.id");
                if (enableValidateTime) {
                    Date startTime = row.getDate(STARTTIME);
                    Date endTime = row.getDate(ENDTIME);
                    bizRoleList.add(new Object[]{roleID, startTime, endTime});
                } else {
                    bizRoleList.add(new Object[]{roleID});
                }

            }
        }
        fillBizRoleList(bizRoleList);

    }

    /**
     * 功能描述: 赋值到分录里
     *
     * @param bizRoleList:
     */
    private void fillBizRoleList(List<Object[]> bizRoleList) {
        // Rows are always appended after any already in the entry, and existing rows are never
        // cleared. Duplicates from the add list are avoided only by remainBizRoleId's filter.
        if (bizRoleList == null || bizRoleList.isEmpty()) {
            return;
        }

        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();

        // Values are set while the model is between beginInit and endInit. The entry is refreshed
        // on the client once, at the end, with updateView.
        this.getModel().beginInit();
        //设置分录中的业务角色
        for (int i = 0; i < bizRoleList.size(); i++) {
            int newEntryRow = this.getModel().createNewEntryRow(BIZROLE_ENTRY);
            this.getModel().setEntryCurrentRowIndex(BIZROLE_ENTRY, newEntryRow);
            this.getModel().setValue(BIZROLE, bizRoleList.get(i)[0], newEntryRow);

            if (enableValidateTime) {
                //设置生效时间
                if (bizRoleList.get(i).length > 1 && bizRoleList.get(i)[1] != null) {
                    this.getModel().setValue(STARTTIME, bizRoleList.get(i)[1], newEntryRow);
                }
                //设置失效时间
                if (bizRoleList.get(i).length > 2 && bizRoleList.get(i)[2] != null) {
                    this.getModel().setValue(ENDTIME, bizRoleList.get(i)[2], newEntryRow);
                }
            }
        }
        this.getModel().endInit();
        this.getView().updateView(BIZROLE_ENTRY);
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Saving does not run here. The click asks the client for an async callback named
        // baritem_save, and the save happens in clientCallBack, where a date error flagged by
        // propertyChanged can stop it.
        if (BARITEM_SAVE.equals(itemKey)) {
            //注册服务端回调
            IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
            Map<String, Object> param = new HashMap<>(8);
            param.put("name", BARITEM_SAVE);
            param.put("duration", 0);
            // 只有设置为true，才可触发
            param.put("async", Boolean.TRUE);
            proxy.addAction("addClientCallBack", param);

        }

    }


    /**
     * 客户端回调，执行保存
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        if (BARITEM_SAVE.equals(e.getName())) {
            //如果属性改变事件出错，不执行保存
            if (getPageCache().get(PROPERTY_CHANGED_ERROR) == null) {
                this.saveInfo();
            } else {
                getPageCache().remove(PROPERTY_CHANGED_ERROR);
            }
        }
    }


    /**
     * Reads the selected user and checks it is enabled, refuses roles for robot users, and gathers
     * the entry. It then replaces the user's whole assignment inside one transaction and
     * afterwards refreshes caches, rights and license groups.
     */
    private void saveInfo() {
        IDataModel dataModel = this.getModel();
        DynamicObject userObj = (DynamicObject) dataModel.getValue(SELECTED_USER);
        Long userID = userObj.getLong("id");

        // Only a real id, neither null nor 0, goes through the enabled check, which carries the
        // "user disabled" message.
        if (null != userID && !Objects.equals(0L, userID)) {
            PermCommonUtil.checkUserEnable(userID,
                    ResManager.loadKDString("该用户使用状态已被禁用，保存失败。", "UserGroupTreeListPlugin_47", "bos-permission-formplugin", new Object[0]));
        }

        String userName = userObj.getString("name");
        String userNumber = userObj.getString("number");

        String formNum = dataModel.getDataEntityType().getName();
        //收集分录中的业务角色id
        Set<Long> bizRoleIds = new HashSet<Long>(16);
        //记录业务角色及生效时间、失效时间的map
        Map<Long, Object[]> assignInfo = new HashMap<Long, Object[]>();
        //获取业务角色分录的值
        DynamicObjectCollection bizroleCol = dataModel.getEntryEntity(BIZROLE_ENTRY);
        //判断机器人用户不可以分配业务角色
        List<Long> robotIds = PermCommonUtil.getRobotIds();
        // A robot user is rejected only when the entry has rows. With an empty entry the save
        // continues and clears that user's roles.
        if (robotIds.contains(userID) && bizroleCol.size() > 0) {
            getView().showErrorNotification(ResManager.loadKDString("“机器人用户”不可通过“业务角色”进行授权。",
                    "UserAssignBizRolePlugin_0",
                    "bos-permission-formplugin", new Object[0]));
            return;
        }
        //收集业务角色id及生效时间、失效时间
        modifyDate(bizroleCol, bizRoleIds, assignInfo);
        String langStr = RequestContext.get().getLang().name();
        // The roles held before saving are stored in preBizRole so cancelShowFormRights can
        // compare them with the roles after saving.
        preBizRole = PermDirectLogHelper.getBusiRoleList(userID, langStr);
        // All database changes below share one transaction. Any exception, including the
        // KDExceptions thrown when clearing or binding fails, lands in the catch, which logs the
        // failure and marks the transaction for rollback.
        try (TXHandle h1 = TX.required()) {
            try {
                String preData = "";
                if (PermCommonUtil.isEnablePermLog()) {
                    preData = PermDirectLogHelper.userAssignBusiRoleSaveImage(userID, langStr, false);
                }
                //先清除原有的业务角色
                boolean clearResult = BizRoleService.clearBizRoleUserBundingByUserId(userID, new StringBuilder());
                String errorInfo = ResManager.loadKDString("用户分配业务角色失败", "UserAssignBizRolePlugin_2", "bos-permission-formplugin", new Object[0]);
                if (!clearResult) {
                    throw new KDException(new ErrorCode(CLASS_NAME, errorInfo), new Object[]{errorInfo});
                }
                //再分配新的业务角色
                if (!assignInfo.isEmpty()) {
                    boolean saveResult = BizRoleService.userBundleBizRole(userID, assignInfo, new StringBuilder());
                    if (!saveResult) {
                        throw new KDException(new ErrorCode(CLASS_NAME, errorInfo), new Object[]{errorInfo});
                    }
                }
                //用户分配业务角色保存添加镜像日志
                if (PermCommonUtil.isEnablePermLog()) {
                    // The after image is taken inside the same transaction, so preData and
                    // afterData bracket exactly this save.
                    String afterData = PermDirectLogHelper.userAssignBusiRoleSaveImage(userID, langStr, true);
                    String opbtn = ConstantsHelper.getSave();
                    userAssignBusiRoleSave2PermLog(BARITEM_SAVE, opbtn, String.valueOf(userID), userNumber, userName, preData, afterData);
                }

                String curLogAppId = AppHelper.getCurAppId(formNum, getView().getFormShowParameter().getAppId());
                MultiLangEnumBridge opNameLangEnumBridge = new MultiLangEnumBridge("用户分配业务角色",
                        "UserAssignBizRolePlugin_4", "bos-permission-formplugin");
                MultiLangEnumBridge opDescLangEnumBridge = new MultiLangEnumBridge("对用户：%1$s (id = %2$s) 分配业务角色，操作成功。",
                        "UserAssignBizRolePlugin_13",
                        "bos-permission-formplugin");
                String[] opDescParam = new String[]{userName, String.valueOf(userID)};
                String oldOpDescription = String.format(ResManager.loadKDString("对用户：%1$s (id = %2$s) 分配业务角色，操作成功。",
                        "UserAssignBizRolePlugin_13",
                        "bos-permission-formplugin", new Object[0]), userName, String.valueOf(userID));
                // Writes the success operation log with result "1" under the form's entity name.
                // The failure branch writes "0" under ENTITYNAME instead.
                PermCommonUtil.addLog(null, null, formNum, userNumber, "1", "save",
                        opNameLangEnumBridge, opDescLangEnumBridge, opDescParam, oldOpDescription, null,
                        null, curLogAppId);
                getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "UserAssignBizRolePlugin_6", "bos-permission-formplugin", new Object[0]));
                //数据已经保存，需将模型中标记改为false，否则提示"数据已经更改是否退出"的提示）
                getModel().setDataChanged(false);
                //清除userHasPermDimObjCache
                UserHasPermDimObjCache.removeCache(userID);
                // License groups are updated on a pool thread that carries the request context. It
                // uses the role ids gathered from the entry.
                ThreadPools.executeOnceIncludeRequestContext(CLASS_NAME, () -> {
                    asyncLicGroupByBizAppAndBizObj(userID, bizRoleIds);
                });
                // All permission caches are cleared. When change notices are enabled, the user's
                // shown form and data rights are also cancelled.
                CacheMrg.clearAllCache();
                if (PermCommonUtil.isEnableAuthorityChangeNotice()) {
                    cancelShowFormRights(userID, langStr);
                }
            } catch (Exception ex) {
                logger.error(ex);
                String curLogAppId = AppHelper.getCurAppId(ENTITYNAME, getView().getFormShowParameter().getAppId());
                MultiLangEnumBridge opNameLangEnumBridge = new MultiLangEnumBridge("用户分配业务角色",
                        "UserAssignBizRolePlugin_4", "bos-permission-formplugin");
                MultiLangEnumBridge opDescLangEnumBridge = new MultiLangEnumBridge("对用户：%1$s (id = %2$s) 分配业务角色，操作失败。",
                        "UserAssignBizRolePlugin_14",
                        "bos-permission-formplugin");
                String[] opDescParam = new String[]{userName, String.valueOf(userID)};
                String oldOpDescription = String.format(ResManager.loadKDString("对用户：%1$s (id = %2$s) 分配业务角色，操作失败。",
                        "UserAssignBizRolePlugin_14",
                        "bos-permission-formplugin", new Object[0]), userName, String.valueOf(userID));
                PermCommonUtil.addLog(null, null, ENTITYNAME, userNumber, "0", "save",
                        opNameLangEnumBridge, opDescLangEnumBridge, opDescParam, oldOpDescription, null,
                        null, curLogAppId);

                // Rollback is only marked here. The transaction ends when the handle closes at the
                // end of the try-with-resources.
                h1.markRollback();
                getView().showErrorNotification(ResManager.loadKDString("保存失败。", "UserAssignBizRolePlugin_9", "bos-permission-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Rows without a role are skipped. Both outputs are keyed by role id, so if the same role
     * appears twice the set keeps one id and the later row's times replace the earlier ones. With
     * times disabled, each value is an empty array.
     */
    private void modifyDate(DynamicObjectCollection bizroleCol, Set<Long> bizRoleIds, Map<Long, Object[]> assignInfo) {
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        for (DynamicObject object : bizroleCol) {

            DynamicObject dynamicObject = object.getDynamicObject(BIZROLE);
            if (dynamicObject == null) {
                continue;
            }

            Long objId = dynamicObject.getLong("id");

            bizRoleIds.add(objId);

            //环境支持生效时间、失效时间才收集两个字段
            if (enableValidateTime) {
                Date startTime = object.getDate(STARTTIME);
                Date endTime = object.getDate(ENDTIME);
                assignInfo.put(objId, new Object[]{startTime, endTime});
            } else {
                assignInfo.put(objId, new Object[]{});
            }

        }
    }

    /**
     * Cancels the user's shown form rights, then limits the data-right cancellation to entities
     * touched by roles that changed. LogBusiRole.logCompare of preBizRole and the current roles
     * gives the changed business roles. Their enabled common roles supply data-rule app|entity
     * keys.
     */
    private void cancelShowFormRights(Long userID, String langStr) {
        List<Long> userIds = new ArrayList<>(10);
        userIds.add(userID);
        FormConfigFactory.cancelShowFormRights(userIds);
        List<LogBusiRole> afterBizRole = PermDirectLogHelper.getBusiRoleList(userID, langStr);

        List<LogBusiRole> diffBizRole = LogBusiRole.logCompare(preBizRole, afterBizRole);
        if (!CollectionUtils.isEmpty(diffBizRole)) {
            Set<String> appEntityAllSet = new HashSet<>(16);
            Set<LogCommonRole> commonRoles = new HashSet<>(16);
            Set<String> roleIds = new HashSet<>(16);
            //获取变动业务角色下启用的通用角色
            for (LogBusiRole bizRole : diffBizRole) {
                List<LogCommonRole> commonRoleList = PermBusiRoleLogHelper.getCommonRoleList(Long.parseLong(bizRole.getBizRoleId()), langStr);
                // Only common roles whose enable value is "1" are kept.
                Set<LogCommonRole> enabledCommonRoles = commonRoleList.stream().filter(x -> "1".equals(x.getEnable())).collect(Collectors.toSet());
                commonRoles.addAll(enabledCommonRoles);
            }
            for (LogCommonRole commonRole : commonRoles) {
                roleIds.add(commonRole.getRoleId());
            }
            //获取通用角色的数据权限
            for (String roleId : roleIds) {
                appEntityAllSet.addAll(PermRoleLogHelper.getNewDataRule(roleId, langStr).getNewDRAppEntitySet());
            }
            if (!CollectionUtils.isEmpty(appEntityAllSet)) {
                List<Map<String, String>> appEntityAllList = appEntityAllSet.stream().map(x -> {
                    // Each key is split at the first '|' only, so A|E|X gives the single-entry map
                    // {A: E|X}. Each key produces its own map in the list.
                    String[] split = x.split("\\|", 2);
                    Map<String, String> map = new HashMap<>(2);
                    map.put(split[0], split[1]);
                    return map;
                }).collect(Collectors.toList());
                FormConfigFactory.cancelShowFormDataRights(userIds, appEntityAllList);
            }
        }
    }

    /**
     * Builds one PERM-type log record holding the before and after images and passes it to
     * BDLogHelper. Any exception is logged as a warning and not rethrown, so logging never fails
     * the save.
     */
    private void userAssignBusiRoleSave2PermLog(String op, String opbtn, String opItemId, String opItemNumber, String opItemName, String preData, String afterData) {
        try {
            String formNum = this.getModel().getDataEntityType().getName();
            String appId = AppHelper.getCurAppId(formNum, getView().getFormShowParameter().getAppId());
            String cloudId = AppHelper.getMetaAppInfo(appId).getCloudId();
            Map<String, Object> map = new HashMap<>();
            map.put("number", PermLogUtil.getPermLogFnumber());
            PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType("userassignbusirole_save");
            // If no business type is found, busi_from and busi_type are empty strings.
            map.put("busi_from", null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
            map.put("busi_type", null == permLogBusiType ? "" : permLogBusiType.getBusiType());
            map.put("cloud_id", cloudId);
            map.put("app_id", appId);
            map.put("form_identity", formNum);
            map.put("op", op);
            map.put("opbtn", opbtn);
            map.put("interface_method", "kd.bos.permission.formplugin.plugin.UserAssignBizRolePlugin.userAssignBusiRoleSave2PermLog");
            map.put("op_item_id", opItemId);
            map.put("op_item_number", opItemNumber);
            map.put("op_item_name", opItemName);
            map.put("pre_data", preData);
            map.put("after_data", afterData);
            List<Map<String, Object>> list = new ArrayList<>();
            list.add(map);
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);
        } catch (Exception e) {
            logger.warn("UserAssignBizRolePlugin.userAssignBusiRoleSave2PermLog error, opItemNumber:{}",
                    opItemNumber, e);
        }
    }

    /**
     * Runs on a pool thread. For each role it loads perm_bizrole, collects the role's common role
     * ids, and adds the role's own app-to-entity perms to allowAppEntityMap. It then adds the
     * entities granted to those common roles in t_perm_rolepermdetial and passes the merged map to
     * LicenseServiceHelper. An empty role set or an empty map sends nothing.
     */
    private static void asyncLicGroupByBizAppAndBizObj(Long userid, Set<Long> bizRoleIds) {
        if (bizRoleIds == null || bizRoleIds.isEmpty()) {
            return;
        }
        Set<String> commonRoleIds = new HashSet<>(16);
        Map<String, List<String>> allowAppEntityMap = new HashMap<>(16);
        for (Long bizRoleId : bizRoleIds) {
            DynamicObject bizRoleObj = BusinessDataServiceHelper.loadSingle(bizRoleId, "perm_bizrole");
            DynamicObjectCollection bizRoleCommRoleDoc = bizRoleObj.getDynamicObjectCollection("bizrolecomrole");
            bizRoleCommRoleDoc.stream().forEach(bizRoleCommRole -> {
                            commonRoleIds.add(bizRoleCommRole.getDynamicObject("role").getString("id"));
            }
                    );
            List<BizRoleInfo.BizRolePerm> bizRolePermList = BizRoleService.getBizRolePermByBizRoleId(bizRoleId);
            bizRolePermList.stream().forEach(bizRolePerm -> {
                // computeIfAbsent together with contains keeps each entity id once per app. For
                // example, two roles that both grant entity E under app A give A -> [E].
                List<String> entityTypeIdlist = allowAppEntityMap.computeIfAbsent(bizRolePerm.getBizappid(), k -> new ArrayList<>(16));
                if (!entityTypeIdlist.contains(bizRolePerm.getEntitytypeid())) {
                    entityTypeIdlist.add(bizRolePerm.getEntitytypeid());
                }
            });
        }

        List<String> commonRoleIdList = new java.util.ArrayList<String>();
        commonRoleIdList.addAll(commonRoleIds);
        if (!commonRoleIdList.isEmpty()) {
            StringBuilder roleFunSB = new StringBuilder("select distinct rpd.fbizappid,rpd.fentitytypeid ");
            roleFunSB.append(" from t_perm_rolepermdetial rpd ");
            // The common role ids are quoted and joined into the IN list, so ids 7 and 9 give
            // '7','9'.
            String commonRoleIdStr = "'" + String.join("','", commonRoleIdList) + "'";
            roleFunSB.append(" where rpd.froleid in(").append(commonRoleIdStr).append(")");
            DB.query(DBRoute.permission, roleFunSB.toString(), (rs) -> {
                while (rs.next()) {
                    String appid = rs.getString("fbizappid");
                    String entityTypeID = rs.getString("fentitytypeid");
                    List<String> entityTypeIdlist = allowAppEntityMap.computeIfAbsent(appid, k -> new ArrayList<>(16));
                    if (!entityTypeIdlist.contains(entityTypeID)) {
                        entityTypeIdlist.add(entityTypeID);
                    }
                }
                return null;
            });

        }

        if (!allowAppEntityMap.isEmpty()) {
            LicenseServiceHelper.addUserLicGroupByBizAppAndBizObj(userid, allowAppEntityMap);
        }
    }

    /**
     * 当关表单时执行此方法
     * <p>
     * 数据已改变时弹出退出确认框，并释放锁
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // With unsaved changes, the close is cancelled and a Yes/No confirm is shown, and
        // confirmCallBack closes the form on Yes. release(true) runs only when the close goes
        // ahead.
        super.beforeClosed(e);
        IDataModel model = this.getModel();
        //可关闭检查，并且数据改变，则触发确认框并取消关闭事件
        boolean ifChanged = e.isCheckDataChange() && model.getDataChanged();
        if (ifChanged) {
            ConfirmCallBackListener confirmCallBacks
                    = new ConfirmCallBackListener(CALLBACKID_UPDATE_CHECK, this);
            this.getView().showConfirm(ResManager.loadKDString("数据已经改变，是否继续退出？",
                    "UserAssignBizRolePlugin_10",
                    "bos-permission-formplugin", new Object[0]),
                    MessageBoxOptions.YesNo, confirmCallBacks);
            e.setCancel(true);
            return;
        }
        release(true);
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        release( false);

    }

    /**
     * Takes the user from the page id, which must have exactly three '|' parts, so a|b|42 yields
     * 42. Any other shape, or a missing view or page id, does nothing. In edit status, the locked
     * user in mutext_mainObjId takes priority over the page id. The mutex is released only on a
     * manual close; pageRelease passes false and only clears the editing mark.
     */
    private void release(boolean manualCloseFlag) {

        IFormView view = this.getView();
        if (null == view) {
            return;
        }
        String pageId = view.getPageId();
        if (StringUtils.isEmpty(pageId)) {
            return;
        }
        String[] split = pageId.split("\\|");
        if (null == split || split.length != 3) {
            return;
        }
        String userId = split[2];

        if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
            //优先使用缓存中已加锁的用户id
            userId = StringUtils.isNotEmpty(getPageCache().get("mutext_mainObjId")) ? getPageCache().get("mutext_mainObjId") : userId;
            if (manualCloseFlag) {
                //手动关闭时释放锁
                PermCommonUtil.releasOneMutex(userId, ASSIGN_BIZROLE, "bos_usergroup_user", ASSIGN_BIZROLE);
            }
            UserHelper.delEditingPermUserId(Lists.newArrayList(userId));
        }
    }

    /**
     * 退出确认框的关闭回调函数
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        // Only the exit-confirm callback answered Yes closes the form. No leaves the form open
        // with its changes.
        if (callBackId.equals(CALLBACKID_UPDATE_CHECK) && e.getResult() == MessageBoxResult.Yes) {
            //退出单据
            release(true);
            PermFormCommonUtil.closeClientForm(this.getView());
        }
    }

    /**
     * 功能描述:列表只显示启用的、分录中尚未选择的业务角色
     *
     * @param lsp:
     */
    private void remainBizRoleId(ListShowParameter lsp) {
        // Collects the ids of roles already in the entry, skipping empty rows. It then adds two
        // list filters: enabled roles only, and ids not in that list. An empty entry gives an
        // empty not-in list.
        List<Long> bizRoleList = new ArrayList<Long>(50);
        int rowCount = this.getModel().getEntryRowCount(BIZROLE_ENTRY);
        for (int i = 0; i < rowCount; i++) {
            DynamicObject bizRoleObj = (DynamicObject) this.getModel().getValue(BIZROLE, i);
            if (bizRoleObj != null) {
                Long bizRoleId = bizRoleObj.getLong("id");
                bizRoleList.add(bizRoleId);
            }


        }
        QFilter bizrolef7QFilter = new QFilter("enable", "=", Boolean.TRUE);
        lsp.getListFilterParameter().getQFilters().add(bizrolef7QFilter);
        lsp.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", bizRoleList));
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Runs the shared permission-form check first. Then only super users or admin users may
        // open the form; anyone else is cancelled with a message.
        super.preOpenForm(e);
        preOpenPermForm(e);
        //仅全功能用户、admin可使用
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        if (!PermissionServiceHelper.isSuperUser(userId) && !(PermissionServiceHelper.isAdminUser(userId))) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("当前用户不是全功能用户，也不是管理员，不能使用此功能", "UserAssignBizRolePlugin_12", "bos-permission-formplugin", new Object[0]));
            return;
        }
    }
}
