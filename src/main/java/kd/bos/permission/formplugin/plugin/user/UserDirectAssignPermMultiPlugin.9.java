/*
 * Handles the form where permissions are assigned directly to users across one or more dimensions.
 * It builds function, field and data permission trees lazily, shows the detail panels for a
 * clicked entity node, adds dimension tabs, and reports the result of background save tasks. All
 * state lives in the page cache: tree data is kept as big objects keyed by dimension type, by a
 * row source key or by "batchAssign". Keys such as lastEntryRowClick, batchAssignFlag and the
 * lastClick*Node entries link one event to the next. A row click or add-node click must set
 * lastEntryRowClick before the per-row trees can be expanded or clicked.
 */
package kd.bos.permission.formplugin.plugin.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import kd.bos.base.common.thread.PermTaskType;
import kd.bos.base.common.thread.PermThreadPools;
import kd.bos.bill.IBillPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.FuncPermTreeUtil;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * Listens to tree expansion and clicks, tab selection, row clicks, F7 selection, quick add and
 * search, all on one form view, and shares page-cache state between these handlers.
 */
@SdkInternal
public class UserDirectAssignPermMultiPlugin extends AbstractFormPlugin implements IBillPlugin, TreeNodeQueryListener,
        TreeNodeClickListener, TabSelectListener, RowClickEventListener, BeforeF7SelectListener,
        BeforeQuickAddNewListener, SearchEnterListener {
    private static final Log logger = LogFactory.getLog(UserDirectAssignPermMultiPlugin.class);

    /**
     * Adds child nodes when a tree node is expanded in queryTreeNodeChildren; no other method here
     * calls it.
     */
    private FuncPermTreeUtil funcPermTreeUtil;

    /**
     * Expects a string of the form "dimKey|tabName". For "bos_org|Organization" it creates a tab
     * whose key is the whole string and whose caption is "Organization", records that key in the
     * cached tab list, and opens an empty assignment map under "bos_org". Input that is not a
     * string is ignored, and a string with no pipe throws on the index.
     */
    private void handleAddAuthScopeCallBack(Object returnData) {
        if (returnData instanceof String) {
            String key = (String) returnData;
            // The pipe is escaped because split takes a regular expression, and a bare "|" would
            // split between every character.
            String[] returnDataArr = key.split("\\|");
            String tabName = returnDataArr[1];
            TabPageAp tabPageAp = new TabPageAp();
            tabPageAp.setKey(key);
            tabPageAp.setName(new LocaleString(tabName));
            Tab tab = getControl("dimtab");
            tab.addTabSelectListener(this);
            List<Map<String, Object>> items = new ArrayList<>(10);
            items.add(tabPageAp.createControl());
            tab.addControls(items);
            String pageCache_tabKeys = getPageCache().get("pgcache_dimtabkeys");
            List<String> tabKeyList = SerializationUtils.fromJsonString(pageCache_tabKeys, List.class);
            tabKeyList.add(tabPageAp.getKey());
            Map<String, String> newDataCache = new HashMap<>(16);
            newDataCache.put("pgcache_dimtabkeys", SerializationUtils.toJsonString(tabKeyList));
            Map<String, Map<String, String>> userDirectAssignDim =
                    (Map<String, Map<String, String>>) SerializationUtils.fromJsonString(
                            getPageCache().get("pgcache_user_assign_dim_info"), Map.class);
            // Map.put replaces any existing entry, so adding a dimension that is already present
            // discards the assignments cached for it.
            userDirectAssignDim.put(returnDataArr[0], new LinkedHashMap<>(16));
            newDataCache.put("pgcache_user_assign_dim_info", SerializationUtils.toJsonString(userDirectAssignDim));
            // Both cache entries are written in one call, so the tab list and the dimension map
            // are updated together.
            getPageCache().put(newDataCache);
            // The tab is selected and activated only after the cache holds its key, because the
            // tab-select handling reads those cached entries.
            tab.selectTab(key);
            tab.activeTab(key);
        }
    }

    /**
     * Acts only when the result map carries a non-blank "taskinfo" JSON for a finished task, and
     * then shows the message that the task stored in its data. Every failure, including a bad
     * cast, is logged and never rethrown, so the user may see no message at all.
     */
    private void handleTaskCallBack(Object returnData) {
        try {
            if (returnData instanceof Map) {
                Map<String, Object> result = (Map<String, Object>) returnData;
                if (result.containsKey("taskinfo")) {
                    String taskInfoStr = (String) result.get("taskinfo");
                    if (StringUtils.isBlank(taskInfoStr)) {
                        return;
                    }
                    TaskInfo taskInfo = (TaskInfo) SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    boolean isTaskEnd = taskInfo.isTaskEnd();
                    if (isTaskEnd) {
                        String data = taskInfo.getData();
                        Map dataMap = SerializationUtils.fromJsonString(data, Map.class);
                        IFormView view = getView();
                        // 提示消息
                        String msg = String.valueOf(dataMap.get("msg"));
                        // 消息类型
                        String msgType = String.valueOf(dataMap.get("msgType"));
                        switch (msgType) {
                            case "errorNotice":
                                view.showErrorNotification(msg);
                                break;
                            case "showMess":
                                view.showMessage(msg);
                                break;
                            // The updated dimension data is applied and the save cache is cleared
                            // before the notification is built. If showTime is not an Integer, the
                            // cast fails after those two steps and only the notification is lost.
                            case "successNotice":
                                Map<String, Map<String, String>> updateDimUserPermMap =
                                        (Map<String, Map<String, String>>) dataMap.get("updateDimInfo");
                                fillDimUserPermInfo(updateDimUserPermMap);
                                clearCacheAfterSave();
                                Integer showTime = (Integer) dataMap.get("showTime");
                                view.showSuccessNotification(msg, showTime);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.warn("UserDirectAssignPermMultiPlugin.handleTaskCallBack error", e);
        }
    }

    /**
     * Chooses which cached tree data to expand from. The all-function and data-rule trees read
     * data keyed by the selected dimension type. The function, field and data permission trees
     * read data keyed by the last clicked row source key.
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent e) {
        TreeView tv = (TreeView) e.getSource();
        String nodeId = (String) e.getNodeId();

        String dimType = (String) getModel().getValue("dimtype");
        // The value is unboxed directly, so the shownum field must always hold a Boolean.
        boolean showNum = (Boolean) getModel().getValue("shownum");
        String sourceKey;
        Map<String, Map<String, List<String>>> dataResource;
        switch (tv.getKey()) {
            case "tree_allfunctionperm":
            case "tree_datarule":
                sourceKey = dimType;
                dataResource = (Map<String, Map<String, List<String>>>) SerializationUtils.fromJsonString(
                        getPageCache().getBigObject(sourceKey), Map.class);

                funcPermTreeUtil.commonAddNode(tv, nodeId, dataResource, showNum);
                break;
            case "tree_funcperm":
            case "tree_fieldperm":
            case "tree_dataperm":
                sourceKey = getPageCache().get("lastEntryRowClick");
                String batchAssignFlag = getPageCache().get("batchAssignFlag");
                // Any non-empty batch flag overrides the row key, so all three per-row trees then
                // show the shared "batchAssign" data.
                if (StringUtils.isNotEmpty(batchAssignFlag)) {
                    sourceKey = "batchAssign";
                }
                dataResource = (Map<String, Map<String, List<String>>>) SerializationUtils.fromJsonString(
                        getPageCache().getBigObject(sourceKey), Map.class);

                funcPermTreeUtil.commonAddNode(tv, nodeId, dataResource, showNum);
                break;
            default:
                break;
        }
    }

    /**
     * Only nodes whose id starts with "entity#" open a detail panel; any other node shows a tip
     * and resets all detail panels. Each branch stores the clicked node id and returns early on a
     * repeat click, so the entries the user is editing are not wiped again.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = (String) evt.getNodeId();
        String parentNodeId = (String) evt.getParentNodeId();
        TreeView tv = (TreeView) evt.getSource();
        String key = tv.getKey();
        String sourceKey = getPageCache().get("lastEntryRowClick");

        // 如果不是点击实体节点，需要提示用户选择实体节点
        if (nodeId.startsWith("entity#")) {
            // With false, an entity that no longer exists only raises an error notification, and
            // the rest of this method still runs for that node.
            checkEntityNode(nodeId, false);
            if ("tree_fieldperm".equals(key)) {

                String lastFieldPermCheckNode = getPageCache().get("lastClickFieldPermNode");
                if (nodeId.equals(lastFieldPermCheckNode)) {
                    return;
                }
                getPageCache().put("lastClickFieldPermNode", nodeId);
                // 显示字段属性tab并且清除掉原始数据
                getView().setVisible(Boolean.TRUE, new String[]{"tab_fieldperm"});
                // The three field-permission entries are cleared before the new entity's fields
                // are loaded, so rows from the previous entity cannot remain.
                getModel().deleteEntryData("entryentity_fps_sensitive");
                getModel().deleteEntryData("entryentity_fps");
                getModel().deleteEntryData("fieldperm_entry");

                // 默认选择字段敏感tab
                Tab fieldTab = getControl("tab_fieldperm");
                String lastClickFieldTab = getPageCache().get("lastClickFieldTab");
                // When no field tab has been clicked yet, the sensitive-field tab is the default.
                if (StringUtils.isEmpty(lastClickFieldTab)) {
                    lastClickFieldTab = "tab_fp_sensitive";
                }
                fieldTab.selectTab(lastClickFieldTab);
                fieldTab.activeTab(lastClickFieldTab);
            } else if ("tree_dataperm".equals(key)) {
                // 获取当前数据权限的pageCache
                Map<String, Map<String, String>> assignPermCurInfoMap = getAssignPermCacheUtil().getAssignPermCurInfoMap();
                assert assignPermCurInfoMap != null;
                // This runs before the repeat-click check, so the cached data permission state is
                // refreshed on every click, including a click on the same node.
                needUpdateDataPermPageCache(sourceKey, assignPermCurInfoMap);
                // 判断当前选择的节点是否为之前记录的选中节点，如果相同，则退出
                String lastDataPermCheckNode = getPageCache().get("lastClickDataPermNode");
                if (nodeId.equals(lastDataPermCheckNode)) {
                    return;
                }
                getPageCache().put("lastClickDataPermNode", nodeId);
                Map<String, String> curDataPerm = assignPermCurInfoMap.get("tree_dataperm");
                // The per-source value is a JSON map from entity node id to a rule in JSON. When
                // the source has no entry, an empty map is used, so rule becomes null and the grid
                // stays blank.
                Map<String, String> dimCurDataPerm = null == curDataPerm.get(sourceKey)
                        ? new HashMap<>(0) : SerializationUtils.fromJsonString(curDataPerm.get(sourceKey), Map.class);
                String rule = dimCurDataPerm.get(nodeId);

                String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
                // Index 1 of the parsed node id is taken as the entity number used for the
                // metadata lookup below.
                String entityNum = nodeInfoArr[1];
                // 传递实体编码，更新数据权限过滤列
                clearDataPermFilterGrid();
                FilterGrid filterGrid = getControl("filtergrid_dataperm");
                filterGrid.setEntityNumber(entityNum);
                EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNum);
                List<Map<String, Object>> filterColumns = entityTypeUtil.getFilterColumns(entityType);
                PermCommonUtil.removeExtraColumn(filterColumns, entityType);
                filterGrid.setFilterColumns(filterColumns);

                // A stored rule is restored only when it is non-empty; otherwise the grid opens
                // with no condition.
                if (StringUtils.isNotEmpty(rule)) {
                    FilterCondition filterCondition = SerializationUtils.fromJsonString(rule, FilterCondition.class);
                    filterGrid.SetValue(filterCondition);
                }

                String opName = ResManager.loadKDString("修改旧数据规则", "UserDirectAssignPermMultiPlugin_18",
                        "bos-permission-formplugin");
                // When checkAdminChargeOrg returns true, the panel is disabled so the rule cannot
                // be edited; otherwise it is enabled again, since an earlier click may have
                // disabled it.
                boolean chargeOrg = checkAdminChargeOrg(opName);
                if (chargeOrg) {
                    getView().setEnable(false, "flexpanelap121");
                } else {
                    getView().setEnable(true, "flexpanelap121");
                }
                getView().setVisible(Boolean.TRUE, new String[]{"filtergrid_dataperm"});
                getView().updateView("filtergrid_dataperm");
            } else if ("tree_datarule".equals(key)) {
                String lastDataRuleCheckNode = getPageCache().get("lastClickDataRuleNode");
                // A parent id of "reload" forces a refresh even when the same node is clicked
                // again.
                if (nodeId.equals(lastDataRuleCheckNode) && !"reload".equals(parentNodeId)) {
                    return;
                }
                getPageCache().put("lastClickDataRuleNode", nodeId);

                String lastClickDataRuleTab = getPageCache().get("lastClickDataRuleTab");
                // 显示数据规则tab并且清除掉原始数据
                getView().setVisible(Boolean.TRUE, new String[]{"tab_datarule"});
                // 清除掉之前的查询记录
                getModel().deleteEntryData("datarule_entry");
                getModel().deleteEntryData("bddatarule_entry");

                Tab dataRuleTab = getControl("tab_datarule");
                // 需要判断是否是报表
                String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
                String entityNum = nodeInfoArr[1];
                boolean isReportForm = recordIsReportFormOrNot(entityNum);
                // 如果是报表，直接选中tabpage_bddatarule；否则选中上次点击的tab
                if (isReportForm) {
                    dataRuleTab.selectTab("tabpage_bddatarule");
                    dataRuleTab.activeTab("tabpage_bddatarule");
                } else {
                    if (StringUtils.isEmpty(lastClickDataRuleTab)) {
                        lastClickDataRuleTab = "tabpage_datarule";
                    }
                    dataRuleTab.selectTab(lastClickDataRuleTab);
                    dataRuleTab.activeTab(lastClickDataRuleTab);
                }
            }
        } else {
            getView().showTipNotification(ConstantsHelper.getDesc_PleaseChooseEntNodeFirst());
            resetEntryInfo();
        }
    }

    /**
     *@description 校验实体节点是否有效，无效时提示或抛出异常
     * @param nodeId
     * @param needThrowException
     */
    public void checkEntityNode(String nodeId, boolean needThrowException) {
        boolean entityExist = FuncPermTreeUtil.checkEntityNodeExist(nodeId);
        if (!entityExist) {
            String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
            String entityNum = "";
            // When the node id cannot be split into at least two parts, the whole node id is shown
            // in the message.
            if (nodeInfoArr != null && nodeInfoArr.length >= 2) {
                entityNum = nodeInfoArr[1];
            } else {
                entityNum = nodeId;
            }
            String errorStr = ResManager.getKDString("FuncPermTreeUtil_0", "bos-permission-formplugin",
                    entityNum);
            // With true, the caller's operation is aborted by the exception and no notification is
            // shown.
            if (needThrowException) {
                throw new KDBizException(errorStr);
            }
            getView().showErrorNotification(errorStr);
        }
    }

    /**
     *@description 记录在pageCache中当前节点对应的实体是否是报表，并返回结果
     * @param entityNum
     */
    public boolean recordIsReportFormOrNot(String entityNum) {

        Boolean isReportFormModel = false;
        String sql = "select fmodeltype from t_meta_mainentityinfo where fid = ? ";
        // The query looks up the entity number as the record id. A missing row counts as not a
        // report, so an unknown entity yields false.
        isReportFormModel = DB.query(DBRoute.meta, sql, new Object[]{entityNum}, rs -> {
            if (rs.next()) {
                return "ReportFormModel".equals(rs.getString("fmodeltype"));
            }
            return false;
        });
        // The result is also cached as "true" or "false" for later handlers on this page.
        getPageCache().put("treeNodeIsReportForm", isReportFormModel.toString());
        return isReportFormModel;
    }

    /**
     * 清除所有分录数据和数据权限过滤条件，隐藏相关控件并清除节点点击记录
     */
    private void resetEntryInfo() {
        try {
            clearDataPermFilterGrid();
            // The entry deletions run on the permission thread pool, and submit.get() blocks until
            // they finish, so the controls are hidden and the cache keys removed only after the
            // entries are empty.
            Future<Void> submit = PermThreadPools.submit(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    getModel().deleteEntryData("entryentity_fps_sensitive");
                    getModel().deleteEntryData("entryentity_fps");
                    getModel().deleteEntryData("fieldperm_entry");
                    getModel().deleteEntryData("datarule_entry");
                    getModel().deleteEntryData("bddatarule_entry");
                    return null;
                }
            }, PermTaskType.PERM_USERDIRECTASSIGNPERMMULTIPLUGIN);
            submit.get();
            getView().setVisible(false, new String[]{"filtergrid_dataperm", "tab_datarule", "tab_fieldperm"});
            // The last-clicked node ids are removed, so the next click on any node, even the same
            // one, rebuilds its panel instead of returning early.
            getPageCache().remove("lastClickFieldPermNode");
            getPageCache().remove("lastClickDataPermNode");
            getPageCache().remove("lastClickDataRuleNode");
        } catch (Exception e) {
            logger.warn("UserDirectAssignPermMultiPlugin.resetEntryInfo error", e);
        }
    }

    /**
     * Guards the add-node and remove-node buttons. If checkAdminChargeOrg returns true, the click
     * is cancelled. Otherwise, when an admin user adds a node on the organisation dimension, the
     * selected dimension rows become the current source key.
     */
    @Override
    public void beforeClick(BeforeClickEvent e) {

        super.beforeClick(e);
        Object source = e.getSource();
        if (source instanceof Button) {
            Button button = (Button) source;
            String key = button.getKey();
            if ("btn_addnode".equals(key) || "btn_delnode".equals(key)) {
                String opName;
                if ("btn_addnode".equals(key)) {
                    opName = ResManager.loadKDString("添加", "UserDirectAssignPermMultiPlugin_20",
                        "bos-permission-formplugin");
                } else {
                    opName = ResManager.loadKDString("移除", "UserDirectAssignPermMultiPlugin_21",
                        "bos-permission-formplugin");
                }
                boolean setCancel = checkAdminChargeOrg(opName);
                long currUserId = RequestContext.get().getCurrUserId();
                boolean adminUser = PermissionServiceHelper.isAdminUser(currUserId);
                boolean isOrgDimType = "bos_org".equals(getModel().getValue("dimtype"));
                if (setCancel) {
                    e.setCancel(true);
                } else if ("btn_addnode".equals(key) && adminUser && isOrgDimType) {
                    EntryGrid eg = this.getControl("dim_entry");
                    int[] selectRows = eg.getSelectRows();
                    StringBuilder sourceKey = new StringBuilder();
                    String dimType = (String) getModel().getValue("dimtype");
                    for (int row : selectRows) {
                        // Each selected row adds "type|id,". Rows 101 and 102 on bos_org give
                        // "bos_org|101,bos_org|102," before the trailing comma is removed.
                        Long dimId = (Long) getModel().getValue("dimnum_id", row);
                        sourceKey.append(dimType).append("|").append(dimId).append(",");
                    }
                    // 没有选中行时不更新记录
                    if (sourceKey.length() > 0) {
                        sourceKey.deleteCharAt(sourceKey.length() - 1);
                        getPageCache().put("lastEntryRowClick", sourceKey.toString());
                    }
                }
            }
        }
    }
}
