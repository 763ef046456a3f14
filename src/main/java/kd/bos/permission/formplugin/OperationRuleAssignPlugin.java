/*
 * Runs a page for assigning special data operation rules. A node picked in the left tree decides
 * which rules the entry grid "operationruleobj_list" shows, and the toolbar, search, delete and
 * enable changes all act on that grid. A tree click caches the node id under
 * "pageCache_FocusNodeId", and the refresh, delete, enable and new handlers fall back on it.
 * refreshList saves each row's enable value under "data_status_" keys so later toggles can be
 * compared. Deletion is a chain: beforeDoOperation checks the selection, afterDoOperation asks for
 * confirmation, confirmCallBack validates the rows, and delete sends them to the "donothing_del2"
 * operation.
 */
package kd.bos.permission.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.OperationHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.oprule.AbstractOperationRuleAssignFromPlugin;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.permission.formplugin.util.OpRuleLeftTreeUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 特殊数据操作规则分配form插件类
 */
public class OperationRuleAssignPlugin extends AbstractOperationRuleAssignFromPlugin {

    /**
     * Field keys of the grid rows; delete, refresh and enable handling read "name" and "enable"
     * from each row.
     */
    private static final String PROP_NAMNE = "name";
    private static final String PROP_ENABLE = "enable";

    /**
     * Column names read from t_perm_operationruleobj when delOperationRule builds its map of rule
     * id to entity type ids.
     */
    private static final String PROP_OPERATIONRULEID = "foperationruleid";
    private static final String PROP_ENTITYTYPEID = "fentitytypeid";

    /**
     * Prefix of the page-cache keys that hold each row's last known enable value, e.g. row 0 is
     * stored as "data_status_0". refreshList and a successful toggle write them, and
     * hasEnableChanged reads them.
     */
    private static final String DATA_STATUS_PRE = "data_status_";

    /**
     * Helper around the "operationrule_tree" control. It is created in initialize and used by the
     * search listener and refreshAllBillTree, so those paths rely on initialize having run first.
     */
    private OpRuleLeftTreeUtil allBillTreeUtil = null;

    @Override
    public void initialize() {
    	super.initialize();
    	// The helper is built and wired to the tree before any search or tree rebuild can call it.
    	TreeView allBillTreeView = this.getView().getControl("operationrule_tree");
    	allBillTreeUtil = new OpRuleLeftTreeUtil(allBillTreeView);
        allBillTreeUtil.initListener();
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter fsp = e.getFormShowParameter();
        // The admin check runs unless the caller passes the custom parameter
        // "FormShowParam_ShowForSpecialUser" as the exact string "true". Any other value, or no
        // parameter, runs the check.
        String showFormSpecial = (String) fsp.getCustomParam("FormShowParam_ShowForSpecialUser");
        if ("true".equals(showFormSpecial)) {
            // 不做自定义的权限控制
            return;
        }
        PermCommonUtil.showMesIfUserIsNotAdmin(e); // 界面进入时对用户的合法性进行检查
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Every node click goes through afterTreeNodeClick, which caches the node id, sets up the
        // toolbar and columns, and reloads the grid.
        TreeView operationTreeView = this.getControl("operationrule_tree");
        // 左树添加节点点击事件
        operationTreeView.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                afterTreeNodeClick((String) evt.getNodeId());
            }
        });
        
        Toolbar toolbar = this.getControl("toolbarap");
        toolbar.addItemClickListener(new ItemClickListener()
        {
            @Override
            public void itemClick(ItemClickEvent evt) {
                // The director and except-user actions use the grid's focused row, not the checked
                // rows, so they work on one row at a time.
                EntryGrid eg = (EntryGrid)getView().getControl("operationruleobj_list");
                int focusRowIndex = eg.getEntryState().getFocusRow();
                String itemKey = evt.getItemKey();
                if ("baritem_specifydirector".equals(itemKey)) {
                    showSpecifyDirector(focusRowIndex);
                } else if ("baritem_exceptuser".equals(itemKey)) {
                    showExceptUser(focusRowIndex);
                } else if ("baritem_refresh".equals(itemKey)) {
                    // Refresh reloads the node cached at the last click, not the tree's current
                    // focus.
                    String focusNodeId = (String) getPageCache().get("pageCache_FocusNodeId");
                    refreshList(focusNodeId);
                }
            }
        });


        //添加搜索框搜索事件
        Search search = this.getControl("searchap");
        search.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent see) {
                String searchText = see.getText();
                boolean isShowNum = (boolean) getModel().getValue("shownum");
                // Empty search text rebuilds the whole tree. That rebuild also refocuses the root
                // and reloads its list. Otherwise the helper filters the tree by text, and both
                // paths follow the "shownum" checkbox.
                if (StringUtils.isEmpty(searchText)) {
                    refreshAllBillTree(isShowNum);
                    getView().updateView("operationrule_tree");
                } else {
                    allBillTreeUtil.searchBillTreeByText(searchText, isShowNum);
                }
            }
        });

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        // Only the "del" confirmation answered with Yes goes on to validate and delete. Cancel
        // leaves every row in place.
        if (callBackId.equals("del") && event.getResult() == MessageBoxResult.Yes) {
            delOperationRule();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        AbstractOperate op = (AbstractOperate) e.getSource();
        String operateKey = op.getOperateKey();
        if ("delete".equals(operateKey)) {
            EntryGrid eg = (EntryGrid)getView().getControl("operationruleobj_list");
            int[] selectRows = eg.getSelectRows();
            // Cancelling here stops the delete operation when no row is checked, so
            // afterDoOperation never opens the confirmation.
            if (null == selectRows || 0 == selectRows.length) {
                getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                        "OperationRuleAssignPlugin_3", "bos-permission-formplugin", new Object[0]), 2500);
                e.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        boolean opSuccess = false;
        // A missing OperationResult counts as success, so the follow-up steps for delete and new
        // still run.
        if (operationResult != null) {
            opSuccess = operationResult.isSuccess();
        } else {
            opSuccess = true;
        }
        if ("delete".equals(opKey)) {
            if (opSuccess) {
                // A successful delete operation only opens the confirmation. Rows are judged and
                // removed later, in delOperationRule, after the user confirms.
                delOperationRulevalidate();
            }
        } else if ("new".equals(opKey)) {
            if (opSuccess) {
                String isPublic = "0";
                TreeView tv = this.getControl("operationrule_tree");
                String focusNodeId = tv.getTreeState().getFocusNodeId();
                // The tree may report no focused node, so the node cached at the last click is
                // used instead.
                if (StringUtils.isEmpty(focusNodeId)) {
                    focusNodeId = (String) getPageCache().get("pageCache_FocusNodeId");
                }
                // Entity node ids carry the form number between the first '|' and the first '@'.
                // For a node "x|billA@app1#entity" this gives "billA". A form with no bound
                // operations gets a tip and no edit page.
                if (focusNodeId.endsWith("#entity")) {
                    String entityNum = focusNodeId.substring(focusNodeId.indexOf('|') + 1, focusNodeId.indexOf('@'));
                    List<Map<String, Object>> dataEntityOperate = EntityMetadataCache.getDataEntityOperate(entityNum);
                    if (dataEntityOperate.isEmpty()) {
                        getView().showTipNotification(ResManager.loadKDString("表单没有绑定任何操作，不能添加特殊数据权限规则，如存在历史数据，请手动禁用或删除。",
                                "OperationRuleAssignPlugin_2", "bos-permission-formplugin", new Object[0]));
                        return;
                    }
                } else if (focusNodeId.equals("root#FIRST")) {
                    isPublic = "1";
                }
                // The new rule's id is generated here, before the edit page opens, and passed to
                // it together with the node and the public flag.
                String ruleId = ORM.create().genStringId("perm_operationrule");
                showOperationRuleEditPage(ruleId, focusNodeId, isPublic, null, null, null, true);
            }
        }
    }

    private void delOperationRulevalidate() {
        EntryGrid eg = (EntryGrid)getView().getControl("operationruleobj_list");
        int[] selectRows = eg.getSelectRows();
        int count = selectRows.length;
        // The prompt shows the number of checked rows, e.g. 3 checked rows gives a message with 3.
        // The "del" callback id is what confirmCallBack matches on.
        if (count > 0) {//给客户提示，主要是防止误操作
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("del", this);//回调监听器
            this.getView().showConfirm(ResManager.loadKDString("删除选中的%s条记录后将无法恢复，确定要删除该记录吗？",
                    "OperationRuleAssignPlugin_4", "bos-permission-formplugin", new Object[]{count}),
                    MessageBoxOptions.OKCancel, confirmCallBacks);
        }
    }

    private void delOperationRule() {
        EntryGrid eg = (EntryGrid)getView().getControl("operationruleobj_list");
        int[] selectRows = eg.getSelectRows();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("operationruleobj_list");

        // Builds the query for every enabled rule-object row in the permission database.
        StringBuilder sql = new StringBuilder()
                .append("select ").append(PROP_OPERATIONRULEID).append(" , ").append(PROP_ENTITYTYPEID)
                .append(" from t_perm_operationruleobj where fobjenabled = '1' ");
        // Groups entity type ids by rule id. For example, rows (r1,A), (r1,B) and (r2,A) give
        // {r1:[A,B], r2:[A]}. Public rules use this map to find the forms that still reference
        // them.
        Map<String, List<String>> ids = DB.query(DBRoute.permission, sql.toString(),
                new ResultSetHandler<Map<String, List<String>>>() {
                    @Override
                    public Map<String, List<String>> handle(ResultSet rs) throws Exception {
                        Map<String, List<String>> resultMap = new HashMap<>();
                        while (rs.next()) {
                            String foperationruleid = rs.getString(PROP_OPERATIONRULEID);
                            String fentitytypeid = rs.getString(PROP_ENTITYTYPEID);
                            resultMap.computeIfAbsent(foperationruleid, k -> new ArrayList<>()).add(fentitytypeid);
                        }
                        return resultMap;
                    }
                });
        List<Integer> delRowIndexList = new ArrayList<>();
        List<String> delOpRuleIds = new ArrayList<>();
        List<OperateErrorInfo> errorInfolist = new ArrayList<>();
        // With exactly one row checked, the rule is reloaded by id. If it no longer exists, the
        // user is asked to refresh and nothing is deleted. A multi-row selection skips this check.
        if (selectRows.length == 1) {
            String opRuleId = entryEntity.get(selectRows[0]).getString("operationrule_id");

            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(opRuleId,
                    "perm_operationrule", "id");

            if (dynamicObject == null) {
                getView().showTipNotification(
                        ResManager.loadKDString("数据已不存在，请刷新或关闭页面。",
                                "OperationRuleAssignPlugin_5", "bos-permission-formplugin", new Object[0]));
                return;
            }
        }
        // The node cached at the last click decides whether public rules may be deleted here.
        String clickNode = (String) getPageCache().get("pageCache_FocusNodeId");
        // Walking from last to first also leaves delRowIndexList in descending index order.
        for (int i = selectRows.length - 1; i >= 0; i--) { // 重第一行或最有一行删除的时候，会报行发生变化。所以要从最后面删除
            DynamicObject dynamicObject = entryEntity.get(selectRows[i]);
            String id = dynamicObject.getString("operationrule_id");

            // Each row falls into one of three cases. Preset rules always fail. Public rules pass
            // only under the root "all" node and only when no existing form references them. Other
            // rules fail while enabled.
            String isPreset = dynamicObject.getString("ispreset");
            String isPublic = dynamicObject.getString("ispublic");
            String name = dynamicObject.getString(PROP_NAMNE);
            String enable = dynamicObject.getString(PROP_ENABLE);
            //系统预置数据不允许删除
            if (!StringUtils.isEmpty(isPreset) && (isPreset.equals("true") || isPreset.equals("1"))) {
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo("errorcode_001",
                        ErrorLevel.Error, selectRows[i]);
                operateErrorInfo.setMessage(
                        ResManager.loadKDString("%s：删除失败，系统预置数据不允许删除。",
                                "OperationRuleAssignPlugin_6", "bos-permission-formplugin", new Object[]{name}));
                errorInfolist.add(operateErrorInfo);
            } else if (!StringUtils.isEmpty(isPublic) && (isPublic.equals("true") || isPublic.equals("1"))) {
                // A public rule checked under any node other than "root#FIRST" is refused without
                // looking at its references.
                if (!"root#FIRST".equals(clickNode)) {
                    OperateErrorInfo operateErrorInfo = new OperateErrorInfo("errorcode_001",
                            ErrorLevel.Error, selectRows[i]);
                    operateErrorInfo.setMessage(
                        ResManager.loadKDString("%s：删除失败，“公有”的特殊数据规则必须在“全部”节点才可删除。",
                            "OperationRuleAssignPlugin_7", "bos-permission-formplugin", new Object[] {name}));
                    errorInfolist.add(operateErrorInfo);
                } else {
                    // A rule with no enabled rule-object rows is missing from ids, so
                    // entityTypeIds is null. getExistEntities then returns null and the rule is
                    // deletable.
                    List<String> entityTypeIds = ids.get(id);
                    // getExistEntities also removes rule-object rows for entity ids that no longer
                    // exist in the metadata. This happens now, even if this rule is later refused.
                    List<String> entities = getExistEntities(entityTypeIds);
                    if (null != entities && !entities.isEmpty()) {
                        int count = entities.size();
                        // With more than three referencing forms, only the first three are named,
                        // along with the total. For example, five forms gives three names and the
                        // count 5.
                        if (count > 3) {
                            List<String> idArray = entities.subList(0, 3);
                            String entityTypeAndName = getEntityTypeAndName(idArray);
                            OperateErrorInfo operateErrorInfo = new OperateErrorInfo(
                                    "errorcode_001", ErrorLevel.Error, selectRows[i]);
                            operateErrorInfo.setMessage(String.format(ResManager.loadKDString(
                                    "%1$s：删除失败，该数据被“%2$s”等%3$s个表单引用。",
                                    "OperationRuleAssignPlugin_8", "bos-permission-formplugin", new Object[0]), name,
                                    entityTypeAndName, count));
                            errorInfolist.add(operateErrorInfo);
                        } else {
                            String entityTypeAndName = getEntityTypeAndName(entities);
                            OperateErrorInfo operateErrorInfo = new OperateErrorInfo(
                                    "errorcode_001", ErrorLevel.Error, selectRows[i]);
                            operateErrorInfo.setMessage(String.format(
                                    ResManager.loadKDString("%1$s：删除失败，该数据被表单“%2$s”引用。",
                                            "OperationRuleAssignPlugin_9", "bos-permission-formplugin", new Object[0]),
                                    name, entityTypeAndName));
                            errorInfolist.add(operateErrorInfo);
                        }
                    } else {
                        delRowIndexList.add(selectRows[i]);
                        delOpRuleIds.add(id);
                    }
                }
            } else {
                // The enable value is compared as a string, and only exactly "true" blocks
                // deletion.
                if (enable.equals("true")) { // 启用状态不允许删除
                    OperateErrorInfo operateErrorInfo = new OperateErrorInfo("errorcode_001",
                            ErrorLevel.Error, selectRows[i]);
                    operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%s：删除失败，“启用”状态的数据不允许删除。",
                            "OperationRuleAssignPlugin_10", "bos-permission-formplugin", new Object[0]), name));
                    errorInfolist.add(operateErrorInfo);
                } else {
                    delRowIndexList.add(selectRows[i]);
                    delOpRuleIds.add(id);
                }
            }

        }
        // Allowed rows are deleted before errors are shown. A mixed selection therefore removes
        // the valid rows and lists the refused ones in the same result.
        delete(delRowIndexList, delOpRuleIds);
        if (!CollectionUtils.isEmpty(errorInfolist)) {
            // The result dialog is assembled here. The deleted rule ids are the successes, and
            // each OperateErrorInfo carries the grid row index of a refused row.
            OperationResult operationResult = new OperationResult();
            ValidateResultCollection validateResultCollection = new ValidateResultCollection();
            ValidateResult validateResult = new ValidateResult();
            validateResult.setShowMessage(true);
            validateResult.setSuccessPkIds(delOpRuleIds);
            validateResult.setAllErrorInfo(errorInfolist);
            String delete =
                ResManager.loadKDString("删除", "OperationRuleAssignPlugin_11", "bos-permission-formplugin", new Object[0]);
            validateResultCollection.addValidateError(delete, validateResult);
            operationResult.setValidateResult(validateResultCollection);
            operationResult.setShowMessage(true);
            operationResult.setBillCount(delOpRuleIds.size());
            operationResult.setBillCount(selectRows.length);
            operationResult.setSuccessPkIds(delOpRuleIds);
            getView().showOperationResult(operationResult, delete);
        }
    }

    /**
     * Formats entity ids as "display name（id）" joined by full-width commas, e.g. ["a","b"] gives
     * "NameA（a），NameB（b）". Null or empty input gives an empty result.
     */
    private String getEntityTypeAndName(List<String> entityTypeIds) {

        if (CollectionUtils.isEmpty(entityTypeIds)) {
            return "";
        }

        final char SEPARATOR = '，';
        StringBuilder entityInfo = new StringBuilder();
        int size = entityTypeIds.size();
        boolean isFirstTime = true;

        for (int j = 0; j < size; j++) {

            String entityTypeId = entityTypeIds.get(j);
            String localEntityName = "";
            try {
                // An id whose metadata lookup throws is logged and left out. The first-time flag
                // then keeps separators only between entries that were actually written.
                localEntityName = EntityMetadataCache.getDataEntityType(entityTypeId).getDisplayName().getLocaleValue();
            } catch (Exception e) {
                logger.error(e.getLocalizedMessage(), e);
                continue;
            }
            if (!isFirstTime) {
                entityInfo.append(SEPARATOR);
            } else {
                isFirstTime = false;
            }
            entityInfo.append(localEntityName).append('（').append(entityTypeId).append('）');
        }

        return entityInfo.toString();
    }

    /**
     * 把List<String>转成SQL语句中IN后面的条件，假如List中有2个元素，
     * 返回 ：( '1', '2' )
     * @param array String类型的List，比如存放id或number
     * @return
     */
    private String arrayToSql(List<String> array) {
        // Empty or null input returns null, so callers check the list before building SQL.
        if (CollectionUtils.isEmpty(array)) {
            return null;
        }
        StringBuilder sqlArray = new StringBuilder();
        boolean isFiest = true;

        for (String entityNum : array) {
            // 转义单引号，防止拼接SQL被注入
            String escapedNum = String.valueOf(entityNum).replace("'", "''");
            if (isFiest) {
                sqlArray.append("( ").append('\'').append(escapedNum).append('\'');
                isFiest = false;
            } else {
                sqlArray.append(',').append('\'').append(escapedNum).append('\'');
            }
        }
        sqlArray.append(" )");

        return sqlArray.toString();
    }

    /**
     * 根据实体编码批量判断实体在实体设计表是否存在
     *
     * 会删除不存在的实体标识的特殊数据操作数据
     *
     * @param entityNums
     * @return 删除后剩余的有效实体编码
     */
    private List<String> getExistEntities(List<String> entityNums) {
        // Null or empty input returns null, which delOperationRule treats as "referenced by no
        // form".
        if (CollectionUtils.isEmpty(entityNums)) {
            return null;
        }
        final StringBuilder sql = new StringBuilder();
        // Asks the metadata database which of the given entity numbers still exist in
        // t_meta_entitydesign.
        sql.append("select fnumber from t_meta_entitydesign where fnumber in ").append(arrayToSql(entityNums));
        List<String> existEntities = DB.query(DBRoute.meta, sql.toString(), new ResultSetHandler<List<String>>() {
            @Override
            public List<String> handle(ResultSet rs) throws Exception {
                List<String> result = new ArrayList<>(8);
                while (rs.next()) {
                    String entityNum = rs.getString("fnumber");
                    result.add(entityNum);
                }
                return result;
            }
        });
        // When fewer ids exist than were asked for, the missing ones are found by removing the
        // existing ones from the caller's list. This changes the list held in delOperationRule's
        // ids map. For example, asked [A,B,C] and found [A,C] leaves [B].
        if (entityNums.size() > existEntities.size()) {
            //删除不存在的实体的操作项
            if (!CollectionUtils.isEmpty(existEntities)) {
                entityNums.removeAll(existEntities);
            }
            if (!entityNums.isEmpty()){
                StringBuilder operationDelSql = new StringBuilder();
                // This delete is not limited to one rule. Every rule-object row whose entity id is
                // among the missing ones is removed at once.
                operationDelSql.append("DELETE FROM t_perm_operationruleobj WHERE fentitytypeid in ").append(arrayToSql(entityNums));
                DB.execute(DBRoute.permission, operationDelSql.toString());
            }
            return existEntities;
        } else {
            return existEntities;
        }
    }

    /**
     * 删除操作规则逻辑相同的提取的公共方法
     *
     * @param delRowIndexs
     * @param delOpRuleIds
     */
    private void delete(List<Integer> delRowIndexs, List<String> delOpRuleIds) {

        // When no row passed validation, no operation is sent and the grid is not touched.
        if (CollectionUtils.isEmpty(delRowIndexs) || CollectionUtils.isEmpty(delOpRuleIds)) {
            return;
        }

        int count = delRowIndexs.size();

        int[] delRows = new int[count];
        for (int i = 0; i < count; i++) {
            delRows[i] = delRowIndexs.get(i);
        }

        // Same node resolution as in enable: the selected tree node first, then the node cached at
        // the last click.
        String treeNodeId = PermFormCommonUtil.getSelectedTreeNodeId(this.getView(), "operationrule_tree");
        // 未取到选中的树节点时，使用缓存的焦点节点
        if (StringUtils.isEmpty(treeNodeId)) {
            treeNodeId = (String)getPageCache().get("pageCache_FocusNodeId");
        }

        // 按左树点击的节点来进行业务应用的过滤
        String entityNum = "";
        String appId = "";
        // Only entity nodes pass an entity number and app id; under the root both stay empty
        // strings. If the form lookup fails, getEntityNumFromNodeId has already shown an error and
        // nothing is deleted.
        if (treeNodeId.endsWith("#entity")) {
            try {
                entityNum = getEntityNumFromNodeId(treeNodeId);
            } catch (Exception e) {
                return;
            }
            appId = getAppIdFromNodeId(treeNodeId);
        }

        // 要删除的操作规则的id和name
        Map<String, String> allSelOpRuleMap = new HashMap<>(8);
        // delRowIndexs and delOpRuleIds were filled together, so index i names the same row in
        // both, and the name is read from that grid row. Duplicate rule ids collapse into one map
        // entry.
        for (int i = 0; i < delOpRuleIds.size(); i++) {
            String ruleId = delOpRuleIds.get(i);
            String opRuleName = (String) getModel().getValue(PROP_NAMNE, delRowIndexs.get(i));
            // 1、赋值要删除的操作规则
            allSelOpRuleMap.put(ruleId, opRuleName);
        }
        // The operation gets its input through option variables: the rules as JSON strings, the
        // entity and app from the left tree, and the page's own app id.
        OperateOption opt = OperateOption.create();
        opt.setVariableValue("allSelOpRuleMap", SerializationUtils.toJsonString(allSelOpRuleMap));
        opt.setVariableValue("delOpRuleIds", SerializationUtils.toJsonString(delOpRuleIds));

        opt.setVariableValue("appIdFromLeftTree", appId);
        opt.setVariableValue("entityNumFromLeftTree", entityNum);
        opt.setVariableValue("appIdFromView", getView().getFormShowParameter().getAppId());

        // 添加错误消息语义参数---bos_perm_formop_invokeFromView=true标识
        opt.setVariableValue("bos_perm_formop_invokeFromView", "true");
        String currentFormNum = "perm_operationruleassign";
        // "donothing_del2" runs on a newly created, unfilled perm_operationruleassign object. The
        // rule ids travel only in the options.
        DynamicObject curObj = BusinessDataServiceHelper.newDynamicObject(currentFormNum);
        OperationResult opResult =
            OperationServiceHelper.executeOperate("donothing_del2", currentFormNum, new DynamicObject[] {curObj}, opt);
        if (opResult.isSuccess()) {
            // Grid rows are removed only after the operation succeeds, using the indexes collected
            // earlier. On failure the grid stays unchanged and the operation's message is shown.
            this.getModel().deleteEntryRows("operationruleobj_list", delRows);
            getView().updateView("operationruleobj_list");
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("删除成功。", "OperationRuleAssignPlugin_12", "bos-permission-formplugin", new Object[0]));
        } else {
            PermResult permResult = OperationHelper.returnPermResultByOpResult(opResult);
            this.getView().showTipNotification(permResult.getMsg());
        }
    }

    private void afterTreeNodeClick(String nodeId) {
        // The node is cached first, so the refresh, delete, enable and new handlers can fall back
        // to it when the tree reports no focus.
        getPageCache().put("pageCache_FocusNodeId", nodeId);
        Boolean publicEnable = Boolean.TRUE;
        Boolean buttonEnable = Boolean.TRUE;
        // Ids ending with AllFuncPermTreeUtil.NODESUFFIX_FIRST keep the buttons on but hide the
        // per-entity columns. Cloud and app nodes also disable new, delete and refresh. Entity
        // nodes, and any other id, keep both flags true.
        if (nodeId.endsWith(AllFuncPermTreeUtil.NODESUFFIX_FIRST)) {
            publicEnable = Boolean.FALSE;
        } else if (nodeId.endsWith("#cloud")
                || nodeId.endsWith("#app")) {
            publicEnable = Boolean.FALSE;
            buttonEnable = Boolean.FALSE;
        } else if (nodeId.endsWith("#entity")) {
            publicEnable = Boolean.TRUE;
        }
        getView().setEnable(buttonEnable, new String[] {"baritem_new_operationrule"});
        getView().setEnable(buttonEnable, new String[] {"baritem_del_operationrule"});
        getView().setEnable(buttonEnable, new String[] {"baritem_refresh"});

        // Director and except-user enablement set here is overridden by refreshList, which runs
        // last and sets them by row count. The "entities" column is shown exactly when the
        // entity-only columns are hidden.
        getView().setEnable(publicEnable, new String[] {"baritem_specifydirector"});
    	getView().setEnable(publicEnable, new String[] {"baritem_exceptuser"});
        // 是否显示启用栏列
        getView().setVisible(publicEnable, new String[] {"enable"});
        // 上级主管
        getView().setVisible(publicEnable, new String[] {"director"});
        // 外部例外操作人员
        getView().setVisible(publicEnable, new String[] {"exceptuser"});
        // 外部例外操作角色
        getView().setVisible(publicEnable, new String[] {"exceptrole"});
        // 适用组织
        getView().setVisible(publicEnable, new String[] {"baritem_applyorg"});
        // 非实体节点时显示应用实体列
        getView().setVisible(!publicEnable, new String[] {"entities"});
        // 刷新列表
        refreshList(nodeId);
    }

    /**
     * 刷新左侧对应的实体范围内的操作规则
     *
     * @param focusNodeId
     *            左侧树获得焦点的子节点id
     */
    private void refreshList(String focusNodeId) {
        IDataModel dataModel = this.getModel();
        // The grid is cleared first, so every early return below leaves it empty.
        dataModel.deleteEntryData("operationruleobj_list");
        // A blank id falls back to the cached node. If neither exists, nothing is loaded.
        if (StringUtils.isBlank(focusNodeId)) {
            focusNodeId = (String) getPageCache().get("pageCache_FocusNodeId");
            if (StringUtils.isBlank(focusNodeId)) {
                return;
            }
        }

        TreeMap<String, Map<String, Object>> ruleObjMap = null;
        Set<String> ruleIdSet = new HashSet<>(16);
        Set<String> ruleObjIdSet = new HashSet<>(16);
        boolean isPublicNode = false;

        // 按左树点击的节点来进行业务应用的过滤---包括实体、公有的，其余的点击就直接不查了
        if (focusNodeId.endsWith("#entity")) {
            String entityNum = "";
            try {
                entityNum = getEntityNumFromNodeId(focusNodeId);
            } catch (Exception e) {
                // A failed form lookup has already shown its error, so the method returns with an
                // empty grid.
                return;
            }
            String appId = getAppIdFromNodeId(focusNodeId);
            ruleObjMap = queryOpRuleObjInfo(entityNum, appId, false, ruleIdSet, ruleObjIdSet);
        } else if (focusNodeId.endsWith(AllFuncPermTreeUtil.NODESUFFIX_FIRST)) {
            // 点击公有节点，就显示所有的公有的
            isPublicNode = true;
            ruleObjMap = queryOpRuleObjInfo(null, null, true, ruleIdSet, ruleObjIdSet);
        }

        loadOpRuleObjData(ruleObjMap, ruleIdSet, ruleObjIdSet, isPublicNode);

        int listRowCount = dataModel.getEntryRowCount("operationruleobj_list");
        IFormView view = getView();
        // The director and except-user buttons follow the row count, so an entity node with no
        // rules still disables them.
        if (listRowCount == 0) {
            view.setEnable(Boolean.FALSE, new String[]{"baritem_specifydirector"});
            view.setEnable(Boolean.FALSE, new String[]{"baritem_exceptuser"});
        } else {
            view.setEnable(Boolean.TRUE, new String[]{"baritem_specifydirector"});
            view.setEnable(Boolean.TRUE, new String[]{"baritem_exceptuser"});
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("operationruleobj_list");
        // Saves the string form of each row's enable value by index. For example, two rows true
        // and false give "data_status_0"="true" and "data_status_1"="false". Keys left over from
        // an earlier, longer list are not removed.
        Map<String, String> dataStatus = new HashMap<>(listRowCount);
        for (int i = 0; i < listRowCount; i++) {
            dataStatus.put(DATA_STATUS_PRE + i, entryEntity.get(i).getString(PROP_ENABLE));
        }
        this.getPageCache().put(dataStatus);
    }

    @Override
    protected void setOtherEntryColumn(int row, Map<String, Object> rowMap, boolean isPublicNode) {
        // Delegates with no cloud, app or form maps.
        setOtherEntryColumn(row, rowMap, isPublicNode, null, null, null);
    }

    @Override
    protected void setOtherEntryColumn(int row, Map<String, Object> rowMap, boolean isPublicNode,
            Map<Object, DynamicObject> cloudDynMap, Map<Object, DynamicObject> appDynMap,
            Map<Object, DynamicObject> formDynMap) {
        // Fills the operation, name and type from the row map. The entities column gets
        // getLinkLabel of the value that getPublicRuleEntities holds for this rule id, cast to
        // Integer. That lookup is repeated for every row.
        String operationRuleId = (String)rowMap.get("operationrule_id");

        getModel().setValue("operation", rowMap.get("operation"), row);
        getModel().setValue(PROP_NAMNE, rowMap.get(PROP_NAMNE), row);
        getModel().setValue("operation_type", rowMap.get("operation_type"), row);
        getModel().setValue("entities",
                getLinkLabel((Integer) getPublicRuleEntities(null, isPublicNode).get(operationRuleId)), row);
    }

    private String getEntityNumFromNodeId(String pNodeId) {
        // The node id yields a form number, which the form config turns into an entity type id. On
        // failure an error notice is shown and KDBizException is thrown. Callers catch it and
        // return quietly, so the user sees only that notice.
        String entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(pNodeId);
        try {
            entityNum = FormMetadataCache.getFormConfig(entityNum).getEntityTypeId();
        } catch (Exception e) {
            getView().showErrorNotification(
                    ResManager.getKDString("OperationRuleAssignPlugin_23", "bos-permission-formplugin", new Object[] {entityNum}));
            throw new KDBizException(e.getMessage());
        }
        return entityNum;
    }

    private String getAppIdFromNodeId(String pNodeId) {
        // Returns the text between the first '@' and the first '#', e.g. "x|billA@app1#entity"
        // gives "app1". An id missing either character, or with '#' before '@', makes substring
        // throw.
        String entityNum = pNodeId.substring(pNodeId.indexOf('@') + 1, pNodeId.indexOf('#'));
        return entityNum;
    }

    @Override
    public void entryRowClick(RowClickEvent rce) {
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // Any closed page whose action id starts with "perm_operationrule_edit" reloads the grid
        // for the node cached at the last click.
        if (actionId.startsWith("perm_operationrule_edit")) {
            String focusNodeId = (String)getPageCache().get("pageCache_FocusNodeId");
            refreshList(focusNodeId);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The admin's apps are cached first. The two buttons start disabled, and the tree build
        // then clicks the root, which reloads the list and re-enables the buttons if rows exist.
        loadSomeInfoToPageCache();
        // 分配规则和例外操作人员两个按钮，在初始化时让其不可用，
        // 必须等列表中有数据时，才让两个按钮可用
        IFormView view = getView();
        view.setEnable(Boolean.FALSE, new String[]{"baritem_specifydirector"});
        view.setEnable(Boolean.FALSE, new String[]{"baritem_exceptuser"});

        refreshAllBillTree(false);
    }

    /**
     * 查询当前管理员负责的应用（含扩展应用），并放入页面缓存
     */
    private void loadSomeInfoToPageCache() {
        // The current user's id comes from the request context. Apps are cached only when the
        // admin manages at least one; the list is extended with extension apps and stored as JSON
        // under "pageCache_adminChargeApp".
        Long adminUserId = Long.valueOf(RequestContext.get().getUserId());
        List<String> adminChargeApps = PermissionServiceHelper.getAdminChargeApps(adminUserId);

        // 补充扩展应用
        if (!CollectionUtils.isEmpty(adminChargeApps)) {
            adminChargeApps = PermCommonUtil.getExtAppByAppId(adminChargeApps);
            getPageCache().put("pageCache_adminChargeApp",
                    SerializationUtils.toJsonString(adminChargeApps));
        }
    }

    /**
     * Returns display rows keyed by a sort key, so the TreeMap's iteration order is the grid
     * order. ruleIdSet and ruleObjIdSet are filled only on the entity path.
     */
    private TreeMap<String, Map<String, Object>> queryOpRuleObjInfo(String entityNum, String appId, boolean isPublic,
            Set<String> ruleIdSet, Set<String> ruleObjIdSet) {
        final String ruleId = "ruleId";
        final String ruleObjId = "ruleObjId";
        TreeMap<String, Map<String, Object>> result = new TreeMap<>();

        final String opRuleSelField;
        final String[] operationRuleSelArray;
        final String opRuleObjSelField;
        final String[] opRuleObjSelArray;
        {
            // Each first field carries an alias. After the split only the alias is kept, because
            // the joined data set exposes the alias: "id ruleId, name, ..." becomes
            // ["ruleId","name",...].
            StringBuilder sbOpRuleSelField = new StringBuilder();
            sbOpRuleSelField.append("id").append(' ').append(ruleId).append(", ").append("name").append(", ")
                    .append("operation_key, ").append("operation_type").append(", ").append("ispublic")
                    .append(", ").append("ispreset").append(", ").append("rule");
            opRuleSelField = sbOpRuleSelField.toString();
            // 关联后选择的字段，首个字段只保留别名
            operationRuleSelArray = opRuleSelField.split("\\s*[,]\\s*");
            operationRuleSelArray[0] = ruleId;

            StringBuilder sbOpRuleObjSelField = new StringBuilder();
            sbOpRuleObjSelField.append("id").append(' ').append(ruleObjId).append(", ")
                    .append("operationrule.id").append(", ").append("entitytype.id").append(", ")
                    .append("objenabled");
            opRuleObjSelField = sbOpRuleObjSelField.toString();
            opRuleObjSelArray = opRuleObjSelField.split("\\s*[,]\\s*");
            opRuleObjSelArray[0] = ruleObjId;
        }

        // 模板的操作类型与操作名称
        final Map<String, String> templateOpInfoMap = OperationHelper.getOperationInfoMap("bos_billtpl");
        // 当前实体的操作类型与操作名称
        final Map<String, String> curEntityOpInfoMap = OperationHelper.getOperationTypeInfoMap(entityNum);
        //支持重复key的情况 的操作名称按照操作key获取
        final Map<String, String> operationKeyMap = OperationHelper.getOperationInfoMap(entityNum);
        boolean existNoOperationRule = false;

        QFilter[] filterArr = null;
        // The root query takes public rules bound to bos_billorgtpl or to no entity. An entity
        // query takes rules of that entity and app, or any public rule.
        if (isPublic) {
            filterArr = new QFilter[] {new QFilter("ispublic", "=", "1").and(
                    new QFilter("entitytype", "=", "bos_billorgtpl").or(new QFilter("entitytype", "=", QEmptyValue.value)))
            };
        } else {
            filterArr = new QFilter[] {new QFilter("entitytype", "=", entityNum).and(new QFilter("bizapp", "=", appId))
                    .or(new QFilter("ispublic", "=", "1"))};
        }

        ORM orm = ORM.create();
        // Both data sets are closed by the try block once the rows have been read.
        try (DataSet dataSet = orm.queryDataSet(this.getClass().getName(), "perm_operationrule",
                opRuleSelField, filterArr);
                DataSet resultDataSet = getResultDataSet(entityNum, appId, isPublic, ruleId, operationRuleSelArray,
                        opRuleObjSelField, opRuleObjSelArray, orm, dataSet)) {

            Iterator<Row> resultIter = resultDataSet.iterator();
            String ispreset = null;
            String ispublic = null;
            Set<String> fieldKeys = null;
            MainEntityType entityTypeInfo = null;
            // Root path: there is no join and no field filtering. Every rule becomes a row named
            // from the template by type, or by its operation key when it has one. The method
            // returns early here.
            if (!StringUtils.isNotEmpty(entityNum)) { // entityNum为null或空值
                while (resultIter.hasNext()) {
                    Row row = resultIter.next();
                    String opRuleId = row.getString("ruleId");
                    String opRuleName = row.getString("name");
                    String opType = row.getString("operation_type");
                    String opKey = row.getString("operation_key");
                    ispublic = row.getString("ispublic");
                    ispreset = row.getString("ispreset");
                    String opName = templateOpInfoMap.get(opType);
                    // 存在操作key时按操作key取操作名称
                    if (StringUtils.isNotEmpty(opKey) && operationKeyMap != null) {
                        opName = operationKeyMap.get(opKey);
                    }

                    Map<String, Object> oneOfResult = new HashMap<>();
                    oneOfResult.put("id", opRuleId);
                    oneOfResult.put("operationrule_id", opRuleId);
                    oneOfResult.put("operation", opName);
                    oneOfResult.put(PROP_NAMNE, opRuleName);
                    oneOfResult.put("operation_type", opType);
                    oneOfResult.put("ispublic", ispublic);
                    oneOfResult.put("operation_key", opKey);
                    oneOfResult.put("ispreset", ispreset);

                    result.put(getOrderBy(opKey, ispublic, ispreset, opRuleId), oneOfResult);
                }

                return result;
            } else {
                // The entity's field keys are used below to hide disabled rules that name fields
                // the entity no longer has.
                entityTypeInfo = EntityMetadataCache.getDataEntityType(entityNum);
                if (entityTypeInfo != null && entityTypeInfo.getAllFields() != null) {
                    fieldKeys = entityTypeInfo.getAllFields().keySet();
                }
                rowLoop:
                while (resultIter.hasNext()) {
                    Row row = resultIter.next();
                    String opRuleId = row.getString("ruleId");
                    // Every rule id read is recorded, including rows that are skipped below.
                    ruleIdSet.add(opRuleId);
                    // Because of the LEFT join, a rule with no rule-object row for this entity and
                    // app has a null objenabled and is shown as disabled.
                    Boolean opObjEnable = (null == row.get("objenabled") ? Boolean.FALSE
                            : (Boolean) row.get("objenabled"));
                    opObjEnable = null == opObjEnable ? Boolean.FALSE : opObjEnable;
                    // 未启用的规则，若引用的字段在实体中已不存在或没有别名，则跳过该规则
                    if (StringUtils.isNotEmpty(entityNum)) {
                        String rule = row.getString("rule");
                        Set<String> ruleFields = PermFormCommonUtil.parseFilterGrid(rule);
                        // Only disabled rows are filtered. Such a row is hidden when a field its
                        // rule names is missing from the entity's fields, or when that property is
                        // missing or has no alias. Enabled rows always pass, and empty field names
                        // are ignored.
                        for (String fieldName : ruleFields) {
                            if (StringUtils.isEmpty(fieldName)) {//存在将fieldName置空腾出来的字段
                                continue;
                            }
                            if (Boolean.FALSE.equals(opObjEnable) && fieldKeys != null && !fieldKeys.contains(fieldName)) {// 规则字段对应实体字段已删除的情况
                                continue rowLoop;
                            } else if (entityTypeInfo != null && Boolean.FALSE.equals(opObjEnable)) { // 已禁用的不显示
                                IDataEntityProperty prop = entityTypeInfo.findProperty(fieldName);
                                if (prop == null || StringUtils.isEmpty(prop.getAlias())) {
                                    // 存在别名为null的字段
                                    continue rowLoop;
                                }
                            }
                        }
                    }
                    String opRuleObjId = row.getString("ruleObjId");

                    String opRuleName = row.getString("name");
                    String opType = row.getString("operation_type");
                    String opKey = row.getString("operation_key");
                    ispublic = row.getString("ispublic");
                    ispreset = row.getString("ispreset");
                    // 当前实体没有该操作的公有规则，未启用时不显示
                    if (curEntityOpInfoMap.get(opType) == null && "1".equals(ispublic) && (Boolean.FALSE.equals(opObjEnable))) {
                        continue;
                    }

                    String opName = null;
                    // Any remaining row whose operation type the entity lacks sets the flag, and
                    // the tip is shown once after the loop.
                    if (curEntityOpInfoMap.get(opType) == null) {
                        existNoOperationRule = true;
                    }
                    // Public rules take their name from the template by type and other rules from
                    // this entity, unless an operation key overrides both.
                    if ("1".equals(ispublic)) {
                        opName = templateOpInfoMap.get(opType);
                    } else {
                        opName = getOperationName(entityNum, opType);
                    }
                    // 存在操作key说明属于重复key的操作项
                    if (StringUtils.isNotEmpty(opKey) && operationKeyMap != null) {
                        opName = operationKeyMap.get(opKey);
                    }

                    Map<String, Object> oneOfResult = new HashMap<>();
                    oneOfResult.put("operationruleobj_id", opRuleObjId);
                    oneOfResult.put("id", opRuleId);
                    oneOfResult.put("operationrule_id", opRuleId);
                    oneOfResult.put("operation", opName);
                    oneOfResult.put(PROP_NAMNE, opRuleName);
                    oneOfResult.put("operation_type", opType);
                    oneOfResult.put("objenabled", opObjEnable); // 启用
                    oneOfResult.put(PROP_ENABLE, opObjEnable); // 操作规则对象已启用或已禁用的显示
                    oneOfResult.put("ispublic", ispublic);
                    oneOfResult.put("operation_key", opKey);
                    oneOfResult.put("ispreset", ispreset);

                    // A later row with the same sort key replaces the earlier one in the map.
                    result.put(getOrderBy(opKey, ispublic, ispreset, opRuleId), oneOfResult);

                    // Ids of rows that were kept are collected here. For a rule with no
                    // rule-object row this adds null.
                    ruleObjIdSet.add(opRuleObjId);
                }
                if (existNoOperationRule) {
                    getView().showTipNotification(ResManager.loadKDString(
                            "已被删除的操作或非实体操作存在历史规则，注意操作字段为空的数据，请及时删除或禁用。",
                            "OperationRuleAssignPlugin_16", "bos-permission-formplugin", new Object[0]));
                }
            }
        }

        return result;
    }

    /**
     * 操作规则左关联当前实体和应用下的规则对象；全部节点下直接返回操作规则
     * 
     * @param entityNum
     * @param appId
     * @param isPublic
     * @param ruleId
     * @param operationRuleSelArray
     * @param opRuleObjSelField
     * @param opRuleObjSelArray
     * @param orm
     * @param dataSet
     * @return
     */
    private DataSet getResultDataSet(String entityNum, String appId, boolean isPublic, final String ruleId,
            String[] operationRuleSelArray, final String opRuleObjSelField, String[] opRuleObjSelArray, ORM orm,
            DataSet dataSet) {

        // 全部节点下查询实体公有规则
        if (entityNum == null && appId == null && isPublic) {
            // On the root query the plain rule data set is returned without a join.
            return dataSet;
        }

        // 查询当前实体和应用下的规则对象
        DataSet opRuleObjDataSet =
                orm.queryDataSet(this.getClass().getName(), "perm_operationruleobj",
                        opRuleObjSelField, new QFilter[] {new QFilter("entitytype.id", "=", entityNum),
                                new QFilter("bizapp", "=", appId)});
        // The LEFT join keeps every rule, matching on the rule alias against
        // "operationrule.id". Rule columns come first, then rule-object columns.
        return dataSet.join(opRuleObjDataSet, JoinType.LEFT).on(ruleId, "operationrule.id")
                .select(operationRuleSelArray, opRuleObjSelArray).finish();
    }

    /**
     * Maps a true flag ("1", or "true" in any case) to "0" and anything else to "1". For example,
     * a public preset rule passes "0","0" and a private non-preset rule passes "1","1" to
     * getOrderKey, along with the op key and id.
     */
    private String getOrderBy(String opKey, String isPublic, String isPreset, String id) {
        if ("1".equals(isPublic) || Boolean.parseBoolean(isPublic)) {
            isPublic = "0";
        } else {
            isPublic = "1";
        }
        if ("1".equals(isPreset) || Boolean.parseBoolean(isPreset)) {
            isPreset = "0";
        } else {
            isPreset = "1";
        }
        return getOrderKey(opKey, isPublic, isPreset, id);
    }

    private String getOperationName(String entityNumber, String opType) {
        // Operation names are cached per entity as JSON under "cacheOperationNameType_" plus the
        // entity number, and built on first use.
        String opNameJson = (String)getPageCache().get("cacheOperationNameType_" + entityNumber);
        if (StringUtils.isEmpty(opNameJson)) {
            initOpInfoCache(entityNumber);
            opNameJson = (String)getPageCache().get("cacheOperationNameType_" + entityNumber);
        }
        JSONObject opNameMap = JSONObject.parseObject(opNameJson);
        String opName = opNameMap.getString(opType);
        // On a miss, the entity's operation types are fetched again and merged into the existing
        // map, keeping old entries. The lookup is then retried and may still return null.
        if (StringUtils.isEmpty(opName)) {
            updateOpInfoCache(opNameMap, entityNumber);
            opName = opNameMap.getString(opType);
        }
        return opName;
    }

    private void initOpInfoCache(String entityNumber) {
        JSONObject opInfoJsonMap = new JSONObject();
        updateOpInfoCache(opInfoJsonMap, entityNumber);
    }

    private void updateOpInfoCache(JSONObject opInfoMap, String entityNumber) {
        Map<String, String> newOperationInfoMap = OperationHelper.getOperationTypeInfoMap(entityNumber);
        opInfoMap.putAll(newOperationInfoMap);
        getPageCache().put("cacheOperationNameType_" + entityNumber, opInfoMap.toJSONString());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change of the change set is handled.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        String propName = e.getProperty().getName();
        if ("enable".equals(propName)) {
            enable(rowIndex, (Boolean)changeData.getNewValue());
        } else if ("shownum".equals(propName)) {
            // Rebuilds the tree with or without numbers and clears the search box text, so the
            // tree and the box show the same state.
            boolean isShowNum = (boolean) getModel().getValue("shownum");
            refreshAllBillTree(isShowNum);
            Search search = this.getControl("searchap");
            search.setSearchKey("");
        }

    }

    /**
     * 执行启用或禁用操作。
     *
     * @param rowIndex
     * @param enable
     */
    private void enable(int rowIndex, Boolean enable) {
        // 如果当前行数据启用状态没有变化，则不执行禁用or启用操作
        if (!hasEnableChanged(rowIndex, enable)) {
            // Skips the operation when the new value matches the saved snapshot.
            return;
        }

        // The selected tree node is used first, then the node cached at the last click. A failed
        // form lookup returns without rolling the cell back.
        String treeNodeId =
                PermFormCommonUtil.getSelectedTreeNodeId(this.getView(), "operationrule_tree");
        // 未取到选中的树节点时，使用缓存的焦点节点
        if (StringUtils.isEmpty(treeNodeId)) {
            treeNodeId = (String)getPageCache().get("pageCache_FocusNodeId");
        }
        // 按左树点击的节点来进行业务应用的过滤
        String entityNum;
        try {
            entityNum = getEntityNumFromNodeId(treeNodeId);
        } catch (Exception e) {
            return;
        }
        String appId = getAppIdFromNodeId(treeNodeId);

        // The rule-object id may be empty for a rule that has no rule-object row yet. After a
        // successful call it is written back to the row.
        String opObjId = (String)getModel().getValue("operationruleobj_id", rowIndex);
        String opRuleId = (String)getModel().getValue("operationrule_id", rowIndex);

        // 操作失败时恢复原来的启用状态
        if (!enable(opObjId, opRuleId, entityNum, appId, enable, rowIndex)) {
            // The cell is set back to its old value. If that raises propertyChanged again, the
            // snapshot still holds the old status, so hasEnableChanged returns false and no second
            // operation runs.
            getModel().setValue(PROP_ENABLE, !enable, rowIndex);
        }
    }

    private boolean enable(String opObjId, String opRuleId, final String entityTypeId, final String appId,
            Boolean enable, int rowIndex) {
        // Without a rule id nothing is sent and false is returned, so the caller rolls the cell
        // back.
        if (StringUtils.isEmpty(opRuleId)) {
            return false;
        }

        Map<String, List<String>> entityAppMap = new HashMap<>(1);
        // Holds a single entry from entity to app, e.g. {"billA":["app1"]}, serialised into the
        // options.
        entityAppMap.computeIfAbsent(entityTypeId, v -> new ArrayList<>(1)).add(appId);

        OperateOption opt = OperateOption.create();
        opt.setVariableValue("opRuleId", opRuleId);
        opt.setVariableValue("opObjId", opObjId);
        opt.setVariableValue("entityAppMap", SerializationUtils.toJsonString(entityAppMap));
        opt.setVariableValue("enable", String.valueOf(enable));

        opt.setVariableValue("appIdFromView", getView().getFormShowParameter().getAppId());
        // 添加错误消息语义参数---bos_perm_formop_invokeFromView=true标识
        opt.setVariableValue("bos_perm_formop_invokeFromView", "true");
        String currentFormNum = "perm_operationruleassign";
        // "donothing_able" runs on the current view with the options built above.
        OperationResult opResult = getView().invokeOperation("donothing_able", opt);
        if (opResult.isSuccess()) {
            if (enable) {
                getView().showSuccessNotification(
                        ResManager.loadKDString("启用成功。", "OperationRuleAssignPlugin_19", "bos-permission-formplugin", new Object[0]));
            } else {
                getView().showSuccessNotification(
                        ResManager.loadKDString("禁用成功。", "OperationRuleAssignPlugin_20", "bos-permission-formplugin", new Object[0]));
            }
            // The snapshot is updated so that setting the same value again is not sent a second
            // time.
            getPageCache().put(DATA_STATUS_PRE + rowIndex, enable.toString());
            getModel().setValue("operationruleobj_id", opObjId, rowIndex);
            return true;
        } else {
            return false;
        }
    }

    /**
     * 判断当前行数据启用状态是否有变化
     *
     * @param rowIndex
     * @param newEnable
     * @return
     */
    private boolean hasEnableChanged(int rowIndex, Boolean newEnable) {
        // Boolean.parseBoolean(null) is false, so a row with no snapshot counts as disabled.
        // Turning it on counts as a change, but turning it off does not.
        String oldStatus = (String)getPageCache().get(DATA_STATUS_PRE + rowIndex);
        if (newEnable == Boolean.parseBoolean(oldStatus)) {
            return false;
        }
        return true;
    }

    
    /**
     * 重建左侧树，并定位到根节点
     */
    private void refreshAllBillTree(boolean isShowNum) {
        // Clears the tree, rebuilds it through the helper, and caches the result as JSON under
        // "pageCache_allBillTree". It then focuses the root and calls afterTreeNodeClick directly,
        // so the grid and buttons follow the root.
        TreeView tree = (TreeView)this.getView().getControl("operationrule_tree");
        tree.deleteAllNodes();
        TreeNode allBillTree = allBillTreeUtil.initTree(true, isShowNum);
        getPageCache().put("pageCache_allBillTree", SerializationUtils.toJsonString(allBillTree));
        tree.addNode(allBillTree);
        tree.focusNode(allBillTree);
        afterTreeNodeClick(allBillTree.getId());
    }

}
