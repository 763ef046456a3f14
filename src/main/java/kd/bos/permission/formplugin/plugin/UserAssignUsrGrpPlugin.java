/*
 * Links one or more users, passed in as comma-separated ids, names and numbers, to user groups. A
 * user-group tree is filtered by the classification standard in the "usrgrpstd" combo, and the
 * entry grid "entryentity" holds the target groups. Adding copies the checked tree nodes into the
 * grid, and a new form for a single user is prefilled with that user's current groups. Save
 * compares the grid with each user's current memberships, builds cancel and increment maps, and
 * sends both through UserGroupService with a permission-log request. The grid is the only state
 * shared by prefill, add and save.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboEdit;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.UserGroupHelper;
import kd.bos.permission.cache.model.log.UsrGrpUser;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.enums.AssignModEnum;
import kd.bos.permission.enums.GrpUsrFromTypeEnum;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.UserAssignUserGroupReq;
import kd.bos.permission.service.UserGroupService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 用户关联用户组插件
 */
public class UserAssignUsrGrpPlugin extends AbstractListPlugin {
    //bos-permission-formplugin
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";

    /**
     * Written to only on save's failure path.
     */
    private static final Log logger = LogFactory.getLog(UserAssignUsrGrpPlugin.class);

    /**
     * Key of the tree control; afterCreateNewData and propertyChanged use the literal
     * "usergrouptree" instead, so renaming the control means changing all three places.
     */
    private static final String USERGROUP_TREE = "usergrouptree";
    /**
     * 用户组根节点id
     */
    private static final String ROOTNODE_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    /**
     * 搜索按钮的标识
     */
    private static final String BTN_SEARCH = "searchap";

    @Override
    public void initialize() {
        // click() dispatches both buttons by their lower-cased key.
        this.addClickListeners(new String[]{"btnsave", "btnadd"});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The search handler is wired only when the search control exists on the form.
        Search userGroupTreeSearch = this.getControl(BTN_SEARCH);
        if (userGroupTreeSearch != null) {
            TreeView tree = this.getControl(USERGROUP_TREE);
            Long usrGrpStd = null;
            try{
                Object usrgrpstd = this.getModel().getValue("usrgrpstd");
                // A null value maps to NOTCLASSIFY_STDID; a non-String value or a non-numeric
                // string throws and also falls back to that default in the catch.
                usrGrpStd = null == usrgrpstd ? PermHelperConst.NOTCLASSIFY_STDID: Long.valueOf((String)usrgrpstd);
            }catch (Exception ex){
                usrGrpStd = PermHelperConst.NOTCLASSIFY_STDID;
            }
            // The lambda needs an effectively final copy, so the search uses the standard read
            // here at registration time.
            Long finalUsrGrpStd = usrGrpStd;
            userGroupTreeSearch.addEnterListener((k) -> {
                UserGroupTemplateTreePlugin.setSearchEvent(k, tree, finalUsrGrpStd);
            });
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 初始化树
        UserGroupService.initTree(this.getView().getControl("usergrouptree"), ROOTNODE_ID);
        // 初始化用户组分类标准
        String isFromPermPage = (String) this.getView().getFormShowParameter().getCustomParam("isFromPermPage");
        ComboEdit comboEdit = (ComboEdit)this.getControl("usrgrpstd");
        // Makes the standard mandatory even when the combo is hidden below.
        comboEdit.setMustInput(true);
        if(StringUtils.isNotEmpty(isFromPermPage) && "true".equals(isFromPermPage)){
            // 是从人员权限配置界面打开的用户关联用户组界面
            // 界面上不显示用户组分类标准选择框，查询的时候也只查询：[未分类]的用户组
            this.getView().setVisible(Boolean.FALSE, new String[]{"usrgrpstd"});
        }else{
            // Combo items are loaded only when the combo stays visible.
            comboEdit.setComboItems(UserGroupService.getAllUsrGrpStd());
        }
        // 初始化[用户组分分类标准]为未分类
        getModel().setValue("usrgrpstd", String.valueOf(PermHelperConst.NOTCLASSIFY_STDID));

        String usersId = (String) this.getView().getFormShowParameter().getCustomParam("userIds");
        // Without a userIds parameter the grid simply starts empty.
        if (usersId == null) {
            return;
        }
        String[] userIds = usersId.split(",");
        // Prefill runs only for exactly one user; "1,2" splits into two ids and returns with an
        // empty grid.
        if (userIds.length > 1) {
            return;
        }
        // Each bos_usergroupstaff row is one existing membership of the user; each becomes one
        // grid row below.
        DynamicObject[] col = BusinessDataServiceHelper.load("bos_usergroupstaff", "id, usergroup",  new QFilter[]{new QFilter("user", "=", Long.valueOf(userIds[0]))});
        if (col.length == 0) {
            return;
        }
        for (int i = 0; i < col.length; i++) {
            int row = this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("usergroupnum", col[i].get("usergroup"), row);
        }
        this.getView().updateView("entryentity");
        // Marks the prefilled rows as unchanged, so opening the form alone does not count as an
        // unsaved edit.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        switch (c.getKey().toLowerCase()) {
            case "btnsave": { // 保存按钮点击事件
                this.save();
                break;
            }
            case "btnadd": { // 增加按钮点击事件
                TreeView tree = this.getControl(USERGROUP_TREE);
                // An empty selection only shows a tip and adds nothing.
                List<String> selectedNodeIdList = tree.getTreeState().getSelectedNodeId();
                if (selectedNodeIdList.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择树节点。", "UserAssignUsrGrpPlugin_0", SYSTEM_TYPE, new Object[0]));
                    return;
                }
                // 移除选中状态，去掉根节点
                tree.uncheckNodes(selectedNodeIdList);
                // Removing the root id keeps the synthetic root from ever becoming a grid row.
                selectedNodeIdList.remove(ROOTNODE_ID);
                Set<String> selectNodeIdSet = new HashSet<>(8);
                String reg = "-";
                for (String nodeId : selectedNodeIdList) {
                    // 只取节点id中第一个"-"之前的部分，去掉后面拼接的内容，
                    // 不然数据会保存不进去
                    selectNodeIdSet.add(nodeId.split(reg)[0]);
                }
                EntryGrid entryEntity = (EntryGrid) this.getControl("entryentity");
                DynamicObject[] dataEntitys = entryEntity.getEntryData().getDataEntitys();
                // 把已经加入的分录数据，从选中集合中移除，不加入到分录中
                for (DynamicObject dynamicObject : dataEntitys) {
                    // Groups already in the grid are dropped, so pressing add twice never
                    // duplicates a row.
                    selectNodeIdSet.remove(dynamicObject.getString("usergroupnum_id"));
                }
                for (String nodeId : selectNodeIdSet) {
                    // Rows follow HashSet iteration order, not the order in the tree.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(nodeId, "bos_usrgrp");
                    int row = this.getModel().createNewEntryRow("entryentity");
                    this.getModel().setValue("usergroupnum", dynamicObject, row);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 点击保存按钮事件
     */
    private void save() {
        IFormView view = this.getView();
        IFormView parentView = view.getParentView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        String[] userIds = ((String) formShowParameter.getCustomParam("userIds")).split(",");
        String[] userNames = ((String) formShowParameter.getCustomParam("userNames")).split(",");
        String[] userNumbers = ((String) formShowParameter.getCustomParam("userNumbers")).split(",");
        EntryGrid entryEntity = (EntryGrid) this.getControl("entryentity");
        DynamicObject[] dataEntitys = entryEntity.getEntryData().getDataEntitys();
        try {
            // A non-numeric id throws NumberFormatException, which the catch below reports as a
            // failed operation.
            Set<Long> userIdSet = Arrays.stream(userIds).map(x -> Long.valueOf(x)).collect(Collectors.toSet());
            // 选中清单列表中，现在需要关联的用户组
            Set<Long> userGrouIdSet = Arrays.stream(dataEntitys).map(x -> x.getLong("usergroupnum_id")).collect(Collectors.toSet());

            // Current memberships of all selected users are fetched in one call and then grouped
            // by user id.
            Set<UsrGrpUser> usrGrpUserList = UserGroupHelper.getUsrGrpUserList(null, userIdSet);
            // key:userId属性  value:key相匹配的 对象集合
            Map<Long, List<UsrGrpUser>> userGroupMap = usrGrpUserList
                    .stream().collect(Collectors.groupingBy(UsrGrpUser::getUserId));

            int length = userIds.length;
            //取消的用户组关联关系,取的目前的用户与选中的用户组求差集
            Map<Long, Set<Long>> cancelUAndGMap = new HashMap<>(length);
            //新增的用户组关联关系,取的是目前选中的用户组与当前用户的用户组求差集
            Map<Long, Set<Long>> increUAndGMap = new HashMap<>(length);
            String userId;
            Long userIdLong;
            List<UsrGrpUser> oriUgUList;
            List<Long> removeUGList;
            List<Long> addUGList;
            for (int i = 0; i < length; i++) {
                userId = userIds[i];
                userIdLong = Long.valueOf(userId);
                oriUgUList = userGroupMap.get(userIdLong);
                // A user with no current groups gets an empty set, so every grid group becomes an
                // addition.
                Set<Long> preUgIdSet = CollectionUtils.isEmpty(oriUgUList) ? new HashSet<>(1) : oriUgUList.stream().map(x -> x.getUsrGrpId()).collect(Collectors.toSet());
                Set<Long> tempSet = new HashSet<>(userGrouIdSet);
                // With several users the target becomes grid ∪ current, so nothing is ever removed
                // and save only adds. For example, with current {A,B} and grid {B,C}, one user
                // yields cancel {A} and add {C}, while several users yield add {C} only.
                if (length > 1) {
                    // 多人员
                    tempSet.addAll(preUgIdSet);
                }
                // 取目前的和新的用户组集合的差集
                removeUGList = ListUtil.removeAll(new LinkedList<>(preUgIdSet), new LinkedList<>(tempSet));
                // Users with nothing to remove are left out of the cancel map.
                if (!CollectionUtils.isEmpty(removeUGList)) {
                    cancelUAndGMap.put(userIdLong, new HashSet<>(removeUGList));
                }
                // 取新的用户组至目前的用户的用户组集合的差集
                addUGList = ListUtil.removeAll(new LinkedList<>(tempSet), new LinkedList<>(preUgIdSet));
                // Users with nothing to add are left out of the increment map.
                if (!CollectionUtils.isEmpty(addUGList)) {
                    increUAndGMap.put(userIdLong, new HashSet<>(addUGList));
                }
            }
            // 人员关联用户组
            if (!(CollectionUtils.isEmpty(cancelUAndGMap) && CollectionUtils.isEmpty(increUAndGMap))) {
                PermLogReq permLogReq;
                GrpUsrFromTypeEnum grpUsrFromTypeEnum = GrpUsrFromTypeEnum.HAND_ADD;
                String reason = "UserAssignUsrGrpPlugin.save, "+grpUsrFromTypeEnum.getDesc();
                // The log names the operated user only when there is exactly one; for several
                // users the id, number and name are a single space.
                permLogReq = getPermLogReq(1 == length ? userIds[0] : " ", 1 == length ? userNumbers[0] : " ", 1 == length ? userNames[0] : " ");
                List<UserAssignUserGroupReq> reqList = new ArrayList<>(2);
                // Both requests are always sent, even when one map is empty, with the cancel
                // request listed before the increment request.
                reqList.add(new UserAssignUserGroupReq(cancelUAndGMap, AssignModEnum.ASSIGNMODE_CANCEL, grpUsrFromTypeEnum, reason));
                reqList.add(new UserAssignUserGroupReq(increUAndGMap, AssignModEnum.ASSIGNMODE_INCREMENT, grpUsrFromTypeEnum, reason));
                UserGroupService.userAssignUserGroupWithPermLog(reqList,permLogReq);
            }
            // Success is shown on the parent view because this view closes right after.
            parentView.showSuccessNotification(ResManager.loadKDString("操作成功。", "UserAssignUsrGrpPlugin_1", SYSTEM_TYPE, new Object[0]));
            view.sendFormAction(parentView);
            view.close();
        } catch (Exception e) {
            logger.warn("kd.bos.permission.formplugin.plugin.UserAssignUsrGrpPlugin.save error", e);
            view.showErrMessage(e.getMessage(), ResManager.loadKDString("操作失败。", "UserAssignUsrGrpPlugin_2", SYSTEM_TYPE, new Object[0]));
        }
    }

    /**
     * 封装权限日志使用模型
     */
    private PermLogReq getPermLogReq(String opItemId, String opItemNumber, String opItemName) {
        PermLogReq permLogReq = new PermLogReq();
        boolean enablePermLog = PermCommonUtil.isEnablePermLog();
        if (!enablePermLog) {
            // When permission logging is disabled, only this flag is set and every other field
            // stays unset.
            permLogReq.setSignPermLog(Boolean.FALSE);
            return permLogReq;
        }
        permLogReq.setSignPermLog(Boolean.TRUE);
        PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType("user_assign_ug");
        // A missing business type gives empty strings rather than nulls.
        permLogReq.setBusiFrom(null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
        permLogReq.setBusiType(null == permLogBusiType ? "" : permLogBusiType.getBusiType());
        String formNum = "bos_userassignusrgrp";
        // The app id is resolved from the form number together with the app id of the show
        // parameter.
        String appId = AppHelper.getCurAppId(formNum, this.getView().getFormShowParameter().getAppId());
        permLogReq.setAppId(appId);
        permLogReq.setFormIdentity(formNum);
        permLogReq.setOp("btnsave");
        permLogReq.setOpbtn(ConstantsHelper.getSureDesc());
        permLogReq.setInterfaceMethod("kd.bos.permission.formplugin.plugin.UserAssignUsrGrpPlugin.save");
        permLogReq.setOpItemId(opItemId);
        permLogReq.setOpItemNumber(opItemNumber);
        permLogReq.setOpItemName(opItemName);
        permLogReq.setOperTime(TimeServiceHelper.now());
        // Client type and IP come from the current request context.
        permLogReq.setClientType(RequestContext.get().getClient());
        permLogReq.setClientIp(RequestContext.get().getLoginIP());
        return permLogReq;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        if ("usrgrpstd".equals(proName)) {
            // Only the first change in the set is read; a cleared combo gives an empty value and
            // leaves the tree unchanged.
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            if (StringUtils.isNotEmpty(newValue)) {
                TreeView treeView = this.getControl("usergrouptree");
                // Rebuilds the tree for the newly chosen standard.
                UserGroupService.initTree(treeView, ROOTNODE_ID, Long.parseLong(newValue));
                // Clears the focus parent cached for the previous tree before the root is clicked.
                this.getView().getPageCache().put("focusNodeParentId", "");
                // Simulates a click on the root so the view reloads as if the root node were
                // selected.
                treeView.treeNodeClick("", ROOTNODE_ID);
            }
        }
    }
}
