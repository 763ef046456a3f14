/*
 * Lets a user edit which business roles are assigned to one user group and saves only the roles
 * that were touched. On opening, the group id comes from the custom parameter "usrgrpid", and the
 * group's stored roles fill the entry grid. Adding roles through the list dialog, or deleting
 * rows, records the affected role ids as a comma string in the page cache. Saving snapshots the
 * group's assignments, rewrites the touched roles in one transaction, and compares before with
 * after to write the permission log and grant licence groups. Releasing or closing the page in
 * edit status frees the edit mutex held on the group.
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
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.BizRoleInfo;
import kd.bos.permission.cache.BizRoleService;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.permission.model.perm.req.usrgrpbusirole.GetUsrGrpBusiRoleReq;
import kd.bos.permission.model.perm.usrgrpbusirole.UsrGrpBusiRole;
import kd.bos.permission.service.UserGroupService;
import kd.bos.permission.service.UsrGrpBusiRoleService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 用户组分配业务角色插件
 *
 */
public class UsrGrpAssignBizRolePlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(UsrGrpAssignBizRolePlugin.class);
    public final static String TOOLBARMAIN = "maintoolbar";
    public final static String BIZROLETOOLBAR = "bizroletoolbar";
    public final static String BIZROLE_ENTRY = "bizrole_entry";
    public final static String ADD_BIZROLE = "add_bizrole";
    public final static String BIZROLE = "bizrole";
    /**
     * Action id that routes the result of the add-role list dialog back into closedCallBack.
     */
    private static final String CLSCALLBCKID_ADDBIZROLE = "CloseCallBackId_addBizRole";
    public final static String BARITEM_SAVE = "baritem_save";
    /**
     * Page cache key for the comma-separated ids of roles added or removed since the last
     * successful save.
     */
    private static final String UG_PAGE_KEY_CHANGE_BUSIROLES = "ug_page_key_change_busiroles";
    /**
     * Operate key of the grid's delete-row operation, caught both before and after it runs.
     */
    private static final String OP_DELETEENTRY = "deleteentry";
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";

    @Override
    public void pageRelease(EventObject e){
        // The mutex is released after the framework's own page release, so it is freed even when
        // the page goes away without a close event.
        super.pageRelease(e);
        this.release();
    }

    /**
     * Reads the group id from the page id, which must split on "|" into exactly three parts; any
     * other shape releases nothing.
     */
    private void release(){
        IFormView view = getView();
        if (null == view){
            return;
        }
        String pageId = view.getPageId();
        if (StringUtils.isEmpty(pageId)){
            return;
        }
        String[] split = pageId.split("\\|");
        if (null == split || split.length != 3){
            return;
        }
        // With a page id such as "a|b|123" this takes "123" as the group id.
        String usrGrpId = split[2];
        // Only edit status releases the mutex; there, an id cached under "mutext_mainObjId" takes
        // priority over the one parsed from the page id.
        if (getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)){
            usrGrpId = StringUtils.isNotEmpty(getPageCache().get("mutext_mainObjId")) ? getPageCache().get("mutext_mainObjId") : usrGrpId;
            PermCommonUtil.releasOneMutex(usrGrpId,"assignbizrole","bos_usrgrp","assignbizrole");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 当前view
        IFormView currentView = this.getView();

        // 获取控件
        this.addItemClickListeners(TOOLBARMAIN);
        // The role toolbar gets its own listener because its add button opens a dialog instead of
        // running save.
        Toolbar bizroletoolbar = this.getControl(BIZROLETOOLBAR);
        bizroletoolbar.addItemClickListener(new ItemClickListener() {
            @Override
            public void itemClick(ItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                // 增加业务角色按钮
                if (ADD_BIZROLE.equals(itemKey)) {
                    // The list opens in multi-select mode; remainBizRoleId hides disabled roles
                    // and roles already in the grid, and the picked rows come back through
                    // closedCallBack.
                    ListShowParameter lsp = ShowFormHelper.createShowListForm("perm_busirole", true);
                    lsp.setCloseCallBack(new CloseCallBack(UsrGrpAssignBizRolePlugin.this, CLSCALLBCKID_ADDBIZROLE));
                    remainBizRoleId(lsp);
                    currentView.showForm(lsp);
                }
            }
        });

        // The single-row F7 picker gets the same filter, so a cell cannot pick a disabled role or
        // one already listed.
        BasedataEdit bde = this.getControl(BIZROLE);
        bde.addBeforeF7SelectListener((e1 -> {
            ListShowParameter lsp = (ListShowParameter)e1.getFormShowParameter();
            this.remainBizRoleId(lsp);
        }));
    }

    /**
     * The custom parameter must hold a Long, or the cast fails. Stored roles loaded here are not
     * marked as changed, so saving without edits writes nothing.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter fsp = getView().getFormShowParameter();
        Long usrGrpId = (Long) fsp.getCustomParam("usrgrpid");
        this.getModel().setValue("usrgrp",usrGrpId);
        // Reads the "bizrole" column of every perm_usrgrpbusirole row for this group to rebuild
        // the grid.
        DynamicObjectCollection bizroleObjs = QueryServiceHelper.query("perm_usrgrpbusirole", "bizrole", new QFilter[] {new QFilter("usergroup","=",usrGrpId)});
        List<Long> bizRoleList = new ArrayList<>(bizroleObjs.size());
        for (DynamicObject bizroleObj : bizroleObjs) {
            bizRoleList.add(Long.valueOf(bizroleObj.getLong("bizrole")));
        }
        this.fillBizRoleList(bizRoleList);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // 保存按钮
        if (BARITEM_SAVE.equals(itemKey)) {
            save();
        }
    }

    /**
     * Writes the touched roles, then logs, licenses and clears caches. The order matters: the
     * before-snapshot must be taken before save2DB, and the change set is cleared only after
     * everything succeeds.
     */
    private void save() {
        IFormView view = this.getView();
        try {

            // The group is read from the model field set in afterCreateNewData, so its number and
            // name are at hand for the logs.
            DynamicObject usrGrp = (DynamicObject)this.getModel().getValue("usrgrp");
            Long usrGrpId = (Long)usrGrp.getPkValue();
            Set<Long> mayChangedBusiRoleIdSet = getMayChangedBusiRoleSet();

            // When nothing was added or removed, success is reported without touching the
            // database, the log or the licences.
            if (CollectionUtils.isEmpty(mayChangedBusiRoleIdSet)){
                view.showSuccessNotification((ResManager.loadKDString("保存成功。", "UsrGrpAssignBizRolePlugin_0", SYSTEM_TYPE)));
                return;
            }

            Set<Long> usrGrpIdSet = ListUtil.newHashSet(usrGrpId);
            // Snapshot of the group's current assignments taken before writing. The result is a
            // map, and only its values are compared.
            Map<String, UsrGrpBusiRole> preMap = UsrGrpBusiRoleService.getUsrGrpBusiRoleMap(new GetUsrGrpBusiRoleReq(
                    2, null, usrGrpIdSet, null, null, null));
            Set<UsrGrpBusiRole> pre = preMap.values().stream().collect(Collectors.toSet());
            pre = null == pre ? new HashSet<>(0) : pre;

            // Throws when the transaction rolls back, which skips every step below and leaves the
            // change set in the page cache for a retry.
            this.save2DB(usrGrpId, mayChangedBusiRoleIdSet);

            // 保存后，重新查询用户组的业务角色
            Map<String, UsrGrpBusiRole> afterMap = UsrGrpBusiRoleService.getUsrGrpBusiRoleMap(new GetUsrGrpBusiRoleReq(
                    2, null, usrGrpIdSet, null, null, null));
            Set<UsrGrpBusiRole> after = afterMap.values().stream().collect(Collectors.toSet());
            after = null == after ? new HashSet<>(0) : after;

            List<UsrGrpBusiRole> preList = new LinkedList<>(pre);
            List<UsrGrpBusiRole> afterList = new LinkedList<>(after);
            // before save 存在before list中，但不存在after list中的，将被删除的
            List<UsrGrpBusiRole> delList = ListUtil.removeAll(preList, afterList);
            // after save 存在after list中，但不存在before list中的，将被增加的
            List<UsrGrpBusiRole> addList = ListUtil.removeAll(afterList, preList);

            String uGName = usrGrp.getString("name");
            String uGNumber = usrGrp.getString("number");
            // do 权限操作日志 被增加、被删除的UsrGrpBusiRole
            if (PermCommonUtil.isEnablePermLog()
                    && (!CollectionUtils.isEmpty(delList) || !CollectionUtils.isEmpty(addList))){
                String opbtn = ConstantsHelper.getSave();
                Map<String,Object> logMap = new HashMap<>(2);
                logMap.put("del", delList);
                logMap.put("add",addList);
                logMap.put("langStr", RequestContext.get().getLang().name());
                this.ugAssignBusiRole2PermLog(BARITEM_SAVE,opbtn,usrGrpId, uGNumber,uGName, StrUtil.compress(new ObjectMapper().writeValueAsString(logMap)));
            }

            // Only newly added roles can grant licences; removals are not passed on.
            this.addUserLicGroup(usrGrpId, addList);
            // The change set is cleared only after the write has succeeded, so the next save
            // starts from an empty set.
            this.clearChangeBusiRoleSet();
            // Clears every permission cache so the new assignments take effect.
            PermissionServiceHelper.clearAllCache();
            view.showSuccessNotification((ResManager.loadKDString("保存成功。", "UsrGrpAssignBizRolePlugin_0", SYSTEM_TYPE)));
            String appId = AppHelper.getCurAppId("perm_usrgrpassignbizrole",
                    getView().getFormShowParameter().getAppId());
            MultiLangEnumBridge opNameLangEnumBridge = new MultiLangEnumBridge("用户组分配业务角色",
                    "UsrGrpAssignBizRolePlugin_2", SYSTEM_TYPE);
            MultiLangEnumBridge opDescLangEnumBridge = new MultiLangEnumBridge("用户组：%1$s (id = %2$s, number = %3$s) 分配业务角色成功",
                    "UsrGrpAssignBizRolePlugin_3", SYSTEM_TYPE);
            String[] opDescParam = new String[]{uGName, String.valueOf(usrGrpId), uGNumber};
            // The description is formatted once in the current language, and the bridges with
            // opDescParam are passed alongside it for other languages.
            String oldOpDescription = String
                    .format(ResManager.loadKDString("用户组：%1$s (id = %2$s, number = %3$s) 分配业务角色成功",
                            "UsrGrpAssignBizRolePlugin_3", SYSTEM_TYPE), uGName, usrGrpId, uGNumber);
            String opNameZh_CN = new MultiLangEnumBridge("用户组分配业务角色", "UsrGrpAssignBizRolePlugin_2",
                    SYSTEM_TYPE).getDescription();

            PermCommonUtil.addLog("", opNameZh_CN, "perm_usrgrpassignbizrole", uGNumber, "1", BARITEM_SAVE,
                    opNameLangEnumBridge, opDescLangEnumBridge, opDescParam, oldOpDescription, null, null, appId);
        } catch (Exception e) {
            logger.warn("UsrGrpAssignBizRolePlugin error.", e);
            view.showErrorNotification(String.format(
                    ResManager.loadKDString("保存失败：%s", "UsrGrpAssignBizRolePlugin_1", SYSTEM_TYPE),
                    e.getMessage()));
        }
    }

    /**
     * Grants licence groups to every user in the group for the apps and entities reached by the
     * newly added roles. It returns early for a null or 0 group id, an empty add list, or a group
     * that has no users.
     */
    private void addUserLicGroup(Long usrGrpId, List<UsrGrpBusiRole> addList) {
        if (null == usrGrpId || Objects.equals(0L, usrGrpId)
                || null == addList || addList.isEmpty()){
            return;
        }
        // 收集需要授权的用户
        Set<Long> lisenceUserIds = new HashSet<>(16);
        lisenceUserIds.addAll(UserGroupService.getUsersIdByUsrGrpId(usrGrpId));
        if (null == lisenceUserIds || lisenceUserIds.isEmpty()){
            return;
        }
        // 收集业务角色包含的组合角色ID
        Set<String> commonRoleIds = new HashSet<>(16);
        // 收集业务角色包含过功能清单的应用及实体
        // {"bos":["",...],}
        Map<String, List<String>> allowAppEntityMap = new HashMap<>(16);
        // For each added role it gathers the composite roles it contains and its own app-to-entity
        // permissions; each app's entity list skips repeats.
        for (UsrGrpBusiRole one : addList){
            if (null == one){
                continue;
            }
            String busiRoleId = one.getBusiRoleId();
            // Blank ids and "0" are skipped before Long.valueOf, which would otherwise fail or
            // load nothing useful.
            if (StringUtils.isEmpty(busiRoleId) || Objects.equals("0",busiRoleId)){
                continue;
            }
            Long bizRoleId = Long.valueOf(busiRoleId);
            DynamicObject bizRoleObj = BusinessDataServiceHelper.loadSingle(bizRoleId, "perm_bizrole");
            // 业务角色包含的组合角色数据
            DynamicObjectCollection bizRoleCommRoleDoc = bizRoleObj.getDynamicObjectCollection("bizrolecomrole");
            // Each composite role id is taken as a string from the "role" reference, ready for the
            // quoted IN list below.
            bizRoleCommRoleDoc.stream().forEach(bizRoleCommRole->commonRoleIds.add(bizRoleCommRole.getDynamicObject("role").getString("id")));
            // 业务角色中的权限信息
            List<BizRoleInfo.BizRolePerm> bizRolePermList = BizRoleService.getBizRolePermByBizRoleId(bizRoleId);
            bizRolePermList.stream().forEach(bizRolePerm->{
                List<String> entityTypeIdlist = allowAppEntityMap.computeIfAbsent(bizRolePerm.getBizappid(), k->new ArrayList<>(16));
                if (!entityTypeIdlist.contains(bizRolePerm.getEntitytypeid())){
                    entityTypeIdlist.add(bizRolePerm.getEntitytypeid());
                }
            });
        }
        // 业务角色中包含的组合角色
        List<String> commonRoleIdList = new ArrayList<>();
        commonRoleIdList.addAll(commonRoleIds);
        if(!commonRoleIdList.isEmpty()){
            // Adds the distinct app and entity pairs that the collected composite roles grant,
            // merging them into the same map without repeats.
            final StringBuilder roleFunSB = new StringBuilder("select distinct rpd.fbizappid,rpd.fentitytypeid ");
            roleFunSB.append(" from t_perm_rolepermdetial rpd ");
            // The ids are quoted and joined; for example {"1","2"} becomes '1','2'.
            final String commonRoleIdStr = "'" + String.join("','", commonRoleIdList) + "'";
            roleFunSB.append(" where rpd.froleid in(").append(commonRoleIdStr).append(")");
            DB.query(DBRoute.permission, roleFunSB.toString(), rs -> {
                while (rs.next()) {
                    String appid = rs.getString("fbizappid");
                    String entityTypeID = rs.getString("fentitytypeid");
                    List<String> entityTypeIdlist = allowAppEntityMap.computeIfAbsent(appid, k->new ArrayList<>(16));
                    if (!entityTypeIdlist.contains(entityTypeID)){
                        entityTypeIdlist.add(entityTypeID);
                    }
                }
                return null;
            });
        }

        // When no role reaches any app or entity, the licence service is not called.
        if (null == allowAppEntityMap || allowAppEntityMap.isEmpty()){
            return;
        }
        LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(new ArrayList<>(lisenceUserIds), allowAppEntityMap);
    }

    /**
     * Builds one permission log row with the form, app, cloud, operation and diff fields and
     * writes it through BDLogHelper. Errors are only logged, so a logging failure never undoes or
     * reports against a save.
     */
    private void ugAssignBusiRole2PermLog(String op,String opbtn,Long opItemId, String opItemNumber,String opItemName, String diffContent) {
        try {
            // 挂载的表单标识
            String formNum = this.getModel().getDataEntityType().getName();
            // The app id is resolved from the form key and the app id in the show parameter, and
            // the cloud id is taken from that app's metadata.
            String appId = AppHelper.getCurAppId(formNum,getView().getFormShowParameter().getAppId());
            // 云id
            String cloudId = AppHelper.getMetaAppInfo(appId).getCloudId();

            Map<String, Object> map = new HashMap<>();
            // Each entry gets its own number from PermLogUtil.
            map.put("number", PermLogUtil.getPermLogFnumber());
            PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType("usergroup_assignbusirole");
            // When the log type "usergroup_assignbusirole" is not found, both type fields are
            // logged as empty strings.
            map.put("busi_type",
                    null == permLogBusiType ? "" : permLogBusiType.getBusiType());
            map.put("busi_from",
                    null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
            map.put("cloud_id", cloudId);
            map.put("app_id", appId);
            map.put("form_identity", formNum);
            map.put("op", op);
            map.put("opbtn", opbtn);
            map.put("interface_method",
                    "kd.bos.permission.formplugin.UsrGrpAssignBizRolePlugin.ugAssignBusiRole2PermLog");

            map.put("op_item_id", opItemId);
            map.put("op_item_number", opItemNumber);
            map.put("op_item_name", opItemName);

            map.put("diff_content", diffContent);

            List<Map<String, Object>> list = new ArrayList<>();
            list.add(map);

            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info); // 接口方法写日志
        } catch (Exception e) {
            logger.warn("UsrGrpAssignBizRolePlugin.ugAssignBusiRole2PermLog error, opItemNumber:{}", opItemNumber,e);
        }
    }

    /**
     * Without a user group in the model there is no mutex to release, so the release is skipped.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        DynamicObject usrGrp = (DynamicObject)this.getModel().getValue("usrgrp");
        if (usrGrp == null) {
            return;
        }
        this.release();
    }

    /**
     * 保存到数据库
     *
     * @param usrGrpId
     */
    private void save2DB(Long usrGrpId, Set<Long> mayChangedBusiRoleIdSet) throws Exception {
        // The delete and the inserts share one required transaction; on any exception the handle
        // is marked for rollback and the error is rethrown wrapped, so neither step persists
        // alone.
        try(TXHandle txHandle = TX.required()){
            try {
                // 先删除可能变化的业务角色
                if (!CollectionUtils.isEmpty(mayChangedBusiRoleIdSet)){
                    Set<String> mayChangedBusiRoleIdSetStr = mayChangedBusiRoleIdSet.stream().map(String::valueOf).collect(
                            Collectors.toSet());
                    String mayChangedBusiRoleIdStr = String.join(",",mayChangedBusiRoleIdSetStr);
                    DB.execute(DBRoute.basedata,
                            "delete from t_perm_usrgrpbizrole where fusrgrpid=? and fbizroleid in (" + mayChangedBusiRoleIdStr + ")",
                            new Object[] {usrGrpId});
                }

                // 后新增
                EntryGrid bizRoles = this.getControl(BIZROLE_ENTRY);
                DynamicObject[] dataEntitys = bizRoles.getEntryData().getDataEntitys();

                List<DynamicObject> saveList = new LinkedList<>();
                long currUserId = RequestContext.get().getCurrUserId();
                Date curTime = new Date();
                String fromtypedesc = "usergroup_assignbusirole";
                for (int i = 0; i < dataEntitys.length; i++) {
                    // "bizrole_id" is the id of the role chosen in each grid row.
                    Long bizRoleId = (Long)dataEntitys[i].get("bizrole_id");
                    // 不是新增的（本次新增的是在mayChangedBusiRoleIdSet里面）不需要进行insert
                    if (!mayChangedBusiRoleIdSet.contains(bizRoleId)){
                        continue;
                    }

                    // Creator and modifier are both set to the current user, with one shared
                    // timestamp, and the source is marked "usergroup_assignbusirole".
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("perm_usrgrpbusirole");
                    dynamicObject.set("usergroup", usrGrpId);
                    dynamicObject.set("bizrole", bizRoleId);
                    dynamicObject.set("createrfield", currUserId);
                    dynamicObject.set("createdatefield", curTime);
                    dynamicObject.set("modifier", currUserId);
                    dynamicObject.set("modifytime", curTime);
                    dynamicObject.set("fromtypedesc", fromtypedesc);
                    saveList.add(dynamicObject);
                }

                // When every touched role was removed from the grid, only the delete runs.
                if (! CollectionUtils.isEmpty(saveList)){
                    SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
                }
            }catch (Exception ex){
                logger.warn("UsrGrpAssignBizRolePlugin.save2DB error...", ex);
                txHandle.markRollback();
                throw new Exception(ex);
            }
        }
    }

    /**
     * Builds the picker filters: only enabled roles, and none whose id already fills a grid row.
     * Rows with an empty role cell are skipped, and an empty grid gives an empty exclusion list.
     */
    private void remainBizRoleId(ListShowParameter lsp){
        // 过滤已选的业务角色
        // 已选的业务角色ID集合，用于弹出选择时进行过滤
        List<Long> bizRoleList = new ArrayList<>(50);

        int rowCount = this.getModel().getEntryRowCount(BIZROLE_ENTRY);
        for (int i = 0; i < rowCount; i++) {
            DynamicObject bizRoleObj = (DynamicObject)this.getModel().getValue(BIZROLE,i);
            if (bizRoleObj != null) {
                Long bizRoleId = bizRoleObj.getLong("id");
                bizRoleList.add(bizRoleId);
            }
        }
        // 业务角色基础资料启用的数据才允许选择
        QFilter bizrolef7QFilter = new QFilter("enable", "=", Boolean.TRUE);
        lsp.getListFilterParameter().getQFilters().add(bizrolef7QFilter);
        lsp.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", bizRoleList));
    }

    /**
     * Handles only the add-role callback with selected list rows; a closed dialog without a
     * selection changes nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // 选择业务角色后,填充业务角色分录
        if (CLSCALLBCKID_ADDBIZROLE.equals(actionId) && e.getReturnData() instanceof ListSelectedRowCollection) {
            List<Long> selectedRowIds = new ArrayList<>(10);
            ListSelectedRowCollection selectRows = (ListSelectedRowCollection)e.getReturnData();
            if (!CollectionUtils.isEmpty(selectRows)) {
                // 当前选择业务角色ID集合
                Set<Long> busiRoleIdSet = new HashSet<>(selectRows.size());
                for (ListSelectedRow row : selectRows) {
                    Long bizRoleID = (Long)row.getPrimaryKeyValue();
                    selectedRowIds.add(bizRoleID);
                    busiRoleIdSet.add(bizRoleID);
                }
                // The picked ids are marked as changed before the rows are added, so save2DB will
                // insert them.
                this.signMayChangedBusiRoleSet(busiRoleIdSet);
                this.fillBizRoleList(selectedRowIds);
            }
        }
    }

    /**
     * Appends one new row per id at the end of the grid, makes each the current row and sets its
     * role. A null or empty list does nothing, and no duplicate check is made here.
     */
    private void fillBizRoleList(List<Long> bizRoleList) {
        if (bizRoleList == null || bizRoleList.isEmpty()) {
            return;
        }
        for (int i = 0; i < bizRoleList.size(); i++) {
            // 新增分录行并设为当前行
            int newEntryRow = this.getModel().createNewEntryRow(BIZROLE_ENTRY);
            this.getModel().setEntryCurrentRowIndex(BIZROLE_ENTRY, newEntryRow);
            // 填充业务角色
            this.getModel().setValue(BIZROLE, bizRoleList.get(i),newEntryRow);
        }
    }

    /**
     * The selected rows must be read before deleteentry runs, because afterwards they are gone;
     * their role ids travel to afterDoOperation as JSON in the operation option.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        if (e.getSource() instanceof FormOperate){
            String opKey = ((FormOperate)e.getSource()).getOperateKey();
            if (opKey.equals(OP_DELETEENTRY)){
                Set<Long> seltedBusiRoleIds = this.getSeltedBusiRoleIds();
                ((FormOperate)e.getSource()).getOption().setVariableValue("seltedBusiRoleIds", SerializationUtils.toJsonString(seltedBusiRoleIds));
            }
        }
    }

    /**
     * After the delete, the ids saved before it are read back and marked as changed, so save2DB
     * deletes their stored records.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String opKey = e.getOperateKey();
        // 删除分录后将删除的业务角色标记为可能有变化
        if (opKey.equals(OP_DELETEENTRY)){
            Object source = e.getSource();
            if (source instanceof FormOperate){
                // An empty value means no role ids were passed in the option, so nothing is
                // marked.
                String seltedBusiRoleIds = ((FormOperate)source).getOption().getVariableValue("seltedBusiRoleIds");
                if (StringUtils.isNotEmpty(seltedBusiRoleIds)){
                    List<Long> seltedBusiRoleIdList = SerializationUtils.fromJsonString(seltedBusiRoleIds, List.class);
                    this.signMayChangedBusiRoleSet(new HashSet<>(seltedBusiRoleIdList));
                }
            }
        }
    }

    /**
     * Maps the grid's selected row indexes to their "bizrole_id" values. No selection or no data
     * gives an empty set, and duplicate roles collapse into one id.
     */
    private Set<Long> getSeltedBusiRoleIds(){
        EntryGrid sourceEntity = this.getControl(BIZROLE_ENTRY);
        int[] selectRows = sourceEntity.getSelectRows();
        if (null == selectRows || selectRows.length < 1 ){
            return new HashSet<>(1);
        }
        Set<Long> resultSet = new HashSet<>(selectRows.length);
        DynamicObject[] dataEntitys = sourceEntity.getEntryData().getDataEntitys();
        if (null == dataEntitys || dataEntitys.length <= 0){
            return resultSet;
        }
        for (int idx : selectRows){
            resultSet.add(dataEntitys[idx].getLong("bizrole_id"));
        }
        return resultSet;
    }

    /**
     * Merges the ids into the comma string kept in the page cache. Example: cached "3,5" plus {5,
     * 8} becomes the set {3, 5, 8}, written back in set order. An empty input leaves the cache
     * unchanged.
     */
    private void signMayChangedBusiRoleSet(Set<Long> idSet){
        if (CollectionUtils.isEmpty(idSet)){
            return;
        }
        String changedStr = this.getPageCache().get(UG_PAGE_KEY_CHANGE_BUSIROLES);
        if (StringUtils.isEmpty(changedStr)){
            String idSetStr = idSet.stream().map(String::valueOf).collect(Collectors.joining(","));
            this.getPageCache().put(UG_PAGE_KEY_CHANGE_BUSIROLES,idSetStr);
        }else {
            // Each piece is trimmed before parsing, and the set drops ids that repeat.
            Set<Long> changedSet = Arrays.asList(changedStr.split(",")).stream().map(s -> Long.parseLong(s.trim())).collect(Collectors.toSet());
            changedSet.addAll(idSet);
            String afterChangedSetStr = changedSet.stream().map(String::valueOf).collect(Collectors.joining(","));
            this.getPageCache().put(UG_PAGE_KEY_CHANGE_BUSIROLES,afterChangedSetStr);
        }
    }

    /**
     * Parses the cached string back into ids; no entry gives an empty set, which save treats as
     * nothing to write.
     */
    private Set<Long> getMayChangedBusiRoleSet(){
        String changedSetStr = this.getPageCache().get(UG_PAGE_KEY_CHANGE_BUSIROLES);
        if (StringUtils.isEmpty(changedSetStr)){
            return new HashSet<>(1);
        }
        return Arrays.asList(changedSetStr.split(",")).stream().map(s -> Long.parseLong(s.trim())).collect(Collectors.toSet());
    }

    /**
     * Called only after a fully successful save, so a failed save keeps its pending changes.
     */
    private void clearChangeBusiRoleSet(){
        this.getPageCache().remove(UG_PAGE_KEY_CHANGE_BUSIROLES);
    }
}
