/*
 * Drives a data-rule list page whose left tree has three levels under a root node "0": clouds
 * ("1_split_<id>"), apps ("2_split_<id>") and entities ("3_split_<entityId>_split_..."). initTree
 * builds the root and cloud nodes, and queryTreeNodeChildren loads apps and entities lazily when a
 * node is expanded, recording loaded node ids in the page cache. treeNodeClick turns the selected
 * node into an entity-number QFilter and stores it in the page cache, and setFilter applies it to
 * the list. search either rebuilds the normal tree or, through searchByText, builds a fully
 * expanded tree of matching entities. getNotInAppIds and getPubAppEntDS supply the app exclusions
 * and the shared-app publications used throughout.
 */
package kd.bos.permission.formplugin.plugin;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.AdminAppResult;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.CloudHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.service.PermissionServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;
import kd.bos.util.StringUtils;

public class DataRuleTreeListPlugin extends AbstractTreeListPlugin implements TreeNodeQueryListener, TreeNodeClickListener {
    /**
     * Separator inside tree node ids; splitting "2_split_ABC" gives ["2", "ABC"], so index 0 is
     * the level and index 1 the real id, while entity nodes carry a third part after another
     * separator.
     */
    private static final String ID_SPLIT = "_split_";
    private static final Log logger = LogFactory.getLog(DataRuleTreeListPlugin.class);
    private static final String TREEVIEW_LEFTTREE = "treeview";

    /**
     * Custom parameters that beforeShowBill puts on a new bill so the bill knows the entity and
     * app of the focused tree node.
     */
    public static final String FSP_CUSTPARAM_ENTITYNUM = "formShowCustomParam_entityNum";
    public static final String FSP_CUSTPARAM_APPID = "formShowCustomParam_appId";

    /**
     * Page-cache key for the serialized QFilter built by the last tree click; setFilter reads it,
     * and clicking the root removes it so the list is unfiltered again.
     */
    public static final String PGCACHE_LEFTTREE_QLIFTER_JSON = "pageCache_LeftTree_QFilter_Json";
    /**
     * While this holds non-empty text the tree was built by searchByText with all nodes present,
     * so queryTreeNodeChildren does nothing.
     */
    public static final String PGCACHE_CURRENTSEARCHTEXT = "pageCache_CurrentSearchText";
    /**
     * Page-cache key for a JSON set of node ids whose children were already loaded, so each node
     * is expanded from the database only once.
     */
    public static final String PGCACHE_HASQUERYCHILDREN = "pageCache_LeftTree_hasQueryChildren";

    private static final String PROP_NUMBER = "number";
    private static final String PROP_ENTITY = "entity";
    // 控制左边树是否显示业务实体标识的字段
    private static final String PROP_SHOWNUM = "shownum";
    // 搜索控件
    private static final String CTRL_SEARCH = "searchap";

    @Override
    public void registerListener(EventObject e) {
        // Both listeners are hooked only when the controls exist on the form, so a layout without
        // the tree or search box still opens.
        TreeView tv = this.getControl(TREEVIEW_LEFTTREE);
        if (tv != null){
            tv.addTreeNodeQueryListener(this);
            tv.addTreeNodeClickListener(this);

        }
        Search search = this.getControl(CTRL_SEARCH);
        if(search != null){
            search.addEnterListener(this);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Node labels embed numbers only when they are built, so toggling shownum rebuilds the
        // tree; initTree also drops the cached search text, and the search box is emptied to
        // match.
        if(PROP_SHOWNUM.equals(propName)){
            initTree();
            Search search = this.getControl(CTRL_SEARCH);
            search.setSearchKey("");
        }
    }

    @Override
    public void initialize(){
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject e){
        // Builds the initial tree once the page model exists, because getBizCloud reads the
        // shownum value from the model.
        initTree();
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e){
        super.preOpenForm(e);
        FormShowParameter fsp = e.getFormShowParameter();
        // When the opener passes "true" in this custom parameter, the admin check below is
        // skipped.
        String showFormSpecial = (String)fsp.getCustomParam("FormShowParam_ShowForSpecialUser");
        if("true".equals(showFormSpecial)){
            return;
        }
        Object source = e.getSource();
        // Only non-lookup list openings get PermCommonUtil.showMesIfUserIsNotAdmin; a lookup
        // opened from another form is not checked here.
        if(source instanceof ListShowParameter && !((ListShowParameter)source).isLookUp()){
            PermCommonUtil.showMesIfUserIsNotAdmin(e);
        }
    }

    /**
     * Resets the tree to root plus cloud nodes; removing the loaded-node set and the search text
     * is needed so expands load again and lazy loading is no longer suppressed by a finished
     * search.
     */
    private void initTree(){
        TreeView tree = (TreeView)this.getView().getControl(TREEVIEW_LEFTTREE);
        if (tree != null){
            tree.deleteAllNodes();
            this.getPageCache().remove(PGCACHE_HASQUERYCHILDREN);
            this.getPageCache().remove(PGCACHE_CURRENTSEARCHTEXT);
            List<Map<String, String>> bizCloudNodeList = getBizCloud();
            // 加载树根数据
            loadTreeRootData(bizCloudNodeList);
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e){
        super.beforeShowBill(e);
        TreeView tv = this.getControl(TREEVIEW_LEFTTREE);
        Map<String, Object> map = tv.getTreeState().getFocusNode();
        BillShowParameter bsp = (BillShowParameter)e.getParameter();
        // Only a new bill opened while an entity node (level "3") has focus gets preset
        // parameters; any other focus opens the bill with no entity or app.
        if(bsp.getStatus() == OperationStatus.ADDNEW){
            if (map != null){
                if(map.get("id") == null){
                    return;
                }
                // Example: focus id "3_split_E1_split_2_split_A1" has prefix "3"; its index 1 is
                // "E1", and the parent id "2_split_A1" gives app "A1" at index 1.
                if("3".equals(String.valueOf(map.get("id")).split(ID_SPLIT)[0]) == false){
                    return;
                }
                String entityId = String.valueOf(map.get("id")).split(ID_SPLIT)[1];
                String appId = String.valueOf(map.get("parentid")).split(ID_SPLIT)[1];
                // setCustomParam needs a map to write into, so an empty one is created first when
                // the parameter has none.
                if(bsp.getCustomParams() == null){
                    bsp.setCustomParams(new HashMap());
                }
                bsp.setCustomParam(FSP_CUSTPARAM_APPID, appId);
                MainEntityType mainEntityType = null;
                try {
                    // When metadata for the entity cannot be loaded, the catch below logs it,
                    // shows an error naming the node text, and cancels opening the bill.
                    mainEntityType = EntityMetadataCache.getDataEntityTypeById(entityId);
                    bsp.setCustomParam(FSP_CUSTPARAM_ENTITYNUM, mainEntityType.getName());
                } catch (Exception ex) {
                    //有些form会出现数据中心无元数据的情况
                    logger.warn("EntityMetadataCache_error, entityId:{}", entityId, ex);
                    String entityName = String.valueOf(map.get("text"));
                    this.getView().showErrorNotification(ResManager.getKDString("DataRuleTreeListPlugin_2", "bos-permission-formplugin", new Object[]{entityName}));
                    e.setCancel(true);
                }
            }
        }
    }
    /**
     * Collects app ids that must never be shown: one fixed app id, the run-mode blacklist, the
     * standard-data blacklist, disabled apps and user-exclusive apps; each source may be null or
     * empty and is then skipped. getBizCloud, getPubAppEntDS, searchByText and treeNodeClick all
     * use this same set.
     */
    private Set<String> getNotInAppIds(){
        Set<String> notInAppIds = new HashSet<>(8);
        //系统实例
        notInAppIds.add("2HGKTA7HH43C");

        //屏蔽运行模式中应用黑名单中的应用
        Set<String> appIdsRunModeBlacklist = AppHelper.getAppIdFromBlacklist();
        if(appIdsRunModeBlacklist!=null && !appIdsRunModeBlacklist.isEmpty()) {
            notInAppIds.addAll(appIdsRunModeBlacklist);
        }
        // 屏蔽配置的标准数据应用黑名单
        List<String> appIdsBlackListFromStd = PermFormCommonUtil.getAppIdsFromStdBlackList();
        if(!CollectionUtils.isEmpty(appIdsBlackListFromStd)){
            notInAppIds.addAll(appIdsBlackListFromStd);
        }

        // 应用停用后不展示
        Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
        if(disabledAppIds != null && !disabledAppIds.isEmpty()){
            notInAppIds.addAll(disabledAppIds);
        }
        // 屏蔽用户专属应用下的数据
        List<String> allUserAppIds = PermCommonUtil.getAllUserAppIds();
        if(allUserAppIds != null && !allUserAppIds.isEmpty()){
            notInAppIds.addAll(allUserAppIds);
        }
        return notInAppIds;
    }

    /**
     * Builds the cloud nodes under the root. The query joins cloud to app to form relation to
     * entity design, so a cloud is listed only if one of its deployed apps has a non-template
     * entity of a physical-table model type; rows come once per entity, so the same cloud repeats.
     * Clouds reachable only through entities published to shared apps are then added from
     * getPubAppEntDS. Each result map has keys "id" and "name".
     */
    private List<Map<String, String>> getBizCloud(){
        String localeid = RequestContext.get().getLang().name();
        boolean isChineseLocale = "zh_CN".equals(localeid);
        String cloudBlacklist = RunModeServiceHelper.getCloudIdsFromBlackList();
        StringBuilder sql = new StringBuilder();
        sql.append("select a.fid, ");
        // For zh_CN the localized name is read directly; for other languages the CASE falls back
        // to the zh_CN row when the localized name is null, empty or a single space, and in both
        // cases the name is column 2, which is what the handler reads.
        if (isChineseLocale){
            sql.append("al.fname, ");
        } else {
            // 非简体中文语言，名字为空的取中文
            sql.append("case when al.fname is null or al.fname='' or al.fname=' ' ")
                    .append("then al2.fname ")
                    .append("else al.fname ")
                    .append("end cloudname, ");
        }
        // Column 3 is the entity number used for the permission-control check and column 4 the
        // cloud number used in labels.
        sql.append("e.fnumber entnum, a.fnumber ")
                .append(" from t_meta_bizcloud a ")
                .append(" left join t_meta_bizcloud_l al on (a.fid = al.fid and al.flocaleid = '")
                .append(localeid)
                .append("') ");
        if (!isChineseLocale){
            sql.append(" left join t_meta_bizcloud_l al2 on (a.fid = al2.fid and al2.flocaleid = 'zh_CN') ");
        }
        sql.append(" inner join t_meta_bizapp c on (c.fbizcloudid = a.fid) ")
                .append(" inner join t_meta_bizunitrelform b on (b.fbizappid = c.fid) ")
                .append(" inner join t_meta_entitydesign e on(e.fid = b.fformid) ")
                .append(" where a.fvisible = '1' ")
                .append("AND a.fid <> '2HGKCE94QELW' ");
        // The cloud blacklist is appended as given inside "not in (...)", so it must already be a
        // quoted, comma-separated list, whereas the disabled ids below are joined with "','" and
        // wrapped, for example {A, B} becoming ('A','B').
        if(StringUtils.isNotEmpty(cloudBlacklist)){
            sql.append(" and a.fid not in (").append(cloudBlacklist).append(") ");
        }
        Set<String> disabledCloudIds = ManageServiceHelper.getDisabledCloudIds();

        if(null != disabledCloudIds && !disabledCloudIds.isEmpty()){

            String disabledCloudIdsStr= String.join("','",disabledCloudIds);
            sql.append(" and a.fid not in ('").append(disabledCloudIdsStr).append("') ");
        }
        sql.append(" and e.fmodeltype in (").append(FormHelper.getHasPhysicTabModelTypeStr()).append(") ")
                .append(" and e.fistemplate = '0'  ")
                .append(" and c.fdeploystatus = '2' ");

        Set<String> notInAppIds = getNotInAppIds();
        if(null != notInAppIds && !notInAppIds.isEmpty()){
            String notInAppIdsStr= String.join("','",notInAppIds);
            sql.append(" and  c.fid not in('").append(notInAppIdsStr).append("') ");
        }
        // When the user has a non-empty list of admin-charge apps the clouds are limited to those
        // apps; a null or empty list adds no limit.
        List<String> adminChargeApps = PermissionServiceHelper.getAdminChargeApps(Long.valueOf(RequestContext.get().getCurrUserId()));
        if (null != adminChargeApps && !adminChargeApps.isEmpty()) {
            String admiChargeAppIdStr = String.join("','", adminChargeApps);
            sql.append(" and  c.fid in('").append(admiChargeAppIdStr).append("') ");
        }
        // Clouds from the query appear in fseq order; clouds found only through shared apps are
        // appended afterwards in DataSet order.
        sql.append(" order by a.fseq asc");
        // Keyed by entity number; an entity whose control type forbids data permission is skipped,
        // so a cloud whose entities are all forbidden gets no node.
        Map<String, PermissionControlType> permControlType = PermCommonUtil.getPermControlTypeOptimize();

        // The shownum model value is unboxed here, so the field must hold a Boolean before the
        // tree is built.
        boolean isShowNum = (boolean)this.getModel().getValue(PROP_SHOWNUM);
        Set<String> cloudIds = new HashSet<>(8);
        List<Map<String, String>> bizCloudList = (List<Map<String, String>>)DB.query(DBRoute.meta, sql.toString(), null, new ResultSetHandler<List<Map<String, String>>>() {
            @Override
            public List<Map<String, String>> handle(ResultSet rs) throws SQLException {
                List<Map<String, String>> result = new ArrayList<>(50);
                while (rs.next()) {
                    String entNum = rs.getString(3);
                    PermissionControlType permissionControlType = permControlType.get(entNum);
                    if(permissionControlType != null && permissionControlType.isForbidDataPerm() == true){
                        continue;
                    }
                    String id = "1" + ID_SPLIT + rs.getString(1);
                    // cloudIds is shared with the shared-app loop below; add returns false for a
                    // cloud seen before, so each cloud keeps the name from its first qualifying
                    // row.
                    if(cloudIds.add(id) == false){
                        continue;
                    }
                    Map<String, String> bizCloudMap = new HashMap<String, String>();
                    bizCloudMap.put("id", id);
                    String cloudName = rs.getString(2);
                    String cloudNum = rs.getString(4);
                    // An empty name falls back to the cloud number; otherwise, with shownum on,
                    // "Finance" and number "FI" become "Finance(FI)".
                    if(StringUtils.isEmpty(cloudName)) {
                        cloudName = cloudNum;
                    } else {
                        if(isShowNum){
                            cloudName = cloudName + "(" + cloudNum + ")";
                        }
                    }
                    bizCloudMap.put("name", cloudName);
                    result.add(bizCloudMap);
                }
                return result;
            }
        });

        // 增加将共享应用下的标准实体放到业务实体下
        DataSet finishDS = getPubAppEntDS(cloudBlacklist,disabledCloudIds,adminChargeApps, null, null);

        while(finishDS.hasNext()){
            Row row = finishDS.next();
            String entNum = row.getString("entnum");
            String cloudId = row.getString("cloudid");
            String cloudNum = row.getString("cloudnum");
            String cloudName = row.getString("cloudname");

            PermissionControlType permissionControlType = permControlType.get(entNum);
            if(permissionControlType != null && permissionControlType.isForbidDataPerm() == true){
                continue;
            }

            String id = "1" + ID_SPLIT + cloudId;
            if(cloudIds.add(id) == false){
                continue;
            }
            Map<String, String> bizCloudMap = new HashMap<String, String>();
            bizCloudMap.put("id", id);
            if(StringUtils.isEmpty(cloudName)) {
                cloudName = cloudNum;
            } else {
                if(isShowNum){
                    cloudName = cloudName + "(" + cloudNum + ")";
                }
            }
            bizCloudMap.put("name", cloudName);
            bizCloudList.add(bizCloudMap);
        }
        finishDS.close();

        return bizCloudList;
    }
    /**
     * 根据任意若干个过滤条件获取标准实体及云发布信息
     * 返回字段[
     * 云id：cloudid,
     * 云编码：cloudnum,
     * 云名称：cloudname,
     * 实体编码：entnum
     * ]
     * @param cloudBlacklist    云黑名单
     * @param disabledCloudIds  停用的云所有id集合
     * @param adminChargeApps   业务中有权限的应用id集合
     * @param filterCloudIds    云id过滤
     * @param filterAppIds      应用id过滤
     * @return
     */
    private DataSet getPubAppEntDS(String cloudBlacklist,Set<String> disabledCloudIds,List<String> adminChargeApps, List<String> filterCloudIds, List<String> filterAppIds){
        String localeid = RequestContext.get().getLang().name();

        //需要获取发布的应用所在的云
        SqlBuilder appCloudSql = new SqlBuilder();
        appCloudSql.append("select a.fid appid, a.fmasterid appmasterid, ");
        appCloudSql.append(" a.fbizcloudid cloudid, c.fnumber cloudnum, cl.fname cloudname ");
        appCloudSql.append(" from t_meta_bizapp a ");
        appCloudSql.append(" inner join t_meta_bizcloud c on a.fbizcloudid = c.fid");
        appCloudSql.append(" left join t_meta_bizcloud_l cl on c.fid = cl.fid ").append(" and cl.flocaleid = ? ", new Object[] {localeid});
        appCloudSql.append(" where a.fdeploystatus = '2' ");

        if(null != filterCloudIds && !filterCloudIds.isEmpty()){
            appCloudSql.appendIn(" and c.fid ", filterCloudIds.toArray());
        }
        if(null != filterAppIds && !filterAppIds.isEmpty()){
            appCloudSql.appendIn(" and a.fid ", filterAppIds.toArray());
        }
        // 过滤黑名单
        String cloudBlackStr = StringUtils.isEmpty(cloudBlacklist) ? "" : cloudBlacklist;
        Set<String> cloudBlackSet = StringUtils.isEmpty(cloudBlackStr)
                ? new HashSet<String>(0) : StrUtil.extractQuotedItemsToSet(cloudBlackStr);
        if(!CollectionUtils.isEmpty(cloudBlackSet)){
            // appendIn completes the given fragment with an in-list of parameters, so a prefix
            // ending in "not" turns it into an exclusion on the cloud id.
            appCloudSql.appendIn(" and c.fid not ", cloudBlackSet.toArray());
        }
        if(null != disabledCloudIds && !disabledCloudIds.isEmpty()){

            appCloudSql.appendIn(" and c.fid not ", disabledCloudIds.toArray());
        }
        Set<String> notInAppIds = getNotInAppIds();
        if(null != notInAppIds && !notInAppIds.isEmpty()){
            appCloudSql.appendIn(" and a.fid not ", notInAppIds.toArray());
        }
        // Unlike the exclusions above, this is an inclusion: with a non-empty admin-charge list
        // only those apps can contribute publications.
        if (null != adminChargeApps && !adminChargeApps.isEmpty()) {
            appCloudSql.appendIn(" and a.fid ", adminChargeApps.toArray());
        }


        //需要取得实体对应的发布应用

        String algoKeyPrefix = "DataRuleTreeListPlugin_";
        DataSet appDS = DB.queryDataSet(algoKeyPrefix + "appDS", DBRoute.meta, appCloudSql);

        DataSet entDS = DB.queryDataSet(algoKeyPrefix + "entDS", DBRoute.meta,
                new StringBuilder("select  e.fnumber entnum ")
                        .append(" from t_meta_entitydesign e ")
                        .append(" where e.fmodeltype in (").append(FormHelper.getHasPhysicTabModelTypeStr()).append(") ")
                        .append(" and e.fistemplate = '0' ").toString());

        DataSet entNumPublishAppIdDS = DB.queryDataSet(algoKeyPrefix + "entNumPublishAppIdDS", DBRoute.permission,
                "SELECT fbizappid entapp_appid, fbizobjid entapp_entnum FROM t_perm_bizobjapp");

        // The first join ties each publication to its app's cloud fields by app id; the second
        // matches the entity number against entDS, so each remaining row names a published entity
        // together with the cloud of the app it was published to.
        DataSet finishDS = entNumPublishAppIdDS.join(appDS).on("entapp_appid", "appid")
                .select(new String[]{"entapp_entnum"},new String[]{"cloudid","cloudnum","cloudname"})
                .finish()
                .join(entDS).on("entapp_entnum", "entnum")
                .select(new String[]{"cloudid","cloudnum","cloudname"}, new String[] { "entnum" })
                .finish();
        return finishDS;
    }

    /**
     * 加载树根数据
     */
    private void loadTreeRootData(List<Map<String, String>> treeData) {
        TreeView tree = (TreeView)this.getView().getControl(TREEVIEW_LEFTTREE);
        TreeNode root = new TreeNode();
        root.setParentid("");
        root.setText(ResManager.loadKDString("全部", "DataRuleTreeListPlugin_0", "bos-permission-formplugin"));
        root.setId("0");
        root.setIsOpened(true);
        for (Map<String, String> subData : treeData) {
            TreeNode newNode = new TreeNode();
            String id = subData.get("id");
            String name = subData.get("name");
            newNode.setParentid("");
            newNode.setId(id);
            newNode.setText(name);
            newNode.addChildren(new ArrayList<TreeNode>());
            newNode.setData(1);
            root.addChild(newNode);
        }
        tree.addNode(root);
        tree.focusNode(root);
    }

    // 左树点开时加载子节点数据
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
        // A search tree already contains every node, so expanding there must not load children a
        // second time.
        if(StringUtils.isNotEmpty((String)this.getPageCache().get(PGCACHE_CURRENTSEARCHTEXT))){
            return;
        }
        TreeView treeView = (TreeView) treeNodeEvent.getSource();
        String id = String.valueOf(treeNodeEvent.getNodeId());

        // The node is recorded before its children are queried, so a second expand of the same
        // node id returns here instead of adding duplicate nodes.
        if(ifLeftTreeNodeHasLoadChildren(id)){
            return ;
        }else{
            recordLeftTreeNodeHasLoad(id);
        }
        // Example: "1_split_C1" gives level 1 and parentTrueId "C1", so its app children are
        // loaded; "2_split_A1" gives level 2 and loads the entities of app "A1".
        int level = Integer.parseInt(id.split(ID_SPLIT)[0]);
        String parentTrueId = id.split(ID_SPLIT)[1];
        QFilter[] qfArr = null;
        DynamicObject[] load = null;
        //其中key 代表实体id  value 代表实体编码
        Map<String, String> entityIdAndNumMap = new HashMap<String, String>();
        Set<String> entityIdSet = new HashSet<String>(8);

        if(level == 1) {
            // Three slots: apps that have eligible entities in the cloud, apps that are not
            // disabled, and, only when the user has admin-charge apps, a limit to those; otherwise
            // the third slot stays empty.
            qfArr = new QFilter[3];
            // findBizappExistsEntity returns master app ids, so extension apps appear under their
            // original app rather than as separate nodes.
            List<String> ids = findBizappExistsEntity(parentTrueId);
            qfArr[0] = new QFilter("id", "in",ids);

            Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
            if(disabledAppIds == null){
                disabledAppIds = new HashSet<>(10);
            }
            // The same fixed app id that getNotInAppIds excludes is always added to the excluded
            // ids here.
            disabledAppIds.add("2HGKTA7HH43C");
            qfArr[1] = new QFilter("id", "not in", disabledAppIds);

            List<String> adminChargeApps = PermissionServiceHelper.getAdminChargeApps(Long.valueOf(RequestContext.get().getCurrUserId()));
            if (null != adminChargeApps && !adminChargeApps.isEmpty()) {
                qfArr[2] = new QFilter("id", "in",adminChargeApps);
            }

            // 运行模式应用黑名单过滤
            qfArr = RunModeServiceHelper.getAppIdBlacklistFilters(qfArr, "id");

            // Loads id and number of the remaining apps ordered by their sequence; names are
            // looked up later from app metadata.
            load = BusinessDataServiceHelper.load("bos_devportal_bizapp", "id,number", qfArr,"sequence");

        }else if (level == 2) {
            qfArr = new QFilter[2];
            // The original app and all its extension apps are queried together so the entities of
            // extensions are listed under the original app node.
            List<String> allExtAppId = getAllExtAppId(parentTrueId);
            allExtAppId.add(parentTrueId);
            qfArr[0] = new QFilter("bizapp", "in", allExtAppId);

            // 运行模式实体黑名单过滤
            qfArr = RunModeServiceHelper.getEntityIdBlacklistFilters(qfArr, "form");

            load = BusinessDataServiceHelper.load("bos_devportal_unitrelform", "form", qfArr);

            // "form" on the relation rows is the entity design id, the same kind of id later
            // matched against dentityid.
            for (DynamicObject dynamicObject : load) {
                entityIdSet.add(dynamicObject.getString("form"));
            }

            // 查询共享应用的标准及增对应用标准实体
            DataSet entNumPublishAppIdDS = DB.queryDataSet("entNumPublishAppIdDS", DBRoute.permission,
                    new StringBuilder("SELECT fbizobjid entapp_entnum, fbizappid entapp_appid FROM t_perm_bizobjapp")
                            .append(" where fbizappid in(").append(ListUtil.getSqlList(allExtAppId)).append(")").toString());

            // 所有实体
            DataSet allEntInfoDS = DB.queryDataSet("entNumPublishAppIdDS", DBRoute.meta,
                    "SELECT fid entnum, fdentityid entityId FROM t_meta_mainentityinfo");

            DataSet pubDS = entNumPublishAppIdDS.join(allEntInfoDS).on("entapp_entnum", "entnum")
                    .select(new String[]{"entapp_entnum", "entityId", "entapp_appid"}).finish();

            while(pubDS.hasNext()){
                Row row = pubDS.next();

                String entityId = row.getString("entityId");
                if(StringUtils.isEmpty(entityId)){
                    continue;
                }
                entityIdSet.add(entityId);
            }
            pubDS.close();

            // bos_entityinfo gives, for each design id, the entity number in "id"; the set is then
            // rebuilt with only the ids that pass the checks below, and entityIdAndNumMap keeps
            // design id to number for labelling.
            QFilter[] qFilters = { new QFilter("dentityid", "in",entityIdSet) };
            DynamicObject[] entitys = BusinessDataServiceHelper.load("bos_entityinfo", "id,modeltype,dentityid", qFilters);

            entityIdSet = new HashSet<>();

            // 应用在运行模式中屏蔽的实体
            Map<String,Set<String>> runModeBlackList_AppEntMap = PermCommonUtil.getRunModeBlackList_AppEntMap();
            Set<String> runModeBlackList_EntityNums = null;
            if(runModeBlackList_AppEntMap != null){
                runModeBlackList_EntityNums = runModeBlackList_AppEntMap.get(parentTrueId);
            }

            Map<String, PermissionControlType> permControlType = PermCommonUtil.getPermControlTypeOptimize();

            for (DynamicObject dynamicObject : entitys) {
                String entNum = dynamicObject.getString("id");
                String entId = dynamicObject.getString("dentityid");
                if(runModeBlackList_EntityNums != null && runModeBlackList_EntityNums.contains(entNum)){
                    continue;
                }

                PermissionControlType permissionControlType = permControlType.get(entNum);
                if(permissionControlType != null && permissionControlType.isForbidDataPerm() == true){
                    continue;
                }

                entityIdAndNumMap.put(entId, entNum);
                entityIdSet.add(dynamicObject.getString("dentityid"));
            }
        }

        boolean isShowNum = (boolean)this.getModel().getValue(PROP_SHOWNUM);

        // App nodes get id "2_split_<appId>", the expanded cloud node as parent, and an empty
        // child list so they can be expanded in turn.
        if(level == 1) {
            // 业务应用
            for (DynamicObject obj : load) {
                TreeNode childrenDataTree = new TreeNode();
                childrenDataTree.setParentid(String.valueOf(id));
                childrenDataTree.addChildren(new ArrayList<TreeNode>());
                String appId =(String) obj.get("id");
                childrenDataTree.setId("2" + ID_SPLIT + appId);
                // The app name is taken in the request language, then zh_CN, then the app number,
                // and "(number)" is appended only when a name exists and shownum is on.
                LocaleString lsName = AppHelper.getMetaAppInfo(appId).getName();
                String appName = (String)lsName.get(RequestContext.get().getLang().name());
                if(StringUtils.isEmpty(appName)) {
                    appName = (String)lsName.get("zh_CN");
                }
                String appNum = obj.getString("number");
                if(StringUtils.isEmpty(appName)) {
                    appName = appNum;
                } else {
                    if(isShowNum){
                        appName = appName + "(" + appNum + ")";
                    }
                }
                childrenDataTree.setText(appName);

                if (childrenDataTree != null)
                    treeView.addNode(childrenDataTree);
            }
        }
        if(level == 2) {
            // 业务实体
            Map<String, String> map = getBizObjectById(null);
            // entityIdSet is a HashSet, so entity nodes under an app come in no particular order.
            for (String entityId : entityIdSet) {
                String entityNum = entityIdAndNumMap.get(entityId);
                TreeNode childrenDataTree = new TreeNode();
                childrenDataTree.setParentid(String.valueOf(id));
                if(map.containsKey(entityNum)){
                    // Example: entity "E1" under "2_split_A1" gets "3_split_E1_split_2_split_A1";
                    // beforeShowBill and treeNodeClick read only index 1, the entity design id.
                    childrenDataTree.setId("3" + ID_SPLIT + entityId + ID_SPLIT + id);

                    String entityName = map.get(entityNum);
                    if(StringUtils.isEmpty(entityName)) {
                        entityName = entityNum;
                    } else {
                        if(isShowNum){
                            entityName = entityName + "(" + entityNum + ")";
                        }
                    }
                    childrenDataTree.setText(entityName);
                } else {
                    // 去掉视图实体
                    childrenDataTree = null;
                }

                if (childrenDataTree != null){
                    treeView.addNode(childrenDataTree);
                }
            }
        }
    }

    /**
     * Replaces the whole tree with a fully expanded tree of entities matching the text. Matching
     * entity numbers are found from localized names, or also numbers when shownum is on. Their
     * apps come from both the design-to-form relation and shared publications. Rows are joined to
     * visible deployed apps that pass the exclusions, sorted by cloud, app and entity, and turned
     * into nodes in one pass. Errors are only logged, and the finally block closes the DataSets
     * held in the variables.
     */
    private void searchByText(String searchText){
        DataSet entityInfoDS = null;
        DataSet unitRelFormDS = null;
        DataSet appRelDS = null;
        DataSet finalDS = null;

        try {
            String langStr = RequestContext.get().getLang().name();

            TreeView tree = (TreeView) this.getView().getControl(TREEVIEW_LEFTTREE);
            // Nodes are removed before any query, so an early return for no matches leaves the
            // tree empty, without even the root.
            tree.deleteAllNodes();
            TreeNode root = new TreeNode();
            root.setParentid("");
            root.setText(ResManager.loadKDString("全部", "DataRuleTreeListPlugin_0", "bos-permission-formplugin"));
            root.setId("0");
            root.setIsOpened(true);

            boolean isShowNum = (boolean)this.getModel().getValue(PROP_SHOWNUM);

            // 实体
            String entityIdsFromBlacklist = RunModeServiceHelper.getEntityIdFromBlacklist();

            String sql = null;
            List<Object> likeParams = new ArrayList<>(2);
            StringBuilder sbSql = new StringBuilder("SELECT FID, FNAME FROM T_META_MAINENTITYINFO_L ")
                    .append(" WHERE (FNAME LIKE ? ");
            // The text is bound as a parameter wrapped in wildcards, "sale" becoming "%sale%";
            // search validates it with SqlUtil.checkSearchText first, and the number match adds a
            // second copy of the same parameter.
            likeParams.add("%" + searchText + "%");
            if(isShowNum){
                sbSql.append(" OR FID LIKE ? ");
                likeParams.add("%" + searchText + "%");
            }
            sql = sbSql.append(") ")
                    .append(" AND FLOCALEID = '").append(langStr).append("' ")
                    .toString();

            entityInfoDS = DB.queryDataSet("searchByText_entityInfo", DBRoute.meta, sql, likeParams.toArray());

            // 获取模糊搜索的实体编码
            List<String> formNums = new ArrayList<>(8);
            if(entityInfoDS == null || !entityInfoDS.hasNext()){
                return;
            }
            while(entityInfoDS.hasNext()){
                Row row = entityInfoDS.next();
                formNums.add(row.getString("fid"));
            }
            // The first DataSet is closed here because the variable is reassigned below and the
            // finally block only closes what the variables hold at the end.
            entityInfoDS.close();

            // 所有实体name
            Map<String, String> allEntityName = FormHelper.getAllEntNumAndNameRuntimeMap();
            // 所有应用name
            Map<String, String> allAppName = AppHelper.getAllAppIdNameMap();
            // 扩展应用与原应用的对应关系
            Map<String, String> extAppIdAndOrgnlAppIdMap = AppHelper.getExtAppAndOrgnlAppRel();

            // 应用编码
            Map<String, String> allAppIdNumberMap = AppHelper.getAllAppIdNumberMap();
            // 所有云name
            Map<String, String> allCloudName = CloudHelper.getAllCloudIdNameMap();
            // 所有云/num
            Map<String, String> cloudIdAndNum = CloudHelper.getCloudIdAndNum();
            // Without entity, app or cloud names no labels can be built, so the search stops with
            // the tree already cleared.
            if(CollectionUtils.isEmpty(allEntityName) || CollectionUtils.isEmpty(allAppName) || CollectionUtils.isEmpty(allCloudName)){
                return;
            }

            String cloudIdsFromBlackList = RunModeServiceHelper.getCloudIdsFromBlackList();

            // 获取所有实体
            StringBuilder queryEntityDesignSql = new StringBuilder();
            // Entity designs are limited to the matched numbers, non-template physical-table
            // models and entities not on the run-mode entity blacklist; appId comes from
            // t_meta_mainentityinfo through the form relation.
            queryEntityDesignSql.append("SELECT e.fid entityId,e.fnumber entityNum,f.fbizappid appId ")
                    .append(" FROM T_META_ENTITYDESIGN E ")
                    .append(" LEFT JOIN T_META_BIZUNITRELFORM B ON E.FID = B.FFORMID ")
                    .append(" LEFT JOIN t_meta_mainentityinfo f on f.fdentityid = b.fformid ")
                    .append(" WHERE E.FMODELTYPE in (")
                    .append(FormHelper.getHasPhysicTabModelTypeStr())
                    .append(") ")
                    .append(" AND e.FISTEMPLATE = '0' ")
                    .append(" AND E.fnumber in (")
                    .append(ListUtil.getSqlList(formNums))
                    .append(')')
                    .append(" and e.fid not in (")
                    .append(entityIdsFromBlacklist).append(')');

            entityInfoDS = DB.queryDataSet("searchByText_entityInfo_formNums",DBRoute.meta,
                    queryEntityDesignSql.toString());

            // 实体与实体应用相关信息
            unitRelFormDS = DB.queryDataSet("searchByText_unitRelForm", DBRoute.meta,
                    "select fbizappid appId,fformid formId from T_meta_bizunitrelform");

            // Only rows whose entity has a form relation are kept, with the columns ordered
            // entityNum, entityId, appId.
            entityInfoDS = entityInfoDS.join(unitRelFormDS).on("entityId", "formId")
                    .select(new String[] {"entityNum", "entityId","appId"},new String[] {})
                    .finish();

            // 查询共享应用的标准及增对应用标准实体
            DataSet entNumPublishAppIdDS = DB.queryDataSet("entNumPublishAppIdDS", DBRoute.permission,
                    new StringBuilder("SELECT fbizobjid entapp_entnum, fbizappid entapp_appid FROM t_perm_bizobjapp")
                            .append(" where fbizobjid in(").append(ListUtil.getSqlList(formNums)).append(")").toString());

            // 所有实体
            DataSet allEntInfoDS = DB.queryDataSet("entNumPublishAppIdDS", DBRoute.meta,
                    "SELECT fid entnum, fdentityid entityId FROM t_meta_mainentityinfo");

            DataSet pubDS = entNumPublishAppIdDS.join(allEntInfoDS).on("entapp_entnum", "entnum")
                    .select(new String[]{"entapp_entnum", "entityId", "entapp_appid"}).finish();

            // 合并
            DataSet finalEntityDS = entityInfoDS.union(pubDS);
            finalEntityDS = finalEntityDS.distinct();

            StringBuilder queryBizAppSql = new StringBuilder();
            // "where 1=1" lets every optional condition below start with "and".
            queryBizAppSql.append("select fbizcloudid cloudId,fid appId from t_meta_bizapp where 1=1  ");
            Set<String> notInAppIds = getNotInAppIds();

            if(null != notInAppIds && !notInAppIds.isEmpty()){
                String notInAppIdsStr= String.join("','",notInAppIds);
                queryBizAppSql.append(" and fid not in('").append(notInAppIdsStr).append("') ");
            }
            // 用户可能存在管理授权，不一定是系统管理员
            AdminAppResult adminApps = new PermissionServiceImpl().getAdminApps(RequestContext.get().getCurrUserId(), true);
            // The app-range limit applies only when getAdminApps reports that a range is needed
            // and the list is non-empty; otherwise all apps not excluded remain.
            if(adminApps != null && adminApps.needAdminAppRange()){
                List<String> adminChargeAppIds = adminApps.getAppIds();

                if (null != adminChargeAppIds && !adminChargeAppIds.isEmpty()) {
                    String adminChargeAppIdsStr = String.join("','", adminChargeAppIds);
                    queryBizAppSql.append(" and fid in ('").append(adminChargeAppIdsStr).append("') ");
                }
            }
            // A blacklist of just "''" is treated as empty and adds no condition.
            if (StringUtils.isNotEmpty(cloudIdsFromBlackList) && !"''".equals(cloudIdsFromBlackList)) {
                queryBizAppSql.append(" and fbizcloudid not in (").append(cloudIdsFromBlackList).append(')');
            }
            Set<String> disabledCloudIds = ManageServiceHelper.getDisabledCloudIds();

            if(null != disabledCloudIds && !disabledCloudIds.isEmpty()){

                String disabledCloudIdsStr= String.join("','",disabledCloudIds);
                queryBizAppSql.append("AND fbizcloudid not in ('").append(disabledCloudIdsStr).append("') ");
            }
            queryBizAppSql.append(" and fvisible = '1' and fdeploystatus = '2'") ;

            appRelDS = DB.queryDataSet("searchByText_appRel", DBRoute.meta, queryBizAppSql.toString());

            // Joining on appId adds each row's cloudId, and rows whose app was filtered out of
            // appRelDS have no match here.
            finalDS = finalEntityDS.join(appRelDS).on("appId","appId")
                    .select(new String[] {"entityNum", "appId","entityId"}, new String[] {"cloudId"})
                    .finish();

            // The loop below creates a cloud node each time cloudId changes, so rows of one cloud
            // must be contiguous, which this sort ensures.
            finalDS = finalDS.orderBy(new String[] {"cloudId", "appId","entityId"});

            String lastCloudId = null;
            String lastAppId = null;
            TreeNode treeNodeCloud = null;
            TreeNode treeNodeApp = null;

            if(finalDS != null){
                Map<String, PermissionControlType> permControlTypeMap = PermCommonUtil.getPermControlTypeOptimize();
                Map<String, TreeNode> appNodeMap = new HashMap<>();
                // 应用在运行模式中屏蔽的实体
                Map<String,Set<String>> runModeBlackList_AppEntMap = PermCommonUtil.getRunModeBlackList_AppEntMap();

                while(finalDS.hasNext()){
                    Row row = finalDS.next();
                    String cloudId = row.getString("cloudId");
                    // 应用id
                    String appId = row.getString("appId");

                    // 过滤标准实体
                    String entityNum = row.getString("entityNum");
                    PermissionControlType permissionControlType = permControlTypeMap.get(entityNum);
                    if(permissionControlType != null && permissionControlType.isForbidDataPerm() == true){
                        continue;
                    }

                    String entityId = row.getString("entityId");
                    String entityName = allEntityName.get(entityNum);
                    // The app id is replaced by its original app through the extension map, and
                    // rows whose app has no entry are skipped; since this happens after sorting,
                    // two raw apps can map to one original, which is why appNodeMap reuses an
                    // existing app node.
                    appId = extAppIdAndOrgnlAppIdMap.get(appId);
                    if(StringUtils.isEmpty(appId)){
                        continue;
                    }
                    if(runModeBlackList_AppEntMap != null){

                        Set<String> runModeEntityNumsblackList = runModeBlackList_AppEntMap.get(appId);
                        if(runModeEntityNumsblackList != null && runModeEntityNumsblackList.contains(entityNum)){
                            continue;
                        }
                    }


                    // Cloud nodes use parent "0" and open immediately, because a search tree shows
                    // every level at once.
                    String cloudNodeId = "1" + ID_SPLIT + cloudId;
                    if(cloudId.equals(lastCloudId) == false){
                        String cloudName = allCloudName.get(cloudId);
                        lastCloudId = cloudId;
                        treeNodeCloud = new TreeNode();
                        treeNodeCloud.setParentid("0");
                        treeNodeCloud.setId(cloudNodeId);
                        if(isShowNum){
                            cloudName = cloudName + "(" + cloudIdAndNum.get(cloudId) + ")";
                        }
                        treeNodeCloud.setText(cloudName);
                        treeNodeCloud.setIsOpened(true);
                        // 云节点
                        root.addChild(treeNodeCloud);
                    }

                    // An app node is created only on the first row of each distinct original app;
                    // later rows of that app reuse the node found in appNodeMap.
                    String appNodeId = "2" + ID_SPLIT + appId;
                    if(appId.equals(lastAppId) == false){
                        String appName = allAppName.get(appId);
                        lastAppId = appId;
                        treeNodeApp = appNodeMap.get(appNodeId);
                        if(treeNodeApp == null){
                            treeNodeApp = new TreeNode();
                            treeNodeApp.setParentid(cloudNodeId);
                            treeNodeApp.setId(appNodeId);
                            if(isShowNum){
                                appName = appName + "(" + allAppIdNumberMap.get(appId) + ")";
                            }
                            treeNodeApp.setText(appName);
                            treeNodeApp.addChildren(new ArrayList());
                            treeNodeApp.setIsOpened(true);
                            appNodeMap.put(appNodeId, treeNodeApp);
                            treeNodeCloud.addChild(treeNodeApp);
                        }

                    }

                    TreeNode treeNodeEntity = new TreeNode();
                    treeNodeEntity.setParentid(appNodeId);
                    // Here the last part of an entity id is the bare app id rather than the parent
                    // node id used by lazy loading; consumers read only index 1, so both forms
                    // work.
                    treeNodeEntity.setId("3" + ID_SPLIT + entityId + ID_SPLIT + appId);
                    if(isShowNum){
                        entityName = entityName + "(" + entityNum + ")";
                    }
                    treeNodeEntity.setText(entityName);
                    treeNodeApp.addChild(treeNodeEntity);
                }
            }
            // The root is attached only after all cloud, app and entity nodes are under it, so the
            // client receives the tree in one call.
            tree.addNode(root);
        } catch (Exception e) {
            logger.warn(e);
        } finally {
            PermCommonUtil.closeDataSet(new DataSet[] {unitRelFormDS, appRelDS, finalDS, entityInfoDS});
        }
    }

    /**
     * 找出有业务实体的应用，同时考虑外部应用的情况
     * @return
     */
    private List<String> findBizappExistsEntity(String bizCloudId){

        List<String> allUserAppIds = PermCommonUtil.getAllUserAppIds();
        boolean allUserAppIdsNotEmpty = allUserAppIds != null && !allUserAppIds.isEmpty();
        // A set copy of the user-exclusive apps makes the per-row contains checks constant time;
        // the boolean avoids the check when there are none.
        Set<String> allUserAppIdSet = null == allUserAppIds ? new HashSet<String>(0) : new HashSet<String>(allUserAppIds);

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT A.FID, A.FMASTERID, E.FNUMBER entnum ")
                .append(" FROM T_META_BIZAPP A")
                .append(" INNER JOIN T_META_BIZUNITRELFORM B ON (B.FBIZAPPID = A.FID)  ")
                .append(" INNER JOIN T_META_ENTITYDESIGN E ON (E.FID = B.FFORMID) ")
                .append(" WHERE A.FBIZCLOUDID = ?")
                .append(" AND A.fdeploystatus = '2' ")//未发布状态的应用，不需要显示在左树
                .append(" AND E.FMODELTYPE in (").append(FormHelper.getHasPhysicTabModelTypeStr()).append(") ")
                .append(" AND E.FISTEMPLATE = '0' ");

        Map<String, PermissionControlType> permControlType = PermCommonUtil.getPermControlTypeOptimize();

        // The cloud id is the single bound value for the "?" in the where clause.
        String[] filters = new String[]{bizCloudId};

        Set<String> idSet = (Set<String>)DB.query(DBRoute.meta, sql.toString(), filters , new ResultSetHandler<Set<String>>(){

            @Override
            public Set<String> handle(ResultSet rs) throws SQLException {
                Set<String> ids = new HashSet<>();
                while(rs.next()){
                    String id = rs.getString(1);
                    if(allUserAppIdsNotEmpty && allUserAppIdSet.contains(id)){
                        continue;
                    }
                    //这里返回原型id
                    String masterid = rs.getString(2);

                    String entNum = rs.getString(3);
                    PermissionControlType permissionControlType = permControlType.get(entNum);
                    if(permissionControlType != null && permissionControlType.isForbidDataPerm() == true){
                        continue;
                    }

                    if(StringUtils.isNotEmpty(masterid)){
                        ids.add(masterid);
                    }else{
                        ids.add(id);
                    }
                }
                return ids;

            }

        });

        //为了用algo,将每个sql的返回的结果封装到DataSet
        String algoKeyPrefix = "DataRuleTreeListPlugin_";
        // The second source reads deployed apps of the same cloud and joins them with publications
        // and eligible entity numbers, in the same way as getPubAppEntDS.
        DataSet appDS = DB.queryDataSet(algoKeyPrefix + "appDS", DBRoute.meta,
                new StringBuilder("select a.fid appid, a.fmasterid appmasterid from t_meta_bizapp a ")
                        .append(" where a.fbizcloudid = ? ")
                        .append(" and a.fdeploystatus = '2' ").toString(),
                new Object[]{bizCloudId});

        DataSet entDS = DB.queryDataSet(algoKeyPrefix + "entDS", DBRoute.meta,
                new StringBuilder("select  e.fnumber entnum ")
                        .append(" from t_meta_entitydesign e ")
                        .append(" where e.fmodeltype in (").append(FormHelper.getHasPhysicTabModelTypeStr()).append(") ")
                        .append(" and e.fistemplate = '0' ").toString());

        DataSet entNumPublishAppIdDS = DB.queryDataSet(algoKeyPrefix + "entNumPublishAppIdDS", DBRoute.permission,
                "SELECT fbizappid entapp_appid, fbizobjid entapp_entnum FROM t_perm_bizobjapp");

        DataSet finishDS = entNumPublishAppIdDS.join(appDS).on("entapp_appid", "appid")
                .select(new String[] {"entapp_entnum"}, new String[] {"appid", "appmasterid"})
                .finish()
                .join(entDS).on("entapp_entnum", "entnum")
                .select(new String[] {"appid", "appmasterid"}, new String[] {"entnum"})
                .finish();

        // idSet is the HashSet created inside the handler, so published apps can be added to it
        // directly.
        while (finishDS.hasNext()){
            Row row = finishDS.next();
            String appId = row.getString("appid");
            String appMasterId = row.getString("appmasterid");
            String entNum = row.getString("entnum");
            if(allUserAppIdsNotEmpty && allUserAppIdSet.contains(appId)){
                continue;
            }
            PermissionControlType permissionControlType = permControlType.get(entNum);
            if(permissionControlType != null && permissionControlType.isForbidDataPerm() == true){
                continue;
            }
            if(StringUtils.isNotEmpty(appMasterId)){
                idSet.add(appMasterId);
            }else{
                idSet.add(appId);
            }
        }
        finishDS.close();
        return new ArrayList<>(idSet);
    }
    /**
     * Returns the ids of apps whose master is the given app, excluding the app itself; the list is
     * newly built, so callers add the original id to it.
     */
    private static List<String> getAllExtAppId(String originalAppId){
        StringBuilder sb = new StringBuilder("select fid from t_meta_bizapp where fmasterid = ? ")
                .append(" and fid <> ? ");
        final List<String> result = new ArrayList<String>();
        Object[] params = new Object[]{originalAppId, originalAppId};
        DB.query(DBRoute.meta, sb.toString(), params, new ResultSetHandler<Object>() {
            @Override
            public Object handle(ResultSet rs) throws SQLException {
                while(rs.next()){
                    result.add(rs.getString("fid"));
                }
                return null;
            }
        });
        return result;
    }
    /**
     * 查询业务实体
     * @param id
     * @return
     */
    private Map<String, String> getBizObjectById(String id) {
        Map<String, String> map = null;
        StringBuilder sql = new StringBuilder();

        String[] filters = null;
        sql.append(" SELECT a.fid, b.fname from t_meta_mainentityinfo a ");
        sql.append(" LEFT JOIN t_meta_mainentityinfo_l b on (a.fid = b.fid and b.flocaleid = ?) ");
        sql.append(" where ");
        // The optional "a.fdentityid = ? and" sits between "where" and the template condition, so
        // the statement stays valid in both modes.
        if(StringUtils.isNotEmpty(id)){
            sql.append(" a.fdentityid = ? and ");
            filters = new String[] { RequestContext.get().getLang().name(), id};
        } else {
            filters = new String[] { RequestContext.get().getLang().name()};
        }
        sql.append(" a.fistemplate = '0'  ");
        sql.append(" and a.fmodeltype in (").append(FormHelper.getHasPhysicTabModelTypeStr()).append(") ");
        map = (Map<String, String>)DB.query(DBRoute.meta, sql.toString(), filters, new ResultSetHandler<Map<String, String>>() {
            @Override
            public Map<String, String> handle(ResultSet rs) throws SQLException {
                // In id mode every matching row overwrites the same two keys, so the last row
                // wins.
                Map<String, String> result = new HashMap<>(1*10000);
                while (rs.next()) {
                    if(StringUtils.isNotEmpty(id)){
                        result.put(PROP_NUMBER, rs.getString("fid"));
                        result.put("name", rs.getString("fname"));
                    } else {
                        result.put(rs.getString("fid"), rs.getString("fname"));
                    }
                }
                return result;
            }
        });
        return map;
    }

    @Override
    public void treeNodeClick(TreeNodeEvent treeNodeEvent){
        QFilter q = null;
        String nodeId = (String)treeNodeEvent.getNodeId();
        String parentNodeId = (String)treeNodeEvent.getParentNodeId();
        TreeView leftTree = (TreeView)treeNodeEvent.getSource();

        String id = String.valueOf(nodeId);
        // The root and one fixed node id both mean "no tree filter", so the cached filter is
        // dropped and the list shows the unfiltered set.
        if("0".equals(id) || "8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(id)){
            this.getPageCache().remove(PGCACHE_LEFTTREE_QLIFTER_JSON);
            return;
        }

        int level = Integer.parseInt(id.split(ID_SPLIT)[0]);
        String trueId = id.split(ID_SPLIT)[1];
        // A cloud click collects entity numbers from visible deployed apps in the cloud that pass
        // the exclusions, adds entities published to apps of that cloud, and caches "entity in
        // (...)" for setFilter; it then asks the tree to query the node's children.
        if(level == 1){ //业务云节点
            StringBuilder sbSql = new StringBuilder("select a.fnumber from t_meta_entitydesign a ")
                    .append(" left join t_meta_bizunitrelform b on a.fid = b.fformid  ")
                    .append(" left join t_meta_bizapp c on b.fbizappid = c.fid ")
                    .append(" where c.fbizcloudid = ? and c.fvisible = '1' and a.fistemplate = '0' ")
                    .append(" and c.fdeploystatus = '2' ");

            Set<String> notInAppIds = getNotInAppIds();
            if(null != notInAppIds && !notInAppIds.isEmpty()){
                String notInAppIdsStr= String.join("','",notInAppIds);
                sbSql.append(" and c.fid not in('").append(notInAppIdsStr).append("') ");
            }
            List<String> adminChargeApps = PermissionServiceHelper.getAdminChargeApps(Long.valueOf(RequestContext.get().getCurrUserId()));
            if (null != adminChargeApps && !adminChargeApps.isEmpty()) {
                String admiChargeAppIdStr = String.join("','", adminChargeApps);
                sbSql.append(" and c.fid in('").append(admiChargeAppIdStr).append("') ");
            }
            String[] filters = new String[]{trueId};
            List<String> entityNumList = (List<String>)DB.query(DBRoute.meta, sbSql.toString(), filters , new ResultSetHandler<List<String>>(){

                @Override
                public List<String> handle(ResultSet rs) throws SQLException {
                    // The list stays mutable because the published entity numbers below are
                    // appended to it.
                    List<String> result = new ArrayList<>(8*1000);
                    while(rs.next()){
                        result.add(rs.getString("fnumber"));
                    }
                    return result;
                }
            });

            String cloudBlacklist = RunModeServiceHelper.getCloudIdsFromBlackList();//获取云黑名单
            Set<String> disabledCloudIds = ManageServiceHelper.getDisabledCloudIds();

            //设置一个Sql过滤参数，过滤出当前节点的云id集合
            List<String> filterCloudIds = new ArrayList<>();
            // Passing only this cloud id limits getPubAppEntDS to publications on apps of the
            // clicked cloud.
            filterCloudIds.add(trueId);

            DataSet finishDS = getPubAppEntDS(cloudBlacklist, disabledCloudIds, adminChargeApps, filterCloudIds, null);

            while(finishDS.hasNext()){ //共享应用下的标准实体
                Row row = finishDS.next();
                String entNum = row.getString("entnum");
                entityNumList.add(entNum);
            }
            finishDS.close();
            q = new QFilter(PROP_ENTITY, "in", entityNumList);
            this.getPageCache().put(PGCACHE_LEFTTREE_QLIFTER_JSON, q.toSerializedString());
            leftTree.queryTreeNodeChildren(parentNodeId, nodeId);

        } else if(level == 2) {	//业务应用节点

            // 父应用和扩展应用实体列表
            StringBuilder sql = new StringBuilder("select a.fnumber from t_meta_entitydesign a ")
                    .append(" left join t_meta_bizunitrelform b on a.fid = b.fformid ")
                    .append(" where a.fistemplate = '0' and b.fbizappid in (? ");
            // 获取扩展应用Id
            List<String> allExtAppId = getAllExtAppId(trueId);

            // The original app takes the first placeholder and each extension one more; with
            // extensions E1 and E2 the clause becomes "in (? ,? ,? )" with values [A, E1, E2].
            String[] filters = new String[allExtAppId.size() + 1];
            for (int i = 0; i < allExtAppId.size() + 1; i++) {
                if(i == 0){
                    filters[0] = trueId;
                } else {
                    sql.append(" ,? ");
                    filters[i] = allExtAppId.get(i-1);
                }
            }

            sql.append(" ) ");

            // The run-mode entity blacklist is looked up by app number, so the app id is first
            // turned into its number.
            String appNumber = AppMetadataCache.getAppNumberById(trueId);
            // 实体运行模式黑名单
            String entityNumBlacklist = RunModeServiceHelper.getEntityNumFromBlacklist(appNumber);
            if(StringUtils.isNotEmpty(entityNumBlacklist)){
                // These blacklists arrive as SQL list strings and are appended as they are, while
                // the admin, user-exclusive and disabled lists below are joined with "','" and
                // quoted here.
                sql.append(" and a.fnumber not in (").append(entityNumBlacklist).append(')');
            }
            // 应用运行模式黑名单
            String appBlacklist = RunModeServiceHelper.getAppIdFromBlacklist();
            if(StringUtils.isNotEmpty(appBlacklist)){
                sql.append(" and b.fbizappid not in (").append(appBlacklist).append(")");
            }

            List<String> adminChargeApps = PermissionServiceHelper.getAdminChargeApps(Long.valueOf(RequestContext.get().getCurrUserId()));
            if (null != adminChargeApps && !adminChargeApps.isEmpty()) {

                String admiChargeAppIdStr = String.join("','",adminChargeApps);
                sql.append(" and b.fbizappid in('").append(admiChargeAppIdStr).append("') ");
            }
            // 屏蔽用户专属应用下的数据
            List<String> allUserAppIds = PermCommonUtil.getAllUserAppIds();
            if(null != allUserAppIds && !allUserAppIds.isEmpty()){
                String allUserAppIdsStr= String.join("','",allUserAppIds);
                sql.append(" and b.fbizappid not in('").append(allUserAppIdsStr).append("') ");
            }
            Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
            if(null != disabledAppIds && !disabledAppIds.isEmpty()){
                String disabledAppIdsStr= String.join("','",disabledAppIds);
                sql.append(" and b.fbizappid not in('").append(disabledAppIdsStr).append("') ");
            }

            List<String> entNumList = (List<String>)DB.query(DBRoute.meta, sql.toString(), filters , new ResultSetHandler<List<String>>(){

                @Override
                public List<String> handle(ResultSet rs) throws SQLException {
                    List<String> result = new ArrayList<>(200);

                    while(rs.next()){

                        result.add(rs.getString("fnumber"));
                    }
                    return result;
                }
            });

            String cloudBlacklist = RunModeServiceHelper.getCloudIdsFromBlackList();
            Set<String> disabledCloudIds = ManageServiceHelper.getDisabledCloudIds();

            //设置一个Sql过滤参数，过滤出当前节点的应用id集合
            List<String> filterAppIds = new ArrayList<>();
            filterAppIds.add(trueId);

            // Passing only this app id limits the shared-entity rows to publications on the
            // clicked app.
            DataSet finishDS = getPubAppEntDS(cloudBlacklist, disabledCloudIds, adminChargeApps, null, filterAppIds);

            while(finishDS.hasNext()){ //共享应用下的标准实体
                Row row = finishDS.next();
                String entNum = row.getString("entnum");
                entNumList.add(entNum);
            }
            finishDS.close();

            q = new QFilter(PROP_ENTITY, "in", entNumList);
            this.getPageCache().put(PGCACHE_LEFTTREE_QLIFTER_JSON, q.toSerializedString());
            leftTree.queryTreeNodeChildren(parentNodeId, nodeId);

        } else if(level == 3){ //业务实体节点
            // An entity node is a leaf, so the filter is a single equality on the entity number of
            // the clicked design id; if no row matches, the map has no "number" entry and the
            // filter value is null.
            Map<String, String> map = getBizObjectById(trueId);
            //树的设计上业务实体节点是末级节点
            q = new QFilter(PROP_ENTITY, "=", map.get(PROP_NUMBER));
            this.getPageCache().put(PGCACHE_LEFTTREE_QLIFTER_JSON, q.toSerializedString());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e){
        super.beforeDoOperation(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // A refresh re-fires the click on the focused node so the cached filter and the node's
        // children are computed again from current data before the list reloads.
        super.afterDoOperation(e);
        String opKey = e.getOperateKey();
        // 刷新时重新点击当前聚焦节点
        if("refresh".equals(opKey)){
            TreeView tv = this.getControl(TREEVIEW_LEFTTREE);
            // 当前聚焦节点
            Map<String, Object> focusNode = tv.getTreeState().getFocusNode();
            if(focusNode == null){
                return;
            }

            String nodeId = (String)focusNode.get("id");
            String parentId = (String)focusNode.get("parentid");

    		tv.treeNodeClick(parentId, nodeId);
        }
    }

    /**
     * Read-modify-write of the JSON set in the page cache; for example ["1_split_C1"] plus
     * "2_split_A1" is stored back as a set of both ids.
     */
    private void recordLeftTreeNodeHasLoad(String parentNodeId){
        Set<String> hasOpenNodeIdsSet = null;
        String hasOpenNodeIdsStr = (String)this.getPageCache().get(PGCACHE_HASQUERYCHILDREN);
        if(StringUtils.isEmpty(hasOpenNodeIdsStr)){
            hasOpenNodeIdsSet = new HashSet<String>(8);
        } else {
            hasOpenNodeIdsSet = (Set<String>)SerializationUtils.fromJsonString(hasOpenNodeIdsStr, Set.class);
        }
        hasOpenNodeIdsSet.add(parentNodeId);
        this.getPageCache().put(PGCACHE_HASQUERYCHILDREN, SerializationUtils.toJsonString(hasOpenNodeIdsSet));
    }

    private boolean ifLeftTreeNodeHasLoadChildren(String parentNodeId){
        Set<String> hasOpenNodeIdsSet = null;
        String hasOpenNodeIdsStr = (String)this.getPageCache().get(PGCACHE_HASQUERYCHILDREN);
        // No cached set means nothing has been expanded since the last reset, so every node still
        // needs loading.
        if(StringUtils.isEmpty(hasOpenNodeIdsStr)){
            return false;
        } else {
            hasOpenNodeIdsSet = (Set<String>)SerializationUtils.fromJsonString(hasOpenNodeIdsStr, Set.class);
        }
        if(hasOpenNodeIdsSet.contains(parentNodeId)){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Always limits the list to detail rows and excludes id -1. Outside lookup mode, a cached
     * tree-click filter is used as is. Without one, a user for whom isAdminUser with "10" holds,
     * or who has no admin-charge apps, sees every rule. Otherwise the list is limited to entities
     * that have detail data rules and are reachable from the user's charge apps.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qList = e.getQFilters();
        qList.add(new QFilter("isdetail", "=", "1"));
        qList.add(new QFilter("id", "!=", -1L));
        FormShowParameter fsp = this.getView().getFormShowParameter();
        ListShowParameter lsp = (ListShowParameter)fsp;
        if(lsp.isLookUp() == false){
            String leftTreeQFilterJson = (String)this.getPageCache().get(PGCACHE_LEFTTREE_QLIFTER_JSON);
            if(StringUtils.isNotEmpty(leftTreeQFilterJson)){
                qList.add(QFilter.fromSerializedString(leftTreeQFilterJson));
                return;
            }
            long userId = RequestContext.get().getCurrUserId();
            boolean isTopAdmin = PermissionServiceHelper.isAdminUser(userId, "10");
            if(isTopAdmin){
                return;
            }
            List<String> adminChargeApps = PermissionServiceHelper.getAdminChargeApps(Long.valueOf(userId));
            if(adminChargeApps == null || adminChargeApps.isEmpty()){
                return;
            }

            Set<String> adminChargeAppSet = new HashSet<>(adminChargeApps);
            // 扩展应用与原应用的对应关系
            Map<String, String> extAppAndOrgnlAppRel = AppHelper.getExtAppAndOrgnlAppRel();

            // 应用与实体的关系
            DataSet entNumOrgnlAppIdDS = DB.queryDataSet("entNumOrgnlAppIdDS", DBRoute.meta,
                    new StringBuilder("select fbizappid appid, fformid formid from t_meta_bizunitrelform ").toString());

            // 所有实体
            DataSet allEntInfoDS = DB.queryDataSet("allEntInfoDS", DBRoute.meta,
                    "SELECT fid entnum, fdentityid entityId FROM t_meta_mainentityinfo");

            // The same entity rows are needed by two joins, so a copy is taken for the second one.
            DataSet allEntInfoDS2 = allEntInfoDS.copy();

            // Entities owned by apps are found from the form relation by matching formid against
            // the design entity id, giving rows of appid and entnum.
            DataSet orgnlAppEntDS = entNumOrgnlAppIdDS.join(allEntInfoDS).on("formid", "entityId")
                    .select(new String[]{"appid"}, new String[]{"entnum"}).finish();

            // 实体发布到的应用
            DataSet entNumPubAppIdDS = DB.queryDataSet("entNumPubAppIdDS", DBRoute.permission,
                    new StringBuilder("SELECT fbizobjid pubapp_entnum, fbizappid pubapp_appid FROM t_perm_bizobjapp").toString());

            DataSet pubDS = entNumPubAppIdDS.join(allEntInfoDS2).on("pubapp_entnum", "entnum")
                    .select(new String[]{"pubapp_appid", "pubapp_entnum"}).finish();

            // union matches by position, and both sides list app id then entity number, so the
            // loop can read "appid" and "entnum" for both.
            DataSet finalDS = orgnlAppEntDS.union(pubDS);

            Set<String> entityNumSet = new HashSet<>(8);
            while (finalDS.hasNext()) {
                Row row = finalDS.next();
                String appId = row.getString("appid");
                // 扩展应用按其原应用判断是否在管理范围内
                String orgnlAppId = extAppAndOrgnlAppRel.get(appId);
                if(StringUtils.isNotEmpty(orgnlAppId) && !adminChargeAppSet.contains(orgnlAppId)){
                    continue;
                }

                String entityNum = row.getString("entnum");

                if(StringUtils.isEmpty(entityNum)){
                    continue;
                }
                entityNumSet.add(entityNum);
            }

            finalDS.close();

            // Entity numbers that already have detail data rules, excluding id -1, mirroring the
            // two base filters added above.
            DataSet hasSetDataRuleEntDS = DB.queryDataSet("hasSetDataRuleEntDS", DBRoute.permission,
                    new StringBuilder("select distinct fentitynum entNum from t_perm_datarule ")
                            .append(" where fisdetail = '1' and fid <> -1 ").toString());

            Set<String> hasSetDataRuleEntNumSet = new HashSet<>(8);

            while (hasSetDataRuleEntDS.hasNext()) {
                Row row = hasSetDataRuleEntDS.next();
                String entityNum = row.getString("entNum");
                hasSetDataRuleEntNumSet.add(entityNum);
            }

            // The intersection leaves only entities that both have rules and lie in the user's app
            // scope, and these become the "entity in (...)" filter.
            hasSetDataRuleEntNumSet.retainAll(entityNumSet);
            hasSetDataRuleEntDS.close();

            QFilter q = new QFilter(PROP_ENTITY, "in", hasSetDataRuleEntNumSet);
            qList.add(q);

        }
    }

    @Override
    public void search(SearchEnterEvent evt) {
        super.search(evt);
        String searchText = evt.getText();
        String currentSearchText = (String)this.getPageCache().get(PGCACHE_CURRENTSEARCHTEXT);
        boolean isBlank = "".equals(searchText);
        // Submitting the same non-blank text again is ignored; blank text always goes through, so
        // clearing the search always resets the tree.
        if(isBlank == false && searchText.equals(currentSearchText)) {
            return;
        }

        // Text failing SqlUtil.checkSearchText is rejected with a tip before anything is cached or
        // queried.
        if(SqlUtil.checkSearchText(searchText) == false) {
            this.getView().showTipNotification(ResManager.loadKDString("搜索中存在非法字符（%，'）或全部为_。", "DataRuleTreeListPlugin_1", "bos-permission-formplugin"));
            return;
        }
        this.getPageCache().put(PGCACHE_CURRENTSEARCHTEXT, searchText);
        // Loaded-node records are dropped because the tree is about to be replaced.
        this.getPageCache().remove(DataRuleTreeListPlugin.PGCACHE_HASQUERYCHILDREN);

        if(isBlank){
            // initTree rebuilds the cloud nodes and removes the search text just stored, so lazy
            // loading works again; re-clicking the focused node then resets the list filter.
            initTree();
            TreeView tv = (TreeView)this.getControl(DataRuleTreeListPlugin.TREEVIEW_LEFTTREE);
            Map<String, Object> focusNode = tv.getTreeState().getFocusNode();
            if(focusNode == null){
                return;
            }
            String nodeId = (String)focusNode.get("id");
            String parentId = (String)focusNode.get("parentid");
            tv.treeNodeClick(parentId, nodeId);
        } else {
            searchByText(searchText);
        }
    }
}
