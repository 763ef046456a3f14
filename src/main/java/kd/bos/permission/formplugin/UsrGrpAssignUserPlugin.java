/*
 * Backs a dialog that lists one user group's members in the "billlistap" grid, lets the operator
 * add users through a user picker, and lets them remove selected rows. The group id, number and
 * name, the form identity and the log business type are read from the custom params the dialog was
 * opened with. Adding goes picker, then the "userAdd" close callback, then save2DB, then a grid
 * refresh. Deleting goes toolbar, then del2DB, which splits the selection into users the operator
 * is in charge of and users they are not, then doDel2DB. Both writes go through
 * UserGroupService.userGroupsAssignUserWithPermLog with a PermLogReq, add an operation log, and
 * notify the parent view. The grid's data provider is wrapped to fill virtual main-department and
 * main-position columns.
 */
package kd.bos.permission.formplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.OrgHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.Org;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.enums.AssignModEnum;
import kd.bos.permission.enums.GrpUsrFromTypeEnum;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.UserGroupAssignUserReq;
import kd.bos.permission.service.UserGroupService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 用户组分配用户
 */
public class UsrGrpAssignUserPlugin extends AbstractFormPlugin {

    /**
     * Used only by the catch blocks of save2DB and doDel2DB, which log the failure as a warning
     * before showing the error to the user.
     */
    private final static Log logger = LogFactory.getLog(UsrGrpAssignUserPlugin.class);

    /**
     * 虚拟根节点id
     */
    private final static String ID_ROOTNODE = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    /**
     * Registers the grid's filter and data-provider hooks as method references on this instance.
     * setFilter and beforeCreateListDataProvider can then read the current view's custom params
     * whenever the list loads a page.
     */
    @Override
    public void initialize() {
        super.initialize();
        // 添加按钮事件
        this.addClickListeners("btnok");
        // The same "billlistap" grid is later refiltered in refreshUserByGrp and read for selected
        // rows in del2DB.
        BillList billList = this.getView().getControl("billlistap");
        billList.addSetFilterListener(this::setFilter);
        billList.addCreateListDataProviderListener(this::beforeCreateListDataProvider);
    }

    /**
     * Loads the grid for the group passed in at open time. refreshBillList skips this when the id
     * is the virtual root node.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        refreshBillList();
    }

    /**
     * Routes toolbar clicks by item key: "user_add" opens the user picker and "user_del2" deletes
     * the selected rows. Any other key is ignored.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        IFormView currentView = this.getView();
        Toolbar tb = this.getControl("usertoolbar");
        tb.addItemClickListener(new ItemClickListener() {
            @Override
            public void itemClick(ItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                if ("user_add".equals(itemKey)) {
                    //新增
                    //用户列表为用户组负责人和管理员可见
                    boolean isOrgBaseAdmin = Boolean.TRUE;
                    // isOrgBaseAdmin starts true and turns false only when a parent view exists
                    // and its FormShowParam_ShowForSpecialUser param is exactly the string "true".
                    // With no parent view it stays true.
                    IFormView parentView = getView().getParentView();
                    if (parentView != null) {
                        String showFormSpecial = (String) parentView.getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
                        if (StringUtils.isNotEmpty(showFormSpecial)) {
                            if ("true".equals(showFormSpecial)) {
                                isOrgBaseAdmin = Boolean.FALSE;
                            }
                        }
                    }
                    // The flag goes to PermFormCommonUtil as the third argument when it builds the
                    // user F7 list parameters.
                    ListShowParameter lsp = PermFormCommonUtil.getUserF7ListShowParameter(getPageCache(), null, isOrgBaseAdmin, null);
                    // The action id "userAdd" is the key closedCallBack matches on, so the two
                    // strings must stay identical.
                    lsp.setCloseCallBack(new CloseCallBack(UsrGrpAssignUserPlugin.this, "userAdd"));
                    currentView.showForm(lsp);
                } else if ("user_del2".equals(itemKey)) {
                    //删除
                    del2DB();
                }
            }
        });
    }

    /**
     * 根据用户组成员记录PK获取用户id
     *
     * @param pkIds PK
     * @return 用户id
     */
    private Set<Long> getUserIdByPk(Set<Long> pkIds) {

        // Null or empty input returns a new empty set without querying, so del2DB just ends up
        // with no users to delete.
        if (null == pkIds || pkIds.isEmpty()) {
            return new HashSet<>(0);
        }
        // Grid rows are bos_usergroupstaff records whose primary key is not the user id. This
        // query maps the selected row ids to their user_id values.
        DynamicObjectCollection doc = QueryServiceHelper.query("bos_usergroupstaff", "user_id", new QFilter[]{new QFilter("id", "in", pkIds)});
        if (null == doc || doc.isEmpty()) {
            return new HashSet<>(0);
        }
        // Collecting into a set merges duplicates: two member rows for user 7 yield the single id
        // 7.
        return doc.stream().map(x -> x.getLong("user_id")).collect(Collectors.toSet());
    }

    /**
     * @param closedCallBackEvent 处理用户添加后的回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the "userAdd" action is handled; any other action id, or an empty one, does nothing
        // beyond the base call.
        String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.isNotEmpty(actionId)) {
            if (actionId.equals("userAdd")) {
                //新增的用户
                ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                if (returnData != null) {
                    Set<Long> userIds = returnData.parallelStream().map(x -> (Long) x.getPrimaryKeyValue()).collect(Collectors.toSet());
                    if (null == userIds || userIds.isEmpty()) {
                        return;
                    }
                    // The grid is refreshed after save2DB returns, even when save2DB caught an
                    // exception and showed an error.
                    save2DB(userIds);
                    refreshBillList();
                }
            }
        }

    }

    /**
     * 根据当前用户组，更新用户列表
     */
    private void refreshBillList() {

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String usrGrpId = (String) formShowParameter.getCustomParam("usrgrpid");
        // The virtual root node id means no real group is selected, so the grid keeps its current
        // contents.
        if (usrGrpId.equals(ID_ROOTNODE) || StringUtils.isEmpty(usrGrpId)) {
            //虚拟根节点不刷新列表
            return;
        }
        refreshUserByGrp(usrGrpId);
    }

    /**
     * 根据用户组id, 更新用户列表
     *
     * @param usrGrpId 用户组id
     */
    private void refreshUserByGrp(String usrGrpId) {
        // Empty and "0" are rejected here, because Long.valueOf below needs a real numeric group
        // id.
        if (StringUtils.isEmpty(usrGrpId) || Objects.equals("0", usrGrpId)) {
            return;
        }
        BillList billList = this.getView().getControl("billlistap");

        // Filters the grid to rows whose usergroup equals this id, sorted by id ascending.
        // Clearing the selection stops rows picked before the refresh from feeding a later delete.
        QFilter qfilter = new QFilter("usergroup", "=", Long.valueOf(usrGrpId));
        billList.setFilterParameter(new FilterParameter(qfilter, "id asc"));
        billList.clearSelection();
        billList.refresh();
    }


    /**
     * Only delegates to the base class; the "btnok" click registered in initialize gets no extra
     * handling in this plugin.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    /**
     * 保存
     */
    @Deprecated
    public void save() {
    }

    /**
     * 分配用户给用户组
     *
     * @param userIdSet
     */
    private void save2DB(Set<Long> userIdSet) {

        // A null or empty set returns before any service or log call.
        if (null == userIdSet || userIdSet.isEmpty()) {
            return;
        }
        IFormView view = this.getView();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String usrGrpId = (String) formShowParameter.getCustomParam("usrgrpid");
        Long usrGrpIdLong = Long.valueOf(usrGrpId);
        String usrGrpNumber = (String) formShowParameter.getCustomParam("usrgrpnumber");
        String usrGrpName = (String) formShowParameter.getCustomParam("usrgrpname");
        String formIdentity = (String) formShowParameter.getCustomParam("formIdentity");
        String busiType = (String) formShowParameter.getCustomParam("permLogBusiType");
        // With mustQueryAll true, this gives the group's current members, limited to the users the
        // operator is in charge of when such a limit exists.
        Set<Long> preUserIds = getGrpPreUserIds(usrGrpIdLong, true);


        try {
            Map<Long, Set<Long>> increGAndUMap = new HashMap<>(1);

            // Keeps only picked users not already counted as members. Example: picked {1,2,3},
            // existing {2} gives [1,3]. If every picked user is already present, the map stays
            // empty and no assignment request is sent.
            List<Long> addUList = ListUtil.removeAll(new LinkedList<>(userIdSet), new LinkedList<>(preUserIds));
            if (!CollectionUtils.isEmpty(addUList)) {
                increGAndUMap.put(usrGrpIdLong, new HashSet<>(addUList));
            }
            if (!CollectionUtils.isEmpty(increGAndUMap)) {
                GrpUsrFromTypeEnum grpUsrFromTypeEnum = GrpUsrFromTypeEnum.HAND_ADD;
                String reason = "UsrGrpAssignUserPlugin.save2DB, " + grpUsrFromTypeEnum.getDesc();

                PermLogReq permLogReq = getPermLogReq(usrGrpId, usrGrpNumber, usrGrpName, formIdentity, busiType);
                List<UserGroupAssignUserReq> reqList = new ArrayList<>(1);
                // ASSIGNMODE_INCREMENT adds the listed users to the group's existing membership;
                // members not listed are left as they are.
                reqList.add(new UserGroupAssignUserReq(increGAndUMap, AssignModEnum.ASSIGNMODE_INCREMENT, grpUsrFromTypeEnum, reason));
                UserGroupService.userGroupsAssignUserWithPermLog(reqList, permLogReq);
            }
            // Runs even when nothing was added, so an operation log and a success notice appear
            // whenever the service calls do not throw.
            signOperLog(usrGrpName, usrGrpNumber);
            IFormView parentView = view.getParentView();
            if (null != parentView) {
                //获取父级div，进行提示
                parentView.showSuccessNotification(ResManager.loadKDString("操作成功。", "UsrGrpAssignUserPlugin_0", "bos-permission-formplugin"));
                // The success notification is queued on the parent view first and then sent via
                // sendFormAction. Without a parent view, no success notice is shown.
                view.sendFormAction(parentView);
            }
        } catch (Exception e) {
            // Any exception from the service or logging calls ends here: it is logged and its
            // message is shown under the "操作失败。" title.
            logger.warn("kd.bos.permission.formplugin.UsrGrpAssignUserPlugin.save2DB error", e);
            view.showErrMessage(e.getMessage(), ResManager.loadKDString("操作失败。", "UsrGrpAssignUserPlugin_1", "bos-permission-formplugin"));
        }
    }

    /**
     * Returns every member when getChargeUser gives null; otherwise returns the intersection with
     * the users in charge. Example: members {5,6,7}, charge {6,7,9} gives {6,7}.
     */
    private Set<Long> getGrpPreUserIds(Long usrGrpId, boolean mustQueryAll) {
        Set<Long> preUserIds = UserGroupService.getUsersIdByUsrGrpId(usrGrpId, null);
        long currUserId = RequestContext.get().getCurrUserId();
        Set<Long> chargeUser = PermFormCommonUtil.getChargeUser(currUserId, mustQueryAll);
        if (null == chargeUser) {
            return preUserIds;
        }
        return ListUtil.intersection(preUserIds, chargeUser);
    }

    /**
     * 日志打标
     *
     * @param usrGrpName   用户组名称
     * @param usrGrpNumber 用户组编码
     */
    private void signOperLog(String usrGrpName, String usrGrpNumber) {
        // The operation log always uses this fixed form number, while getPermLogReq uses the
        // "formIdentity" param instead.
        String formNum = "perm_usrgrpassignuser";
        String curLogAppId = AppHelper.getCurAppId(formNum, this.getView().getFormShowParameter().getAppId());
        // The bridges carry the operation name and a %1$s template. opDescParam fills the template
        // with the group name, and oldOpDescription is the same template already formatted in the
        // current language.
        MultiLangEnumBridge opNameLangEnumBridge = new MultiLangEnumBridge("用户组分配用户", "UsrGrpAssignUserPlugin_3", "bos-permission-formplugin");
        MultiLangEnumBridge opDescLangEnumBridge = new MultiLangEnumBridge("用户组：%1$s，分配用户成功。", "UsrGrpAssignUserPlugin_4", "bos-permission-formplugin");
        String[] opDescParam = {usrGrpName};
        String oldOpDescription = String.format(ResManager.loadKDString("用户组：%1$s，分配用户成功。", "UsrGrpAssignUserPlugin_4", "bos-permission-formplugin"), usrGrpName);
        // The button key "btnok" here matches the op that getPermLogReq records.
        PermCommonUtil.addLog("", null, formNum, usrGrpNumber, "1",
                "btnok", //Btn接口名
                opNameLangEnumBridge, //Btn名称
                opDescLangEnumBridge,
                opDescParam, //描述参数化
                oldOpDescription,
                null, null,
                curLogAppId);
    }

    /**
     * 移除成员
     */
    private void del2DB() {
        // Deletion works on grid row ids, which are turned into user ids before the permission
        // split.
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // With no selected rows, shows the "please choose" tip and stops before any query.
        if (null == selectedRows || selectedRows.isEmpty()) {
            this.getView().showTipNotification(ConstantsHelper.getPleaseChooseExcDataDesc());
            return;
        }
        Set<Long> pkIds = selectedRows.stream().map(x -> (Long) x.getPrimaryKeyValue()).collect(Collectors.toSet());
        Set<Long> selectedUserIds = getUserIdByPk(pkIds);
        Set<Long> dontChargeUsers = new HashSet<>(8);
        Set<Long> willDelUserIdSet = new HashSet<>(8);
        // Both sets are filled as output parameters: users the operator may remove and users
        // outside their charge.
        splitByChargedUsers(selectedUserIds, dontChargeUsers, willDelUserIdSet);
        //当前人是否是admin成员
        long currUserId = RequestContext.get().getCurrUserId();
        //isAdmin为true，admin成员
        boolean adminUser = PermissionServiceHelper.isAdminUser(currUserId);
        // The custom param is compared with the exact string "true"; a missing param counts as
        // false.
        boolean skipCheckAdmin = "true".equals(this.getView().getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser"));
        //管理员下的删除成员操作，过滤已经失去负责权限的成员
        boolean adminAndUserInCharge = adminUser && willDelUserIdSet.size() > 0;

        //选中删除的用户
        if ((!adminUser || skipCheckAdmin || adminAndUserInCharge) && null != willDelUserIdSet && !willDelUserIdSet.isEmpty()) {
            doDel2DB(willDelUserIdSet);
        }
        // Shown after any deletion, so a partly allowed selection removes the allowed users and
        // then reports the rest.
        showDontChargeUserTip(dontChargeUsers);
    }

    /**
     * 获取过渡参数，注意都是输出参数
     *
     * @param selectedUserIds  选中用户ids
     * @param dontChargeUsers  不可修改范围的用户id
     * @param willDelUserIdSet 可以修改的用户id
     */
    private void splitByChargedUsers(Set<Long> selectedUserIds, Set<Long> dontChargeUsers, Set<Long> willDelUserIdSet) {
        long currUserId = RequestContext.get().getCurrUserId();
        //必须查询全量，取父级权限
        Set<Long> chargeUser = PermFormCommonUtil.getChargeUser(currUserId, true);
        //负责人为空，需要所选人中取出负责人其他的不可删除，如果父级也为空，采用系统默认负责人默认权限控制
        if (null != chargeUser && !chargeUser.isEmpty()) {
            dontChargeUsers.addAll(ListUtil.removeAll(selectedUserIds, chargeUser));
        }
        willDelUserIdSet.addAll(ListUtil.removeAll(selectedUserIds, dontChargeUsers));
    }

    /**
     * 无权限操作部分用户提示
     *
     * @param dontChargeUsers 无权限操作的用户id集
     */
    private void showDontChargeUserTip(Set<Long> dontChargeUsers) {
        // Nothing is shown when every selected user was removable.
        if (null == dontChargeUsers || dontChargeUsers.isEmpty()) {
            return;
        }
        // At most four ids are looked up, taken in set iteration order, so the message names at
        // most four users however many were refused.
        Set<String> tipUserIds = dontChargeUsers.stream().map(String::valueOf).limit(4).collect(Collectors.toSet());
        // Looks users up by their "id" field and flattens each group of users into one list of
        // true names.
        Map<String, Set<User>> userMap = UserHelper.getUserMap(tipUserIds, "id");
        //无权限操作的用户名称
        List<Object> nameList = userMap.values().stream().flatMap(Collection::stream).map(User::getFtruename).collect(Collectors.toList());
        //组装用户名称描述
        String descMultiItems = ConstantsHelper.getDesc_MultiItems(nameList);

        String opName = ResManager.loadKDString("删除", "UsrGrpAssignUserPlugin_2", "bos-permission-formplugin");
        // The "UsrGrpAssignUserPlugin_5" resource is formatted with the operation name "删除" and
        // the joined user names.
        this.getView().showErrorNotification(ResManager.getKDString("UsrGrpAssignUserPlugin_5", "bos-permission-formplugin", opName, descMultiItems));
    }

    /**
     * 移除成员
     *
     * @param userIdSet can delete user id set
     */
    private void doDel2DB(Set<Long> userIdSet) {
        // A null or empty set returns before any service or log call.
        if (null == userIdSet || userIdSet.isEmpty()) {
            return;
        }

        IFormView view = this.getView();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String usrGrpId = (String) formShowParameter.getCustomParam("usrgrpid");
        Long usrGrpIdLong = Long.valueOf(usrGrpId);
        String usrGrpNumber = (String) formShowParameter.getCustomParam("usrgrpnumber");
        String usrGrpName = (String) formShowParameter.getCustomParam("usrgrpname");
        String formIdentity = (String) formShowParameter.getCustomParam("formIdentity");
        String busiType = (String) formShowParameter.getCustomParam("permLogBusiType");

        try {
            Map<Long, Set<Long>> cancelGAndUMap = new HashMap<>(8);
            // The map always holds exactly this one entry, so the branch below always runs.
            cancelGAndUMap.put(usrGrpIdLong, userIdSet);
            if (!CollectionUtils.isEmpty(cancelGAndUMap)) {
                // This reuses the same from-type value as the add path.
                GrpUsrFromTypeEnum grpUsrFromTypeEnum = GrpUsrFromTypeEnum.HAND_ADD;
                String reason = "UsrGrpAssignUserPlugin.doDel2DB, " + grpUsrFromTypeEnum.getDesc();
                PermLogReq permLogReq = getPermLogReq(usrGrpId, usrGrpNumber, usrGrpName, formIdentity, busiType);
                List<UserGroupAssignUserReq> reqList = new ArrayList<>(1);
                // ASSIGNMODE_CANCEL removes the listed users from the group.
                reqList.add(new UserGroupAssignUserReq(cancelGAndUMap, AssignModEnum.ASSIGNMODE_CANCEL, grpUsrFromTypeEnum, reason));
                UserGroupService.userGroupsAssignUserWithPermLog(reqList, permLogReq);
            }
            signOperLog(usrGrpName, usrGrpNumber);
            // Here the grid is refreshed inside the try, before the notice. On the add path the
            // caller refreshes instead.
            refreshUserByGrp(usrGrpId);
            IFormView parentView = getParentView(view);
            if (null != parentView) {
                //获取父级div，进行提示
                parentView.showSuccessNotification(ResManager.loadKDString("操作成功。", "UsrGrpAssignUserPlugin_0", "bos-permission-formplugin"));
                view.sendFormAction(parentView);
            }
        } catch (Exception e) {
            logger.warn("kd.bos.permission.formplugin.UsrGrpAssignUserPlugin.doDel2DB error", e);
            view.showErrMessage(e.getMessage(), ResManager.loadKDString("操作失败。", "UsrGrpAssignUserPlugin_1", "bos-permission-formplugin"));
        }
    }

    /**
     * Returns the view's parent, which may be null; callers check for null before notifying.
     */
    private static IFormView getParentView(IFormView view) {
        IFormView parentView = view.getParentView();
        return parentView;
    }


    /**
     * 组装日志对象
     *
     * @param usrGrpId     用户组Id
     * @param usrGrpNumber 用户组编码
     * @param usrGrpName   用户组名称
     * @param formIdentity 表单标识
     * @param busiType     业务类型标识
     * @return 日志对象
     */
    private PermLogReq getPermLogReq(String usrGrpId, String usrGrpNumber, String usrGrpName, String formIdentity, String busiType) {
        // When permission logging is disabled, the request carries only signPermLog false and no
        // other fields.
        PermLogReq permLogReq = new PermLogReq();
        boolean enablePermLog = PermCommonUtil.isEnablePermLog();
        if (!enablePermLog) {
            permLogReq.setSignPermLog(Boolean.FALSE);
            return permLogReq;
        }
        permLogReq.setSignPermLog(Boolean.TRUE);
        PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType(busiType);
        // An unknown business type gives null, so busiFrom and busiType are both set to empty
        // strings.
        permLogReq.setBusiFrom(null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
        permLogReq.setBusiType(null == permLogBusiType ? "" : permLogBusiType.getBusiType());

        // The app id is resolved from the "formIdentity" param and the show parameter's app id.
        String appId = AppHelper.getCurAppId(formIdentity, this.getView().getFormShowParameter().getAppId());
        permLogReq.setAppId(appId);
        permLogReq.setFormIdentity(formIdentity);
        // Op, button text and interface method are fixed, so add and delete log entries carry the
        // same values here.
        permLogReq.setOp("btnok");
        permLogReq.setOpbtn(ConstantsHelper.getSureDesc());
        permLogReq.setInterfaceMethod("kd.bos.permission.formplugin.UsrGrpAssignUserPlugin.save");
        permLogReq.setOpItemId(usrGrpId);
        permLogReq.setOpItemNumber(usrGrpNumber);
        permLogReq.setOpItemName(usrGrpName);
        //操作时间取当前时间
        permLogReq.setOperTime(TimeServiceHelper.now());
        // Client type and login IP come from the current request context.
        permLogReq.setClientType(RequestContext.get().getClient());
        permLogReq.setClientIp(RequestContext.get().getLoginIP());
        return permLogReq;
    }

    /**
     * Only delegates to the base class; no operation is intercepted.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    /**
     * 列表过滤
     *
     * @param e
     */
    private void setFilter(SetFilterEvent e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String usrGrpId = (String) formShowParameter.getCustomParam("usrgrpid");
        // The raw usrgrpid string, including the root-node id, is passed to PermFormCommonUtil to
        // build the group filter.
        PermFormCommonUtil.setGrpUserFilter(this.getView(), e, usrGrpId);
    }

    /**
     * 列表数据补充用户的主部门、主岗位
     */
    private void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Every page the grid loads goes through this getData override.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection data = super.getData(start, limit);
                //添加虚拟字段：主部门、主岗位
                DynamicObjectType dynamicObjectType = data.getDynamicObjectType();
                // The two virtual string columns are added to the row type before the empty check.
                // Their default value is the empty string.
                dynamicObjectType.addProperty(new DynamicSimpleProperty("vir_main_dpt", String.class, ""));
                dynamicObjectType.addProperty(new DynamicSimpleProperty("vir_main_job", String.class, ""));
                if (null == data || data.isEmpty()) {
                    return data;
                }
                // 获取用户ID列表
                Set<Long> userIds = data.stream().map(x -> x.getLong("user_id")).collect(Collectors.toSet());
                if (userIds.isEmpty()) {
                    return data;
                }
                // Position info is loaded in the request's current language and keyed by user id.
                Map<Long, User> userPositionMap = UserHelper.getUPIFullJobMapByIds(userIds, RequestContext.get().getLang().name());
                //获取主岗部门
                Set<Long> mainDpIdSet = userPositionMap.values().stream().filter(info -> null != info.getDpId() && !Objects.equals(0L, info.getDpId())).map(info -> info.getDpId()).collect(Collectors.toSet());
                Map<Long, Org> orgMap = OrgHelper.getOrgMap(new ArrayList<>(mainDpIdSet));

                for (DynamicObject dyn : data) {
                    Long userId = dyn.getLong("user_id");
                    // Rows with a null or zero user id keep the empty defaults.
                    if (null == userId || Objects.equals(0L, userId)) {
                        continue;
                    }
                    User userPositionInfo = userPositionMap.get(userId);
                    if (null == userPositionInfo) {
                        continue;
                    }
                    //获取部门id，岗位
                    Long dpId = userPositionInfo.getDpId();
                    // A null or unknown department id leaves the department column empty. The
                    // position is copied as returned.
                    Org org = orgMap.get(dpId);
                    String dpName = null == org ? "" : org.getOrgName();
                    dyn.set("vir_main_dpt", dpName);
                    dyn.set("vir_main_job", userPositionInfo.getPosition());
                }

                return data;
            }
        });
    }
}
