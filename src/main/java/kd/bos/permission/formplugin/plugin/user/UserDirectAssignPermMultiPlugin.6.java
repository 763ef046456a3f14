/*
 * Loads the permissions assigned directly to one user for each dimension (a dimension type plus a
 * dimension id) and shows them in tree views. The four kinds are function permissions, data
 * permissions, data rules and field permissions. Each kind is read from the permission database
 * and stored as JSON twice: once in an original map and once in a current map. Both maps are keyed
 * first by a section name such as "tree_dataperm" and then by "dimType|dimId". The
 * function-permission right tree caches its tree data in the page cache under that same key. The
 * data and field trees are then drawn from that cached data. Database loading happens only the
 * first time a key is missing from the original map.
 */
package kd.bos.permission.formplugin.plugin.user;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.FuncPermTreeUtil;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

// 分配权限
@SdkInternal
public class UserDirectAssignPermMultiPlugin extends AbstractFormPlugin implements IBillPlugin, TreeNodeQueryListener, TreeNodeClickListener, TabSelectListener, RowClickEventListener, BeforeF7SelectListener, BeforeQuickAddNewListener, SearchEnterListener {

    /**
     * Used here only to log a warning when a tree-building pause is interrupted.
     */
    private static final Log logger = LogFactory.getLog(UserDirectAssignPermMultiPlugin.class);

    /**
     * Builds the left tree, groups permission strings into tree data and creates the cloud and
     * child nodes for every tree view in this class.
     */
    private FuncPermTreeUtil funcPermTreeUtil;

    /**
     * 加载维度的数据规则，写入原始数据和当前数据缓存
     */
    private void loadDataRule(Map<String, Map<String, String>> assignPermOriInfoMap, Map<String, Map<String, String>> assignPermCurInfoMap,
                              String dimType, List<Long> dimIds) {
        // 查询用户分配权限，初始化原始数据和当前数据
        if (assignPermOriInfoMap == null) {
            // A null argument means the map is read fresh from the cache util; a non-null one is
            // used as given and then written back at the end.
            assignPermOriInfoMap = getAssignPermCacheUtil().getAssignPermOriInfoMap();
        }
        if (assignPermCurInfoMap == null) {
            assignPermCurInfoMap = getAssignPermCacheUtil().getAssignPermCurInfoMap();
        }
        // Both maps must already hold a "tree_datarule" section, otherwise the put calls below
        // throw a NullPointerException.
        Map<String, String> oriDataRule = assignPermOriInfoMap.get("tree_datarule");
        Map<String, String> curDataRule = assignPermCurInfoMap.get("tree_datarule");

        Map<String, Map<String, Map<String, Map<String, String>>>> dataPemData = this.queryUserAssignDimDataRule(dimType, dimIds);

        for (Map.Entry<String, Map<String, Map<String, Map<String, String>>>> entry : dataPemData.entrySet()) {
            String sourceKey = entry.getKey();
            // Keys from queryUserAssignDimDataRule have the form "dimType|dimId", so arr[1] is the
            // id; "org|100" gives 100.
            String[] arr = sourceKey.split("\\|");
            Long dimId = Long.valueOf(arr[1]);
            Map<String, Map<String, Map<String, String>>> dimCurDataRule = entry.getValue();
            String serialStr = SerializationUtils.toJsonString(dimCurDataRule);
            // The same JSON goes into both maps, so a freshly loaded dimension starts with no
            // pending changes.
            oriDataRule.put(sourceKey, serialStr);
            curDataRule.put(sourceKey, serialStr);
            // dimId is a Long, so this is List.remove(Object) and it mutates the caller's list.
            // After the loop, the list holds only dimensions that had no rule rows.
            dimIds.remove(dimId);
        }

        // 对没有配置数据规则的维度，设置空数据
        for (Long dimId : dimIds) {
            // An empty JSON map is stored for each dimension without rules, so the key still
            // exists and the dimension counts as loaded.
            oriDataRule.put(dimType + "|" + dimId, SerializationUtils.toJsonString(new HashMap<>(16)));
            curDataRule.put(dimType + "|" + dimId, SerializationUtils.toJsonString(new HashMap<>(16)));
        }
        // The maps are put back only after every dimension's entries are written.
        getAssignPermCacheUtil().putAssignPermOriInfoMap(assignPermOriInfoMap);
        getAssignPermCacheUtil().putAssignPermCurInfoMap(assignPermCurInfoMap);
    }

    private Map<String, Map<String, Map<String, Map<String, String>>>> queryUserAssignDimDataRule(String dimType, List<Long> dimIds) {
        // All rows are filtered by the user currently shown in the form's user_id field.
        Long userId = (Long) this.getModel().getValue("user_id");
        StringBuilder dimIdStr = new StringBuilder();
        for (Long dimId : dimIds) {
            dimIdStr.append(dimId).append(",");
        }
        // This drops the trailing comma, so [100, 200] becomes "100,200". An empty dimIds list
        // makes deleteCharAt(-1) throw, so callers must pass at least one id.
        dimIdStr.deleteCharAt(dimIdStr.length() - 1);

        // The columns are read by position below: 1 is the dimension id, 2 the app, 3 the entity,
        // 5 the permission item and 6 the rule id. The join brings in the permission item number
        // for ordering.
        StringBuilder dataRuleSql = new StringBuilder().append(
                "SELECT a.fid, a.fdimid, a.fappid, a.fentitynum, b.fnumber, a.fpermitemid, a.fdataruleid FROM t_perm_userdatarule a ")
                .append("LEFT JOIN t_perm_permitem b ON a.fpermitemid = b.fid ")
                .append("WHERE a.fuserid = ").append(userId).append(" AND a.fdimtype = '").append(dimType).append("' ")
                .append("AND a.fdimid IN (").append(dimIdStr).append(") ")
                .append("ORDER BY a.fdimid, a.fappid, a.fentitynum, b.fnumber ");

        // Rows here are rules on base-data properties rather than on permission items. Positions 4
        // and 5 are the property key and the property entity.
        StringBuilder bdDataRuleSql = new StringBuilder().append(
                "SELECT fid, fdimid, fappid, fentitynum, fpropkey, fpropentnum, fdataruleid FROM t_perm_userdatarule_prop ")
                .append("WHERE fuserid = ").append(userId).append(" AND fdimtype = '").append(dimType).append("' ")
                .append("AND fdimid IN (").append(dimIdStr).append(") ")
                .append("ORDER BY fdimid, fappid, fentitynum, fpropkey ");

        // 维度 -> 实体节点 -> 规则类型 -> 规则设置
        Map<String, Map<String, Map<String, Map<String, String>>>> result = new HashMap<>(dimIds.size());
        // The result nests dimension key, then entity node id, then a rule section
        // ("pgcache_datarule" or "pgcache_bddatarule"), then the rule setting.
        try {
            // This is reassigned for every row; it is not a cursor across rows.
            String sourceKey = "";
            // 权限项数据规则
            try (DataSet dataRuleDs = DB.queryDataSet("queryUserAssignDimDataRule", DBRoute.permission, dataRuleSql.toString())) {
                while (dataRuleDs.hasNext()) {
                    Row row = dataRuleDs.next();
                    long dimId = row.getLong(1);
                    String appId = row.getString(2);
                    String entityNum = row.getString(3);
                    String permItermId = row.getString(5);
                    Long dataRuleId = row.getLong(6);
                    sourceKey = dimType + "|" + dimId;
                    // The node id has the form "entity#<entityNum>@<appId>". For example, entity
                    // "e1" in app "a1" gives "entity#e1@a1".
                    String nodeId = "entity#" + entityNum + '@' + appId;
                    Map<String, Map<String, Map<String, String>>> entitySettingMap = result.computeIfAbsent(sourceKey,
                            j -> new HashMap<>(16));
                    Map<String, Map<String, String>> dataRuleSetting = entitySettingMap.computeIfAbsent(nodeId,
                            k -> new HashMap<>(16));
                    Map<String, String> dataRuleSettingMap = dataRuleSetting.computeIfAbsent("pgcache_datarule",
                            l -> new HashMap<>(16));
                    // The map is keyed by permission item id, so a later row for the same item in
                    // the same entity overwrites the earlier rule id.
                    dataRuleSettingMap.put(permItermId, String.valueOf(dataRuleId));
                }
            }

            // 基础资料属性数据规则
            Map<String, String> bdDataRuleSettingMap = new HashMap<>(16);
            try (DataSet bdDataRuleDs = DB.queryDataSet("queryUserAssignDimBdDataRule", DBRoute.permission, bdDataRuleSql.toString())) {
                while (bdDataRuleDs.hasNext()) {
                    Row row = bdDataRuleDs.next();
                    long dimId = row.getLong(1);
                    String appId = row.getString(2);
                    String entityNum = row.getString(3);
                    String propKey = row.getString(4);
                    String propEntity = row.getString(5);
                    long dataRuleId = row.getLong(6);
                    sourceKey = dimType + "|" + dimId;
                    String nodeId = "entity#" + entityNum + '@' + appId;
                    Map<String, Map<String, Map<String, String>>> entitySettingMap = result.computeIfAbsent(sourceKey,
                            j -> new HashMap<>(16));
                    Map<String, Map<String, String>> dataRuleSetting = entitySettingMap.computeIfAbsent(nodeId,
                            k -> new HashMap<>(16));
                    bdDataRuleSettingMap = dataRuleSetting.computeIfAbsent("pgcache_bddatarule", l -> new HashMap<>(16));
                    // Each value packs the property key, the property entity and the rule id, so
                    // key "p" on entity "e" with rule 7 becomes "p|e|7".
                    bdDataRuleSettingMap.put(propKey, propKey + "|" + propEntity + "|" + dataRuleId);
                }
            }
            return result;
        } catch (Exception e) {
            // Any query or read failure, checked or not, leaves this method as an unchecked
            // exception.
            throw new RuntimeException(e);
        }
    }

    private void initDataPermTree(String dimType, Long dimId) {

        // 初始化左树
        String sourceKey = dimType + "|" + dimId;
        // This holds the function tree data that buildFuncPermRightTree cached for this dimension.
        // Null means that tree has not been built for this dimension on this page yet.
        String dataSource = this.getPageCache().getBigObject(sourceKey);

        boolean showNum = (boolean) this.getModel().getValue("shownum");

        Map<String, Map<String, String>> assignPermOriInfoMap = getAssignPermCacheUtil().getAssignPermOriInfoMap();
        Map<String, Map<String, String>> assignPermCurInfoMap = getAssignPermCacheUtil().getAssignPermCurInfoMap();

        // Building the right function tree here caches the tree data, so the read just below finds
        // it instead of null.
        if (dataSource == null) {
            TreeView tv = this.getControl("tree_allfunctionperm");
            this.funcPermTreeUtil.initFuncPermLeftTree(tv, dimType, showNum);

            // 初始化右树
            this.initFuncPermRightTree(assignPermOriInfoMap, assignPermCurInfoMap, dimType, dimId);
        }

        // This reads the page cache again rather than using dataSource, because the block above
        // may have just filled it.
        Map<String, Map<String, List<String>>> dataResource = SerializationUtils
                .fromJsonString(this.getPageCache().getBigObject(sourceKey), Map.class);

        // 初始化数据权限右树
        TreeView tv = this.getControl("tree_dataperm");
        // Nodes from the previously selected dimension are removed before the tree is rebuilt.
        tv.deleteAllNodes();
        TreeNode rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAllreadyAssignDesc());
        rootNode.setIsOpened(true);

        try {
            // The request thread waits 500 ms before the root is added. If the wait is
            // interrupted, the interruption is logged and building continues.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            logger.warn("UserDirectAssignPermMultiPlugin.initDataPermTree sleep err.", e);
        }
        tv.addNode(rootNode);

        // 生成云和子节点
        this.funcPermTreeUtil.createCloudNodes(rootNode, dataResource, showNum);

        // 默认隐藏过滤面板
        this.clearDataPermFilterGrid();
        // The filter grid is cleared and hidden on every rebuild, so no filter from another
        // dimension stays visible.
        this.getView().setVisible(false, "filtergrid_dataperm");

        Map<String, String> oriDataPermMap = assignPermOriInfoMap.get("tree_dataperm");
        Set<String> hasLoadedFieldPermDim = oriDataPermMap.keySet();
        // The tree is redrawn on every call, but the database load below runs only once per
        // dimension key, because loadDataPerm always adds the key to the original map.
        if (hasLoadedFieldPermDim.contains(sourceKey)) {
            return;
        }

        // 查询用户分配数据权限，初始化原始数据和当前数据
        List<Long> dimIds = new ArrayList<>(10);
        dimIds.add(dimId);

        // Only the original map is passed; loadDataPerm reads the current map from the cache util
        // itself.
        this.loadDataPerm(assignPermOriInfoMap, null, dimType, dimIds);
    }

    private void loadDataPerm(Map<String, Map<String, String>> assignPermOriInfoMap, Map<String, Map<String, String>> assignPermCurInfoMap,
                              String dimType, List<Long> dimIds) {
        // 查询用户分配权限，初始化原始数据和当前数据
        if (assignPermOriInfoMap == null) {
            assignPermOriInfoMap = getAssignPermCacheUtil().getAssignPermOriInfoMap();
        }
        if (assignPermCurInfoMap == null) {
            assignPermCurInfoMap = getAssignPermCacheUtil().getAssignPermCurInfoMap();
        }
        Map<String, String> oriDataPerm = assignPermOriInfoMap.get("tree_dataperm");
        Map<String, String> curDataPerm = assignPermCurInfoMap.get("tree_dataperm");

        // Unlike the other loaders, keys here are "dimId|dataPermId", not "dimType|dimId".
        Map<String, Map<String, String>> dataPemData = this.queryUserAssignDimDataPerm(dimType, dimIds);

        for (Map.Entry<String, Map<String, String>> entry : dataPemData.entrySet()) {
            String key = entry.getKey();
            String[] info = key.split("\\|");
            // info[0] is the dimension id, so "100|555" gives 100.
            Long dimId = Long.valueOf(info[0]);

            Set<String> oriDataPermDetail = new HashSet<>(50);
            Map<String, String> value = entry.getValue();
            for (Map.Entry<String, String> detailEntry : value.entrySet()) {
                String nodeId = detailEntry.getKey();
                // The result is read as the app id at index 0 and the entity number at index 1.
                String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
                String appId = nodeInfoArr[0];
                String entityNum = nodeInfoArr[1];
                String rule = detailEntry.getValue();
                // The original copy is a set of "appId|entityNum|rule" strings, while the current
                // copy below keeps the node-id-to-rule map. The two are stored in different
                // shapes.
                oriDataPermDetail.add(appId + "|" + entityNum + "|" + rule);
            }

            oriDataPerm.put(dimType + "|" + dimId, SerializationUtils.toJsonString(oriDataPermDetail));
            curDataPerm.put(dimType + "|" + dimId, SerializationUtils.toJsonString(value));
            dimIds.remove(dimId);
        }

        // 对没有配置数据权限的维度，设置空数据
        for (Long dimId : dimIds) {
            // Matching the shapes above, an empty set goes to the original map and an empty map to
            // the current map.
            oriDataPerm.put(dimType + "|" + dimId, SerializationUtils.toJsonString(new HashSet<>(16)));
            curDataPerm.put(dimType + "|" + dimId, SerializationUtils.toJsonString(new HashMap<>(16)));
        }
        getAssignPermCacheUtil().putAssignPermOriInfoMap(assignPermOriInfoMap);
        getAssignPermCacheUtil().putAssignPermCurInfoMap(assignPermCurInfoMap);
    }

    private Map<String, Map<String, String>> queryUserAssignDimDataPerm(String dimType, List<Long> dimIds) {
        String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType);
        // Only the SQL uses the mapped dimension type. loadDataPerm still builds its keys from the
        // caller's dimType.
        dimType = suitableDimType[0];
        Long userId = (Long) this.getModel().getValue("user_id");
        StringBuilder dimIdStr = new StringBuilder();
        for (Long dimId : dimIds) {
            dimIdStr.append(dimId).append(",");
        }
        dimIdStr.deleteCharAt(dimIdStr.length() - 1);

        // Rows are ordered by dimension, so each dimension's rows arrive together. The grouping
        // loop below depends on that order.
        StringBuilder sql = new StringBuilder().append(
                "SELECT a.fdatapermid, a.forgid, b.fbizappid, b.fentitytypeid, b.frule FROM t_perm_userdataperm a ")
                .append("LEFT JOIN t_perm_datapermentry b ON a.fdatapermid = b.fid ")
                .append("WHERE a.fuserid = ").append(userId).append(" AND a.fdimtype = '").append(dimType).append("' ")
                .append("AND a.forgid IN (").append(dimIdStr).append(") ")
                .append("ORDER BY a.forgid, b.fbizappid, b.fentitytypeid ");

        // 游标
        long curDimId = -1L;
        // Each group keeps the data permission id from its first row; ids on later rows of the
        // same dimension are not kept.
        String curDataPermId = "";
        Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>(dimIds.size());
        Map<String, String> curDimDataPerm = new HashMap<String, String>(16);
        try (DataSet finalDs = DB.queryDataSet("queryUserAssignDimDataPerm", DBRoute.permission, sql.toString())) {
            while (finalDs.hasNext()) {
                Row row = finalDs.next();
                String dataPermId = row.getString(0);
                long dimId = row.getLong(1);
                String appId = row.getString(2);
                String entityNum = row.getString(3);
                String rule = row.getString(4);

                // curDimId是上一个值
                if (curDimId != dimId) {
                    // 上一个循环的数据
                    if (!CollectionUtils.isEmpty(curDimDataPerm)) {
                        // When the dimension changes, the finished group of the previous dimension
                        // is stored. For example, rows for 100, 100 and then 200 store "100|<first
                        // id>" with two nodes when the first 200 row arrives.
                        result.put(curDimId + "|" + curDataPermId, curDimDataPerm);
                    }

                    curDimDataPerm = new HashMap<String, String>(16);
                    curDataPermId = dataPermId;
                    curDimId = dimId;
                }

                String nodeId = "entity#" + entityNum + '@' + appId;
                // If a dimension has two rows for the same node, the later row's rule wins.
                curDimDataPerm.put(nodeId, rule);
            }

            // 最后一个维度的数据
            if (curDimId != -1 && !CollectionUtils.isEmpty(curDimDataPerm)) {
                // The last group has no following row to trigger the flush, so it is stored here.
                result.put(curDimId + "|" + curDataPermId, curDimDataPerm);
            }
            return result;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void initFuncPermRightTree(Map<String, Map<String, String>> assignPermOriInfoMap,
                                       Map<String, Map<String, String>> assignPermCurInfoMap, String dimType, Long dimId) {
        if (assignPermOriInfoMap == null) {
            assignPermOriInfoMap = this.getAssignPermCacheUtil().getAssignPermOriInfoMap();
        }
        if (assignPermCurInfoMap == null) {
            assignPermCurInfoMap = this.getAssignPermCacheUtil().getAssignPermCurInfoMap();
        }

        Map<String, String> oriPermMap = assignPermOriInfoMap.get("tree_funcperm");
        Map<String, String> curPermMap = assignPermCurInfoMap.get("tree_funcperm");
        String sourceKey = dimType + "|" + dimId;
        List<String> userPermDetailInfos;
        // The current map doubles as a per-dimension cache. A dimension that was loaded and found
        // empty holds "[]", which is not empty text, so it is not queried again.
        String data = curPermMap.get(sourceKey);
        if (StringUtils.isNotEmpty(data)) {
            userPermDetailInfos = SerializationUtils.fromJsonStringToList(data, String.class);
        } else {
            // The query is keyed by "dimType|dimId". A missing entry means no assigned function
            // permissions, which becomes an empty list.
            Map<String, List<String>> queryData = this.queryUserAssignDimPerm(dimType, Lists.newArrayList(dimId));
            userPermDetailInfos = queryData.get(sourceKey);
            if (userPermDetailInfos == null) {
                userPermDetailInfos = new ArrayList<>(10);
            }

            String serialInfo = SerializationUtils.toJsonString(userPermDetailInfos);
            oriPermMap.put(sourceKey, serialInfo);
            // The original and current maps receive identical JSON the first time a dimension is
            // loaded.
            curPermMap.put(sourceKey, serialInfo);

            this.getAssignPermCacheUtil().putAssignPermOriInfoMap(assignPermOriInfoMap);
            this.getAssignPermCacheUtil().putAssignPermCurInfoMap(assignPermCurInfoMap);
        }

        // The tree is rebuilt from the list whether it came from the cache or from the database.
        this.buildFuncPermRightTree(sourceKey, userPermDetailInfos);
    }

    private void buildFuncPermRightTree(String sourceKey, List<String> userPermDetailInfos) {
        // 初始化功能列表树
        TreeView tv = this.getControl("tree_funcperm");
        tv.deleteAllNodes();

        Map<String, Map<String, List<String>>> dataResource = new HashMap<String, Map<String, List<String>>>(16);

        TreeNode rootNode;
        if (!CollectionUtils.isEmpty(userPermDetailInfos)) {
            // processData turns the flat permission strings into tree data grouped by cloud. The
            // root is opened only when there is something under it.
            this.funcPermTreeUtil.processData(false, dataResource, userPermDetailInfos);
            rootNode = ConstantsHelper.getTreeRootNode(true, ConstantsHelper.getAllreadyAssignDesc());
            rootNode.setIsOpened(true);
        } else {
            rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAllreadyAssignDesc());
        }
        tv.addNode(rootNode);
        boolean showNum = (boolean) this.getModel().getValue("shownum");
        // After the nodes are created, the tree data is cached in the page cache under the source
        // key. An empty list still caches "{}", so later reads of that key are not null.
        this.funcPermTreeUtil.createCloudNodes(rootNode, dataResource, showNum);

        // 缓存树数据
        this.getPageCache().putBigObject(sourceKey, SerializationUtils.toJsonString(dataResource));
    }

    private void initFieldPermTree(String dimType, Long dimId) {
        // 初始化左树
        String sourceKey = dimType + "|" + dimId;
        // A null value means this page has not yet built function tree data for this dimension.
        String dataSource = this.getPageCache().getBigObject(sourceKey);

        boolean showNum = (boolean) this.getModel().getValue("shownum");

        Map<String, Map<String, String>> assignPermOriInfoMap = this.getAssignPermCacheUtil().getAssignPermOriInfoMap();
        Map<String, Map<String, String>> assignPermCurInfoMap = this.getAssignPermCacheUtil().getAssignPermCurInfoMap();

        // Only the left tree depends on the cache. The right function tree is rebuilt below on
        // every call, unlike in initDataPermTree.
        if (dataSource == null) {
            TreeView allFuncTv = this.getControl("tree_allfunctionperm");
            this.funcPermTreeUtil.initFuncPermLeftTree(allFuncTv, dimType, showNum);
        }

        // 初始化右树
        this.initFuncPermRightTree(assignPermOriInfoMap, assignPermCurInfoMap, dimType, dimId);

        // 初始化字段权限树
        Map<String, Map<String, List<String>>> dataResource = SerializationUtils.fromJsonString(this.getPageCache().getBigObject(sourceKey), Map.class);

        // The field tree is drawn from the same cached tree data as the function tree.
        TreeView tv = this.getControl("tree_fieldperm");
        tv.deleteAllNodes();
        TreeNode rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAllreadyAssignDesc());
        rootNode.setIsOpened(true);

        try {
            // The same 500 ms pause as the data tree, with the same handling of an interrupt.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            logger.warn("UserDirectAssignPermMultiPlugin.initFieldPermTree sleep err.", e);
        }
        tv.addNode(rootNode);

        // 生成云和子节点
        this.funcPermTreeUtil.createCloudNodes(rootNode, dataResource, showNum);

        // 清空字段栏
        getModel().deleteEntryData("entryentity_fps_sensitive");
        // These three entry grids and the field tab are emptied and hidden, so fields shown for
        // the previous node do not remain.
        getModel().deleteEntryData("entryentity_fps");
        getModel().deleteEntryData("fieldperm_entry");
        // 默认隐藏字段面板
        this.getView().setVisible(false, "tab_fieldperm");

        Map<String, String> oriFieldPermMap = assignPermOriInfoMap.get("tree_fieldperm");
        Set<String> hasLoadedFieldPermDim = oriFieldPermMap.keySet();
        // The field permissions of a dimension are queried only once per page; later calls just
        // redraw the tree.
        if (hasLoadedFieldPermDim.contains(sourceKey)) {
            return;
        }


        // 查询用户分配字段权限，初始化原始数据和当前数据
        List<Long> dimIds = new ArrayList<>(10);
        dimIds.add(dimId);
        // Both maps are passed, so loadFieldPerm writes into the same instances this method read.
        this.loadFieldPerm(assignPermOriInfoMap, assignPermCurInfoMap, dimType, dimIds);
    }

    private void loadFieldPerm(Map<String, Map<String, String>> assignPermOriInfoMap,
                               Map<String, Map<String, String>> assignPermCurInfoMap, String dimType, List<Long> dimIds) {

        // 查询用户分配权限，初始化原始数据和当前数据
        if (assignPermOriInfoMap == null) {
            assignPermOriInfoMap = getAssignPermCacheUtil().getAssignPermOriInfoMap();
        }
        if (assignPermCurInfoMap == null) {
            assignPermCurInfoMap = getAssignPermCacheUtil().getAssignPermCurInfoMap();
        }
        Map<String, String> oriFieldPerm = assignPermOriInfoMap.get("tree_fieldperm");
        Map<String, String> curFieldPerm = assignPermCurInfoMap.get("tree_fieldperm");

        // Keys are "dimType|dimId" and each value nests entity node, then field section, then
        // field settings.
        Map<String, Map<String, Map<String, Map<String, String>>>> fieldPemData = this.queryUserAssignDimFieldPerm(dimType, dimIds);

        for (Map.Entry<String, Map<String, Map<String, Map<String, String>>>> entry : fieldPemData.entrySet()) {
            String sourceKey = entry.getKey();
            String[] arr = sourceKey.split("\\|");
            Long dimId = Long.valueOf(arr[1]);
            Map<String, Map<String, Map<String, String>>> dimCurfp = entry.getValue();
            String serialStr = SerializationUtils.toJsonString(dimCurfp);
            oriFieldPerm.put(sourceKey, serialStr);
            curFieldPerm.put(sourceKey, serialStr);
            // Handled dimensions are removed from the list, so only dimensions without field
            // permissions receive the empty placeholders below.
            dimIds.remove(dimId);
        }

        // 对没有配置字段权限的维度，设置空数据
        for (Long dimId : dimIds) {
            // The placeholder for a dimension without field permissions is an empty set in the
            // original map but an empty map in the current map.
            oriFieldPerm.put(dimType + "|" + dimId, SerializationUtils.toJsonString(new HashSet<>(16)));
            curFieldPerm.put(dimType + "|" + dimId, SerializationUtils.toJsonString(new HashMap<>(16)));
        }
        getAssignPermCacheUtil().putAssignPermOriInfoMap(assignPermOriInfoMap);
        getAssignPermCacheUtil().putAssignPermCurInfoMap(assignPermCurInfoMap);
    }

}
