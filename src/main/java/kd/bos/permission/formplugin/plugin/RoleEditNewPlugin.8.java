/*
 * Backs a role edit form for permissions: it loads a role's function permissions, field-permission
 * setup, data-rule view and assigned admin groups into the page, and rebuilds the app/entity tree
 * on the left. On save it writes function permissions, then field permissions, then either the old
 * data-permission or the newer data-rule store, and finally resets page-cache change markers. Much
 * state moves between calls through the permission page cache, under keys such as
 * parentViewPageId, fieldperm_focusentitynode and the *_change flags. The hasEnableOldDataRule
 * switch chooses between the old and new data-permission paths everywhere in the form. On close,
 * the form blocks leaving while data has changed or while a related assign page for the same role
 * is still open.
 */
package kd.bos.permission.formplugin.plugin;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Bill and tree-query listener for the role form; most storage and tree helpers come from
 * AssignPermPlugin.
 */
public class RoleEditNewPlugin extends AssignPermPlugin implements IBillPlugin, TreeNodeQueryListener {


    /**
     * Properties whose changes beforeClosed ignores, because they hold setup display state rather
     * than saved role fields; each key must name a property of the form's data entity.
     */
    private static final String[] SKIP_CHECK_CHANGE_PROPS = { "fieldshowsetup", "datashowsetup",
            "show_datarulesetup" };
    private static final Log logger = LogFactory.getLog(RoleEditNewPlugin.class);

    /**
     * @Description: 将分录中的数据规则详情设置到页面缓存
     */
    @Deprecated
    private void setDataRulePageCacheByViewDeprecated(String entryEntityKey, String appId, String entityNum) {
        // Copies the rows of one data-rule grid into the cached DataRuleInfo for an entity, keyed
        // as entityNum@appId. entryEntityKey picks the grid: entryentity_datarule fills the
        // permission-item list and entryentity_bddatarule fills the base-data property list; any
        // other key changes neither list.
        String entityKey = entityNum + "@" + appId;
        StringBuilder hasLoadedFlag = new StringBuilder();
        DataRuleInfo dataRuleInfoFromCache = getDataRuleInfoFromCache(entityKey, hasLoadedFlag);
        String roleId = (String) getModel().getDataEntity().getPkValue();
        // With no cached rule, a new enabled, non-detail rule is built whose number is
        // entityNum@appId_roleId_ followed by a 17-digit yyyyMMddHHmmssSSS timestamp, and that
        // number is also its name in the current language.
        if (dataRuleInfoFromCache == null) {
            dataRuleInfoFromCache = new DataRuleInfo();
            dataRuleInfoFromCache.setAppId(appId);
            dataRuleInfoFromCache.setDetail(false);
            dataRuleInfoFromCache.setEnable(Boolean.TRUE);
            dataRuleInfoFromCache.setEntityNum(entityNum);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
            String dateStr = sdf.format(new Date());
            String dataRuleNum = entityKey + "_" + roleId + "_" + dateStr;
            dataRuleInfoFromCache.setNumber(dataRuleNum);
            ILocaleString lsName = new LocaleString();
            lsName.put(Lang.get().name(), dataRuleNum);
            dataRuleInfoFromCache.setName(lsName);
        }


        // Both lists are read up front so the final emptiness check covers whichever list this
        // call did not touch.
        List<DataRuleInfo.PermItemsDataRule> pidrListFromCache = dataRuleInfoFromCache.getPermItemsDataRule();
        int pidrListFromCacheCount = pidrListFromCache.size();
        List<DataRuleInfo.BdPropsDataRule> bpdrListFromCache = dataRuleInfoFromCache.getBdPropsDataRule();
        int bpdrListFromCacheCount = bpdrListFromCache.size();
        boolean ifSetDetailDataRule = false;
        if (entryEntityKey.equals("entryentity_datarule")) {
            int permItemDataRuleCount = getModel().getEntryRowCount("entryentity_datarule");

            // An empty grid only counts as a change when the cache still held items, so an empty
            // grid with an empty cache writes nothing.
            if (permItemDataRuleCount == 0) {
                if (pidrListFromCacheCount != 0) {
                    pidrListFromCache.clear();
                    ifSetDetailDataRule = true;
                }
            } else {
                // The cached list is rebuilt from scratch; rows without a permission item or
                // without a data rule are dropped, and only the rule id is carried.
                pidrListFromCache.clear();
                for (int i = 0; i < permItemDataRuleCount; i++) {
                    DynamicObject permItemDObj = (DynamicObject) getModel().getValue("permitem", i);
                    if (permItemDObj != null) {
                        DynamicObject dataRuleDObj = (DynamicObject) getModel().getValue("datarule", i);
                        if (dataRuleDObj != null) {
                            DataRuleInfo.PermItemsDataRule pidr = new DataRuleInfo.PermItemsDataRule();
                            pidr.setPermItemId((String) permItemDObj.getPkValue());
                            DataRuleInfo dri = new DataRuleInfo();
                            dri.setId((Long) dataRuleDObj.getPkValue());
                            pidr.setDataRule(dri);
                            pidrListFromCache.add(pidr);
                            ifSetDetailDataRule = true;
                        }
                    }
                }
            }
        } else if (entryEntityKey.equals("entryentity_bddatarule")) {
            int bdpdrCount = getModel().getEntryRowCount("entryentity_bddatarule");
            if (bdpdrCount == 0) {
                if (bpdrListFromCacheCount != 0) {
                    bpdrListFromCache.clear();
                    ifSetDetailDataRule = true;
                }
            } else {
                bpdrListFromCache.clear();
                for (int i = 0; i < bdpdrCount; i++) {
                    DynamicObject bdEntDObj = (DynamicObject) getModel().getValue("bdentity", i);
                    if (bdEntDObj != null) {
                        String bdPropKey = (String) getModel().getValue("bdpropkey", i);
                        if (!StringUtils.isEmpty(bdPropKey)) {
                            DynamicObject dataRuleDObj = (DynamicObject) getModel().getValue("bddatarule", i);
                            if (dataRuleDObj != null) {
                                DataRuleInfo.BdPropsDataRule bpdr = new DataRuleInfo.BdPropsDataRule();
                                bpdr.setPropKey(bdPropKey);
                                bpdr.setPropEntNum((String) bdEntDObj.getPkValue());

                                DataRuleInfo dri = new DataRuleInfo();
                                dri.setId((Long) dataRuleDObj.getPkValue());
                                bpdr.setDataRule(dri);
                                bpdrListFromCache.add(bpdr);
                                ifSetDetailDataRule = true;
                            }
                        }
                    }
                }
            }
        }

        // The rule goes back to the cache only when at least one row was added or a non-empty list
        // was cleared.
        if (ifSetDetailDataRule) {
            setDataRuleInfoToCache(entityKey, dataRuleInfoFromCache, false);
        }

        // When both lists end up empty, null is written with the flag true, and this replaces any
        // detail just stored.
        if (CollectionUtils.isEmpty(pidrListFromCache) && CollectionUtils.isEmpty(bpdrListFromCache)) {
            setDataRuleInfoToCache(entityKey, null, true);
        }
    }

    /**
     * Reads bizcloud.id from the first bos_devportal_bizapp record whose id matches; returns null
     * when nothing is found.
     */
    private String queryCloudIdByAppId(String bizAppId) {
        DynamicObject[] arrDObj = BusinessDataServiceHelper.load("bos_devportal_bizapp", "bizcloud.id", new QFilter[]{new QFilter("id", "=", bizAppId)});
        String bizCloudId = null;
        if (arrDObj != null && arrDObj.length > 0) {
            bizCloudId = arrDObj[0].getString("bizcloud.id");
        }
        return bizCloudId;
    }

    /**
     * Order matters: function permissions, then field permissions, then data permissions. Any
     * exception stops the remaining steps and is turned into a business exception after an
     * operation log is written.
     */
    @Override
    protected void save(String roleId) {
        // An empty role id means nothing can be stored, so the method logs and returns without
        // saving anything.
        if (StringUtils.isEmpty(roleId)) {
            logger.warn("roleId is null or empty!");
            return;
        }
        //指标权限和功能权限保存报错，则不保存数据规则
        try {
            // 保存功能权限
            saveFuncPerm(roleId, null);

            // Gets the page-cache key pairs for the role's function-permission state so saveFps
            // can reset them to "unchanged".
            List<Map<String, String>> saveFpsParamList = RoleEditNewPlugin.getFpsParamList(roleId);

            // 保存后清空功能权限相关的页面缓存
            saveFps(saveFpsParamList);

            //保存字段权限
            saveFieldPerm(roleId);
            //保存数据规则
            if (hasEnableOldDataRule) {
                // Old data-permission mode stores per-role data permission together with the users
                // the role affects, then reloads the entity focused before the save.
                List<String> roleIds = new ArrayList<>(10);
                roleIds.add(roleId);
                saveDataPerm(roleId, PermCommonUtil.getInfluencedUserByRole(roleIds));
                refreshDataPerm(getPermPageCacheUtil().get("pagecache_dataperm_previous_focusNode"));
            } else {
                // New mode saves data rules and then refreshes the data-rule cache.
                saveDataRule(roleId, null);
                refreshDataRuleCacheAfterSave();
            }

            // Marks the model changed, shows the delete button (the role now exists) and repaints
            // before the field-permission tree is refocused.
            PermFormCommonUtil.setDataChanged(getModel(), true, false);
            getView().setVisible(Boolean.TRUE, new String[]{"bar_delete"});
            getView().updateView();
            //保存后，聚焦至之前有处理规则的实体
            String fieldPermNodeJson = getPermPageCacheUtil().get("fieldperm_focusentitynode");
            // The focused field-permission node is cached as JSON with parentid, id and text;
            // rebuilding it and simulating a click reloads that entity's field rules after the
            // refresh.
            if (StringUtils.isNotEmpty(fieldPermNodeJson)) {
                Map<String, Object> fieldPermNodeMap = (Map<String, Object>) SerializationUtils.fromJsonString(fieldPermNodeJson, Map.class);
                TreeNode fieldPermNode = new TreeNode(String.valueOf(fieldPermNodeMap.get("parentid")),
                        String.valueOf(fieldPermNodeMap.get("id")), String.valueOf(fieldPermNodeMap.get("text")), fieldPermNodeMap);
                TreeView fieldPermTree = this.getControl("tree_fieldperm");
                fieldPermTree.focusNode(fieldPermNode);
                fieldPermTree.treeNodeClick(fieldPermNode.getParentid(), fieldPermNode.getId());
            }

            // Cleared only after all saves succeed, so a failed save leaves the form dirty and
            // keeps every change marker.
            getModel().setDataChanged(false);
            getPermPageCacheUtil().put("isSave", "true"); //保存标识
            getPermPageCacheUtil().remove("datarule_change");//保存后，数据规则已保存，需要清除change标识
            getPermPageCacheUtil().remove("afterCopyData");
            //本次保存后，保存标记清除
            getPermPageCacheUtil().remove("fps_change");
            getPermPageCacheUtil().remove("fps_sensitive_change");
        } catch (Exception e) {
            // The failure is logged, then recorded in the permission operation log against the
            // role number, with "" when the role row cannot be found and "0" as the result.
            logger.warn("通用角色权限配置保存失败," + e.getMessage(), e);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("perm_role", "number", new QFilter[]{new QFilter("id", "=", roleId)});
            String roleNum = null == dynamicObject ? "" : dynamicObject.getString("number");
            String curLogAppId = AppHelper.getCurAppId("perm_role", getView().getFormShowParameter().getAppId());
            MultiLangEnumBridge opNameLangEnumBridge = new MultiLangEnumBridge("通用角色保存", "RoleEditNewPlugin_21", "bos-permission-formplugin");
            MultiLangEnumBridge opDescLangEnumBridge = new MultiLangEnumBridge("通用角色保存失败。", "RoleEditNewPlugin_22", "bos-permission-formplugin");
            String[] opDescParam = null;
            String oldOpDescription = ResManager.loadKDString("通用角色保存失败。", "RoleEditNewPlugin_22", "bos-permission-formplugin", new Object[0]);
            PermCommonUtil.addLog(null, null,
                    "perm_role", roleNum, "0", "save", opNameLangEnumBridge, opDescLangEnumBridge, opDescParam,
                    oldOpDescription, null, null, curLogAppId);
            // Only the message is kept in the rethrown exception; the cause stays in the warning
            // log above.
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * For each parameter map, both the "may change" key and the saved key are set to "", which
     * marks the freshly saved function permissions as unchanged; maps lacking a key skip that key.
     */
    private void saveFps(List<Map<String, String>> saveFpsParamList) {
        if (null == saveFpsParamList || saveFpsParamList.isEmpty()) {
            return;
        }
        for (Map<String, String> saveFpsParam : saveFpsParamList) {
            String pgCacheMaychangeKey = saveFpsParam.get("pgCacheMaychangeKey");
            String pgCacheKey = saveFpsParam.get("pgCacheKey");
            // The pre-save "may change" entry no longer applies once the data is stored.
            if (StringUtils.isNotEmpty(pgCacheMaychangeKey)) {
                //因为是保存后的pgCacheKey，所以得清空 之前的pgCacheMaychangeKey缓存
                getPermPageCacheUtil().putBigObject(pgCacheMaychangeKey, "");
            }
            if (StringUtils.isNotEmpty(pgCacheKey)) {
                //保存后的pgCacheKey，保存后一开始默认是不变的
                getPermPageCacheUtil().putBigObject(pgCacheKey, "");
            }
        }
    }

    /**
     * Clears the business-changed bit of each named property on the root data entity, so edits to
     * those properties do not count when the close check asks whether data changed.
     */
    private void skipCheckChangeForNoField(String[] arrPropKey) {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DataEntityState dataEntityState = dataEntity.getDataEntityState();
        DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
        //从模型动态数据层面上跳过对一些无字段修改的校验
        for (String propKey : arrPropKey) {
            // Properties are looked up by name and reset by ordinal, which is how DataEntityState
            // tracks change bits.
            IDataEntityProperty prop = (IDataEntityProperty) properties.get(propKey);
            //标记为未修改
            dataEntityState.setBizChanged(prop.getOrdinal(), false);
        }
    }

    /**
     * Runs before the page closes and may cancel the close in two cases: unsaved changes, or an
     * assign page for this role still open in edit mode.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        //从模型动态数据层面上跳过对一些无字段修改的校验
        skipCheckChangeForNoField(SKIP_CHECK_CHANGE_PROPS);

        IDataModel model = this.getModel();

        // The user is asked to confirm and the close is cancelled for now; the continue_close
        // callback then decides whether to close.
        if (e.isCheckDataChange()) {
            if (model.getDataChanged()) {
                // 提示保存数据，防止数据丢失
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_close", this);
                this.getView().showConfirm(ResManager.loadKDString("数据已经改变，是否继续退出？", "RoleEditNewPlugin_23", "bos-permission-formplugin", new Object[0]), MessageBoxOptions.YesNo, confirmCallBacks);
                e.setCancel(true);
            }
        }

        // Cleared even when the close is cancelled above, so the parent's next open does not copy
        // the old role again.
        IFormView parentView = getParentView();
        //关闭页面时清除父页面中复制角色Id的参数
        if (parentView != null) {
            parentView.getFormShowParameter().getCustomParams().remove("copy_role_id");
        }
        String roleId = (String) getModel().getDataEntity().getPkValue();
        String parentViewPageId = getPermPageCacheUtil().get("parentViewPageId");
        // Assign page ids join role id, page type and the cached parent page id, for example
        // "100-assignOrgUser-p1", so they only match pages opened from the same parent.
        String assignOrgUserPageId = roleId + "-" + "assignOrgUser" + "-" + parentViewPageId;
        String assignUserOrgPageId = roleId + "-" + "assignUserOrg" + "-" + parentViewPageId;
        IFormView assignOrgUserFv = getView().getView(assignOrgUserPageId);
        IFormView assignUserOrgFv = getView().getView(assignUserOrgPageId);
        // Only edit mode blocks here; the message names the entity of whichever assign page is
        // open, the org-user page winning when both are open.
        boolean isEdit = getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT);
        if (isEdit && (assignOrgUserFv != null || assignUserOrgFv != null)) {
            String entityId = assignOrgUserFv == null ? assignUserOrgFv.getEntityId() : assignOrgUserFv.getEntityId();
            String entityName = EntityMetadataCache.getDataEntityType(entityId).getDisplayName().getLocaleValue();
            this.getView().showMessage(ResManager.loadKDString("已打开“%s”页签，请先关闭后再进行操作", "RoleEditNewPlugin_24", "bos-permission-formplugin", new Object[]{entityName}));
            e.setCancel(true);
            return;
        }
    }

    /**
     * 组织和用户关系页面操作，会打开一个新的页面，需将此页面的pageid保存到缓存中，用于后续控制两个页面不同时操作。
     */
    private void setParentViewIdToCache() {
        // Stores the parent's page id, or this page's own id when there is no parent, under
        // parentViewPageId; beforeClosed later builds the assign page ids from this value.
        IFormView parentView = getParentView();
        if (parentView != null) {
            String parentViewPageId = parentView.getPageId();
            getPermPageCacheUtil().put("parentViewPageId", parentViewPageId);
        } else {
            String curViewPageId = getView().getPageId();
            getPermPageCacheUtil().put("parentViewPageId", curViewPageId);
        }
    }

    /**
     * Exactly one of the old data-permission tab and the new data-rules tab is shown, chosen by
     * hasEnableOldDataRule; tab_datarule is always hidden.
     */
    private void showOldOrNewDataRule() {
        getView().setVisible(hasEnableOldDataRule, new String[]{"tabpage_dataperm"});
        getView().setVisible(!hasEnableOldDataRule, new String[]{"tabpage_datarules"});
        getView().setVisible(Boolean.FALSE, new String[]{"tab_datarule"});
        //隐藏数据权限tab
        String fsp_hide_datapermTab = (String) getView().getFormShowParameter().getCustomParam("FormShowParam_Hide_DataPermTab");
        // Any non-empty value of this custom parameter hides both data tabs, whichever mode is on.
        if (StringUtils.isNotEmpty(fsp_hide_datapermTab)) {
            getView().setVisible(Boolean.FALSE, new String[]{"tabpage_dataperm"});
            getView().setVisible(Boolean.FALSE, new String[]{"tabpage_datarules"});
        }
    }

    /**
     * Caches the entity keys that have field setup as a JSON list and redraws the field-permission
     * tree from it; in old mode the data-permission entity keys are cached in the same way.
     */
    private void loadSetupInfo() {
        //获取字段权限
        List<String> fieldEntityKeys = getFieldPermInfoFromDataSetUp();
        getPermPageCacheUtil().put(getPageCacheSetFieldPermKey(""), SerializationUtils.toJsonString(fieldEntityKeys));
        refreshFieldPermList("tree_fieldperm");

        //获取数据权限
        if (hasEnableOldDataRule) {
            List<String> dataEntityKeys = getDataPermInfoFromDataSetUp();
            getPermPageCacheUtil().put(getPageCacheSetDataPermKey(""), SerializationUtils.toJsonString(dataEntityKeys));
        }
    }

    /**
     * @Description: 刷新功能权限和数据规则左侧树, includeAll计算所有应用和业务对象,includeAll=false计算给定业务模型下业务对象
     * @param bizAppId:业务模型，includeAll
     */
    private void refreshAllFuncTreeView(String bizAppId, boolean includeAll) {

        // Both trees are cleared first; the data-rule tree is always rebuilt in full, and only the
        // function-permission tree depends on includeAll.
        getAllFuncPermTreeView().deleteAllNodes();
        getDataRuleTreeView().deleteAllNodes();
        dataRuleTreeUtil.initTree(true, ConstantsHelper.getAssignObj());
        //计算所有应用和业务对象
        if (includeAll) {
            allFuncPermTreeUtil.initTree(true, AllFuncPermTreeUtil.getNAME_FUNCPERM());
        } else {
            //筛选
            String filterAppNumsStr = (String) getView().getFormShowParameter().
                    getCustomParam("FormShowParam_appNum");
            // Filter app ids come from the FormShowParam_appNum parameter, which may hold
            // comma-separated app numbers; the value SCP disables this filter.
            List<String> filterAppIds = new ArrayList<>();
            if (StringUtils.isNotEmpty(filterAppNumsStr) && !filterAppNumsStr.equals("SCP")) {
                if (filterAppNumsStr.contains(",")) {
                    // For "a, b" the split gives "a" and " b"; each part is trimmed, and a part
                    // that does not resolve to an app is logged and skipped.
                    List<String> filterAppNums = Arrays.asList(filterAppNumsStr.split(","));
                    for (String filterAppNum : filterAppNums) {
                        if (StringUtils.isEmpty(filterAppNum)) {
                            continue;
                        }
                        filterAppNum = filterAppNum.trim();
                        String filterAppId = "";
                        try {
                            filterAppId = AppHelper.getMetaAppInfo(filterAppNum).getId();
                        } catch (Exception e) {
                            logger.warn("自定义的过滤应用编码有误：", e);
                            continue;
                        }
                        filterAppIds.add(filterAppId);
                    }
                } else {
                    String filterAppId = "";
                    try {
                        // When a single number fails to resolve, the id stays "" and is added, and
                        // the build loop below skips it.
                        filterAppId = AppHelper.getMetaAppInfo(filterAppNumsStr).getId();
                    } catch (Exception e) {
                        logger.warn("自定义的过滤应用编码有误：", e);
                    }
                    filterAppIds.add(filterAppId);
                }
            }
            // The role's own business app always joins the filter, so the tree shows it even when
            // no parameter is given.
            if (StringUtils.isNotEmpty(bizAppId)) {
                filterAppIds.add(bizAppId);
            }
            //指定业务模型
            Set<String> hasAddBizCloudId = new HashSet<>(filterAppIds.size());
            // Builds the tree by hand: one cloud node per distinct cloud id, then an app node and
            // its entity nodes for every filter app.
            TreeNode rootNode = allFuncPermTreeUtil.createRootNode();
            Map<String, String> allEntNumAndNameMap = FormHelper.getAllCheckPermObjNumAndNameMap();
            for (String filterAppId : filterAppIds) {
                if (StringUtils.isEmpty(filterAppId)) {
                    continue;
                }
                filterAppId = filterAppId.trim();
                String bizCloudId = queryCloudIdByAppId(filterAppId);
                // The set holds cloud ids already added, so two apps in one cloud share a single
                // cloud node; an unknown app gives a null cloud id, which the set also accepts.
                if (hasAddBizCloudId.add(bizCloudId)) {
                    allFuncPermTreeUtil.addCloudNode(rootNode, bizCloudId, true);
                }
                allFuncPermTreeUtil.addAppNode(bizCloudId, filterAppId);
                allFuncPermTreeUtil.addEntityNode(filterAppId, allEntNumAndNameMap);
                // Node ids use the suffixes #cloud and #app, so expand must build the same form
                // the tree util gives them.
                getAllFuncPermTreeView().expand(bizCloudId + "#cloud");
                getAllFuncPermTreeView().expand(filterAppId + "#app");
            }
            // The root node is expanded last, after all clouds and apps are in place.
            getAllFuncPermTreeView().expand(rootNode.getId());//展开根节点
        }
    }

    /**
     * @Description：权限左侧树保持和"包含下级权限元数据"选择框一致
     */
    private void refreshLeftTree() {
        // A bizdomain value that is not a DynamicObject is treated as empty and leads to the full,
        // unfiltered tree.
        Object bizdomainObj = getModel().getValue("bizdomain");
        DynamicObject bizApp = bizdomainObj instanceof DynamicObject ? (DynamicObject) bizdomainObj : null;
        if (bizApp != null) {
            String bizAppId = bizApp.getString("id");
            bizAppId = getOriginalAppId(bizAppId);
            Boolean value = (Boolean) getModel().getValue("chkincludeall");
            // The checkbox value is cached as "true" or "false" before the tree is rebuilt; it
            // must be set, or the unboxing to boolean fails.
            getPermPageCacheUtil().put("pageCache_chkincludeall", value.toString());
            refreshAllFuncTreeView(bizAppId, value);
        } else {
            refreshAllFuncTreeView(null, true);
        }
    }

    @Override
    protected void loadPermInfo() {
        // A new role has no id yet, so when the form was opened to copy a role, the source role's
        // permissions are loaded instead.
        String roleId = (String) getModel().getDataEntity().getPkValue();
        if (StringUtils.isEmpty(roleId)) {
            String copyRoleId = (String) getView().getFormShowParameter().getCustomParam("copy_role_id");
            if (StringUtils.isNotEmpty(copyRoleId)) {
                roleId = copyRoleId;
            }
        }
        userFuncPermTreeUtil.loadRolePermFromDB(roleId);
        //旧版数据权限下不显示“新增”按钮
        if (hasEnableOldDataRule) {
            // In old data-permission mode the add button of the data-permission filter grid is
            // hidden.
            PermFormCommonUtil.setFilterGridAddBtnVisible(getView(), "filtergrid_dataperm", false);
        }
    }

    private void loadAssignAdminGrp() {
        // New roles have no stored admin-group links, so only existing roles load this grid.
        String roleId = (String) getModel().getDataEntity().getPkValue();
        if (StringUtils.isEmpty(roleId)) {
            return;//不处理新增权限
        }

        //1.根据主键id查出关联的管理员组的id赋值给管理员组分录
        DynamicObject[] assignAdminGrpObjs = BusinessDataServiceHelper.load("perm_admingrouprole", "admingroup,modifiable", new QFilter("role", "=", roleId).toArray());
        // Each perm_admingrouprole row gives one grid row of entry id, admin group id and the
        // modifiable flag, in the column order of the TableValueSetter.
        if (assignAdminGrpObjs == null || assignAdminGrpObjs.length == 0) {
            return;//不处理没有管理员组的情况
        }
        TableValueSetter vs = new TableValueSetter("admgrp_entryid", "admingrp", "rolemodifiable");
        // Rows are created between beginInit and endInit, so the grid loads them as initial data
        // and not as user edits.
        getModel().beginInit();
        for (int i = 0; i < assignAdminGrpObjs.length; i++) {
            Object adminGrpObj = assignAdminGrpObjs[i].get("admingroup");
            // A link whose admin group no longer resolves is left out of the grid and sets
            // adminGrp_change, so the role counts as changed.
            if (adminGrpObj == null) {
                getPermPageCacheUtil().put("adminGrp_change", "true");
            } else {
                Long entryId = assignAdminGrpObjs[i].getLong("id");
                Long adminGrpId = assignAdminGrpObjs[i].getLong("admingroup_id");
                boolean roleModifable = assignAdminGrpObjs[i].getBoolean("modifiable");
                vs.addRow(entryId, adminGrpId, roleModifable);

            }
        }
        ((AbstractFormDataModel) getModel()).batchCreateNewEntryRow("entry_assign_admingrp", vs);
        // The entry grid is repainted on its own after loading, without a full view update.
        getModel().endInit();
        getView().updateView("entry_assign_admingrp");
        return;
    }

}
