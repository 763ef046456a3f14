/*
 * Builds and lazily expands a function-permission tree in a TreeView with four levels: cloud, app,
 * entity (form) and permission item. The constructor stores three JSON lookups in the page cache:
 * entity-to-app, entity design info and system-cloud apps. The DataSet converters and
 * addPermItemNode read those back. initTree/addCloudNode create the root and its cloud nodes. Once
 * initListener registers this object, queryTreeNodeChildren routes each expanded node by its id
 * suffix to addAppNode, addEntityNode or addPermItemNode. searchAllFuncPermTreeByText instead
 * rebuilds the whole tree in one pass from a text match, and every path drops rows through SQL
 * filters, show/hide maps, blacklists and a user-type app set.
 */
package kd.bos.permission.formplugin.util;

import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormConfig;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.framework.gray.GrayStrategy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.CloudHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.IndustryHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.PermGrayHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.model.CheckPermObj;
import kd.bos.permission.cache.model.permbase.Cloud;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.formplugin.enumeration.PermTreeLevel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;
import kd.bos.util.StringUtils;

public class AllFuncPermTreeUtil implements TreeNodeQueryListener {
    /**
     * Resource project key passed to every ResManager.loadKDString call in this class.
     */
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";
    private static final String ISSHOWNUM = "isShowNum";
    private static final Log logger = LogFactory.getLog(AllFuncPermTreeUtil.class);
    /**
     * Node id formats built and parsed throughout: root "root#FIRST", cloud "cloudId#cloud", app
     * "appId#app", entity "entId|entNum@appId#entity", permission item
     * "formNum|permItemId@appId#permItem". The parsers split on the first '|', '@' and '#', so ids
     * and numbers must not contain these characters before their intended position.
     */
    public static final String ID_ROOTNODE = "root#FIRST";
    /**
     * Suffixes appended to raw ids; queryTreeNodeChildren looks for them to decide which child
     * level to load.
     */
    public static final String NODESUFFIX_FIRST = "#" + PermTreeLevel.FIRST;
    public static final String NODESUFFIX_CLOUD = "#cloud";
    public static final String NODESUFFIX_APP = "#app";
    public static final String NODESUFFIX_ENTITY = "#entity";
    public static final String NODESUFFIX_PERMITEM = "#permItem";
    private static final String FIELD_APP_MASTERID = "app_masterid";

    /**
     * Page-cache key holding the id of the user being assigned permissions; appendUserType and the
     * gray-release helpers read it under this same literal.
     */
    @Deprecated
    public static final String TO_BE_ASSIGNED_USER_ID = "to_be_assigned_user_id";
    /**
     * Marker key that getIfSkipMap adds to a show/hide map when the map was rebuilt from the page
     * cache rather than created empty.
     */
    private static final String FLAG_HASLOADEDFROMCACHE = "flag_hasLoadedFromCache";
    /**
     * Page-cache keys of JSON lists of form numbers: the first restricts entity queries to the
     * listed forms, the second excludes the listed forms.
     */
    private static final String CACHE_SHOW_FORMNUMS = "cache_show_formnums";
    private static final String CACHE_NOTSHOW_FORMNUMS = "cache_notshow_formnums";

    public static final String BASESERVICE_BIZAPPID = "83bfebc8000037ac";

    /**
     * Page-cache key names matching the literals the constructor, the DataSet converters and
     * addPermItemNode use.
     */
    private static final String ENTAPPMAP = "entAppMap";
    private static final String ENTDESIGNMAP = "entDesignMap";
    private static final String CLOUD_BLACK = "cloudBlack";
    private static final String APP_BLACK = "appBlack";

    private TreeView treeView = null;
    private String appNum = null;
    private String dimension = null;
    /**
     * Parameters handed to PermCommonUtil.getFormShowOnTreeStatusMap together with the show/hide
     * map; always holds at least "dimension" and "dimDiffHide" after construction.
     */
    Map<String, Object> myParaMap = null;

    private PermPageCacheUtil permPageCacheUtil = null;

    /**
     * Optional app-id restriction applied in memory to the entity/app DataSet in addCloudNode,
     * addAppNode and addEntityNode; null or empty means no restriction.
     */
    private Set<String> filterAppIds = null;

    /**
     * Optional entity-number restriction applied alongside filterAppIds; null or empty means no
     * restriction.
     */
    private Set<String> filterEntNums = null;

    /**
     * Optional "entNum@appId" pairs used only by addEntityNode, where each pair becomes one OR
     * term of the DataSet filter.
     */
    private Set<String> filterEntKeys = null;

    /**
     * Per-instance memo of product-setting blacklisted form numbers per original app id, filled
     * lazily during search so each app is looked up once per instance.
     */
    private Map<String, List<String>> appAndEntNumsBlackMap = new HashMap<>(8);

    /**
     * Passed as the fourth TreeNode argument of every entity node, the slot that is true for cloud
     * and app nodes and false for permission-item leaves.
     */
    private boolean ifShowPermItemNode = true;

    /**
     * Gate for logDebugInfo; no code in this class changes it, so it stays true.
     */
    private boolean needLogDebugInfo = true;

    private static final String SYS_CLOUD_APP = "SYS_CLOUD_APP";

    /**
     * Returns before String.format when disabled, so the formatting cost is skipped; when enabled
     * the message is formatted before the logger checks its own level.
     */
    private void logDebugInfo(String debugInfo, Object... paramObjs) {
        if (!this.needLogDebugInfo) {
            return;
        }
        this.logger.debug(String.format(debugInfo, paramObjs));
    }


    /**
     * Localized label "function permission" used as the default root text and for the empty-result
     * root after a search.
     */
    public static String getNAME_FUNCPERM() {
        return ResManager.loadKDString("功能权限", "AllFuncPermTreeUtil_0", SYSTEM_TYPE, new Object[0]);
    }

    public static String getDataRuleRootNodeName() {
        return ResManager.loadKDString("全部", "AllFuncPermTreeUtil_1", SYSTEM_TYPE, new Object[0]);
    }

    @Deprecated
    public AllFuncPermTreeUtil(TreeView pTreeView, String pAppNum, String pDimension, boolean pIfShowPermItemNode) {
        this(pTreeView, pAppNum, pDimension, pIfShowPermItemNode, null);
    }

    /**
     * Same as the four-argument constructor, then overrides whether entity nodes are created with
     * the expandable flag set.
     */
    public AllFuncPermTreeUtil(TreeView pTreeView, String pAppNum, String pDimension, boolean pIfShowPermItemNode, Map<String, Object> paraMap) {
        this(pTreeView, pAppNum, pDimension, paraMap);
        this.ifShowPermItemNode = pIfShowPermItemNode;
    }

    @Deprecated
    public AllFuncPermTreeUtil(TreeView pTreeView, String pAppNum, String pDimension) {
        this(pTreeView, pAppNum, pDimension, (Map<String, Object>) null);
    }

    /**
     * Resolves the permission dimension and the tree parameter map, then seeds the page cache with
     * the three lookups the tree-building methods deserialize later.
     */
    public AllFuncPermTreeUtil(TreeView pTreeView, String pAppNum, String pDimension, Map<String, Object> paraMap) {
        this.treeView = pTreeView;
        this.appNum = pAppNum;
        // Picks the first dimension type PermCommonUtil considers suitable, falling back to
        // "DIM_ORG" when the input is null or yields no types.
        if (pDimension == null) {
            this.dimension = "DIM_ORG";
        } else {
            String[] suitableDimType = PermCommonUtil.getSuitableDimType(pDimension);
            if (suitableDimType != null && suitableDimType.length > 0) {
                this.dimension = suitableDimType[0];
            } else {
                this.dimension = "DIM_ORG";
            }
        }

        // Without a caller map, builds defaults; curDimNullShow is "1" only when the raw
        // pDimension counts as an organization dimension, otherwise "0".
        if (null == paraMap) {
            this.myParaMap = new HashMap<>(8);
            this.myParaMap.put("dimension", this.dimension);
            this.myParaMap.put("dimDiffHide", "1");
            boolean isOrgDim = IsoDimHelper.checkOrgDim(pDimension);
            if (!isOrgDim) {
                this.myParaMap.put("curDimNullShow", "0");
            } else {
                this.myParaMap.put("curDimNullShow", "1");
            }
        } else {
            // A caller map is used by reference and filled in place: dimension and dimDiffHide are
            // added only when missing, so values the caller already set are kept.
            this.myParaMap = paraMap;
            if (null == this.myParaMap.get("dimension")) {
                this.myParaMap.put("dimension", this.dimension);
            }
            if (null == this.myParaMap.get("dimDiffHide")) {
                this.myParaMap.put("dimDiffHide", "1");
            }
        }

        // All cache access goes through the view's IPageCache, so the seeded lookups are shared
        // with every other instance on the same page.
        IPageCache pageCache = (IPageCache) pTreeView.getView().getService(IPageCache.class);
        this.permPageCacheUtil = new PermPageCacheUtil(pageCache);

        // entity-app map
        String hasGetEntAppMap = permPageCacheUtil.get("hasGetEntAppMap");

        // The lookup runs only when both the done-flag and the stored JSON are empty; the flag is
        // written after storing, so later instances on the page skip the query.
        if (StringUtils.isEmpty(hasGetEntAppMap)) {
            String entAppMapStr = permPageCacheUtil.getBigObject("entAppMap");

            if (StringUtils.isEmpty(entAppMapStr)) {
                permPageCacheUtil.putBigObject("entAppMap", SerializationUtils.toJsonString(FormHelper.getEntAppMap()));

                permPageCacheUtil.put("hasGetEntAppMap", "1");
            }
        }

        // entity-layout/design mapping
        String hasGetEntDesignMap = permPageCacheUtil.get("hasGetEntDesignMap");

        // With layout permission checking enabled, the design map holds form design info instead
        // of entity design info; entDesignMap2Ds reads either shape through its "id" and "number"
        // keys.
        if (StringUtils.isEmpty(hasGetEntDesignMap)) {
            String entDesignMapStr = permPageCacheUtil.getBigObject("entDesignMap");
            if (StringUtils.isEmpty(entDesignMapStr)) {
                boolean hasEnabledLayoutCheckPerm = PermCommonUtil.hasEnabledLayoutCheckPerm();
                if (hasEnabledLayoutCheckPerm) {
                    permPageCacheUtil.putBigObject("entDesignMap", SerializationUtils.toJsonString(FormHelper.getFormDesignInfo(null)));
                } else {
                    permPageCacheUtil.putBigObject("entDesignMap", SerializationUtils.toJsonString(FormHelper.getEntDesignInfo(null)));
                }

                permPageCacheUtil.put("hasGetEntDesignMap", "1");
            }
        }

        // get all system apps of sys cloud
        String hasGetSysCloudApp = permPageCacheUtil.get("hasGetSysCloudApp");

        // The stored app-id list is what addPermItemNode consults to decide whether an app's
        // permission items are limited by the admin's system permissions.
        if (StringUtils.isEmpty(hasGetSysCloudApp)) {
            String sysCloudApps = permPageCacheUtil.getBigObject("SYS_CLOUD_APP");
            if (StringUtils.isEmpty(sysCloudApps)) {
                permPageCacheUtil.putBigObject("SYS_CLOUD_APP", SerializationUtils.toJsonString(AdminSchemeHelper.queryAllSysApp(false, true)));

                permPageCacheUtil.put("hasGetSysCloudApp", "1");
            }
        }

    }

    public Set<String> getFilterAppIds() {
        return this.filterAppIds;
    }

    public void setFilterAppIds(Set<String> filterAppIds) {
        this.filterAppIds = filterAppIds;
    }

    public Set<String> getFilterEntNums() {
        return this.filterEntNums;
    }

    public void setFilterEntNums(Set<String> filterEntNums) {
        this.filterEntNums = filterEntNums;
    }

    public void setFilterEntKey(Set<String> pFilterEntKeys) {
        this.filterEntKeys = pFilterEntKeys;
    }

    public Set<String> getFilterEntKeys() {
        return this.filterEntKeys;
    }

    /**
     * Must be called for lazy expansion to work; until then queryTreeNodeChildren is never invoked
     * by the view.
     */
    public void initListener() {
        this.treeView.addTreeNodeQueryListener(this);
    }

    public TreeNode createRootNode() {
        return createRootNode(null);
    }

    /**
     * Root node has an empty parent id and the fixed id "root#FIRST"; a null name falls back to
     * the function-permission label.
     */
    public TreeNode createRootNode(String nodeName) {
        if (nodeName == null) {
            nodeName = getNAME_FUNCPERM();
        }
        TreeNode rootNode = new TreeNode("", "root#FIRST", nodeName, true);
        return rootNode;
    }

    /**
     * Maps the app number "BASE" to "1,5" and "SCP" to "3"; any other value returns null, meaning
     * no user-type restriction from the app.
     */
    public static String getUserTypesByAppNum(String pAppNum) {
        if ("BASE".equals(pAppNum)) {
            return "1,5";
        }
        if ("SCP".equals(pAppNum)) {
            return "3";
        }

        return null;
    }

    /**
     * Root is opened and receives cloud nodes for all clouds; it is added to the view only when
     * ifShow is true.
     */
    public TreeNode initTree(boolean ifShow, String rootNodeName) {
        TreeNode rootNode = createRootNode(rootNodeName);
        rootNode.setIsOpened(true);

        addCloudNode(rootNode, null, ifShow);

        return rootNode;
    }

    /**
     * When shown and the given node's text differs from rootNodeName, the node is renamed and
     * re-added as is, skipping the cloud query; otherwise a fresh tree is built.
     */
    public TreeNode initTree(boolean ifShow, String rootNodeName, TreeNode paramTreeNode) {
        if (ifShow && null != paramTreeNode && !paramTreeNode.getText().equals(rootNodeName)) {
            paramTreeNode.setText(rootNodeName);
            this.treeView.addNode(paramTreeNode);
            return paramTreeNode;
        }

        return initTree(ifShow, rootNodeName);
    }

    public TreeNode initTree(boolean ifShow) {
        return initTree(ifShow, null);
    }


    /**
     * Returns the entity-number to show/hide map cached by addCloudNode, or a new empty map;
     * callers treat the string value "false" as hidden.
     */
    public Map<String, String> getIfSkipMap() {
        Map<String, String> ifSkipMap = null;
        String ifSkipMapCacheStr = this.permPageCacheUtil.get("pgcache_EntityCtrlDim");
        if (StringUtils.isEmpty(ifSkipMapCacheStr)) {
            ifSkipMap = new HashMap<>(8);
        } else {
            ifSkipMap = (Map<String, String>) SerializationUtils.fromJsonString(ifSkipMapCacheStr, Map.class);
            ifSkipMap.put("flag_hasLoadedFromCache", "1");
        }

        return ifSkipMap;
    }

    /**
     * Appends app-level SQL conditions in three steps: an optional app-number filter from page
     * parameters, the admin's charge range, and a NOT IN list of excluded apps. showAll skips only
     * the app-number step.
     */
    private void appendAppFilter(StringBuilder sb, boolean showAll) {
        String filterAppNum = this.permPageCacheUtil.get("FormShowParam_appNum");
        if (StringUtils.isNotEmpty(filterAppNum) && !showAll) {
            // A comma list becomes an IN clause; blank items are skipped. Example: "a, b" gives "
            // and app.fnumber in('a','b') ". String.split drops trailing empties, so a skipped
            // blank is never the last item and no dangling comma results.
            if (filterAppNum.contains(",")) {
                String[] filterAppNumArr = filterAppNum.split(",");
                sb.append(" and app.fnumber in(");
                for (int i = 0; i < filterAppNumArr.length; i++) {
                    if (StringUtils.isEmpty(filterAppNumArr[i])) {
                        continue;
                    }
                    sb.append(toSqlStringLiteral(filterAppNumArr[i].trim()));
                    if (i != filterAppNumArr.length - 1) {
                        sb.append(',');
                    }
                }
                sb.append(") ");
            } else {
                // BASE、SCP 不按应用编码过滤
                if (!"BASE".equals(filterAppNum) && !"SCP".equals(filterAppNum)) {
                    sb.append(" and app.fnumber = ").append(toSqlStringLiteral(filterAppNum)).append(' ');
                }
            }
        }

        // The charge range is a JSON id list. Without system authority the system apps are removed
        // first, then every extension app of the remaining apps is added so extensions stay
        // visible.
        String filterAppIdRangeCache = this.permPageCacheUtil.get("pageCache_adminChargeApp");
        if (StringUtils.isNotEmpty(filterAppIdRangeCache)) {
            List<String> filterAppIds = (List<String>) SerializationUtils.fromJsonString(filterAppIdRangeCache, List.class);
            if (filterAppIds != null && !filterAppIds.isEmpty()) {
                boolean enableSysAuthority = PermCommonUtil.isEnableSysAuthority();
                if (!enableSysAuthority) {
                    List<String> allSysAppIds = AdminSchemeHelper.queryAllSysApp(false, false, true);
                    if (allSysAppIds != null && !allSysAppIds.isEmpty()) {
                        filterAppIds.removeAll(allSysAppIds);
                    }
                }

                // Extension apps are looked up for the already-pruned list, so extensions of
                // removed system apps are not added back.
                Map<String, List<String>> allExtAppIds = PermFormCommonUtil.getAllExtAppIds(filterAppIds);

                for (List<String> list : allExtAppIds.values()) {
                    filterAppIds.addAll(list);
                }

                sb.append(" and app.fid in (").append(joinSqlStringLiterals(filterAppIds)).append(") ");
            }
        }

        //运行模式黑名单
        Set<String> notInAppIds = new HashSet<>(8);
        Set<String> appIdsRunModeBlacklist = AppHelper.getAppIdFromBlacklist();
        if (appIdsRunModeBlacklist != null && !appIdsRunModeBlacklist.isEmpty()) {
            notInAppIds.addAll(appIdsRunModeBlacklist);
        }
        // 产品设置项黑名单
        List<String> appIdsBlackListFromStd = PermFormCommonUtil.getAppIdsFromStdBlackList();
        if (!CollectionUtils.isEmpty(appIdsBlackListFromStd)) {
            notInAppIds.addAll(appIdsBlackListFromStd);
        }
        //停用
        Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
        if (disabledAppIds != null && !disabledAppIds.isEmpty()) {
            notInAppIds.addAll(disabledAppIds);
        }
        // HR特殊处理 bos 内不显示
        Set<String> excludeHRAppIds = AppHelper.getExcludeHRAppIds();
        if (excludeHRAppIds != null && !excludeHRAppIds.isEmpty()) {
            notInAppIds.addAll(excludeHRAppIds);
        }

        // Collects run-mode blacklist, product-setting blacklist, disabled apps and excluded HR
        // apps into one set, giving at most one NOT IN clause.
        if (!notInAppIds.isEmpty()) {
            String notInAppIdsStr = String.join("','", notInAppIds);
            sb.append(" and app.fid not in ('").append(notInAppIdsStr).append("')");
        }

    }

    private void appendAppFilter(StringBuilder sb) {
        this.appendAppFilter(sb, false);
    }

    /**
     * Doubles embedded quotes and wraps in quotes. Example: O'Neil becomes 'O''Neil'. A null value
     * becomes the text 'null' through String.valueOf.
     */
    private static String toSqlStringLiteral(String value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * Joins quoted literals with commas; an empty collection yields '' so the surrounding IN ( )
     * is never empty.
     */
    private static String joinSqlStringLiterals(Collection<String> values) {
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(toSqlStringLiteral(value));
        }
        return sb.length() > 0 ? sb.toString() : "''";
    }


    /**
     * Stores a "cloudId#cloud" to sequence map in the page cache once. It returns without caching
     * when the cache already has it or no clouds exist, so an empty result is retried on the next
     * call.
     */
    private void generateCloudSeqCache() {
        String cloudSeqCache = this.permPageCacheUtil.get("pgcache_cloudseq");
        if (StringUtils.isNotEmpty(cloudSeqCache)) {
            return;
        }

        Map<String, Integer> cloudSeqMap = new HashMap<>(8);

        DynamicObjectCollection bizClouds = BizCloudServiceHelp.getAllBizClouds();

        // With nothing cached here, the early return leaves "pgcache_cloudseq" unset.
        if (bizClouds == null || bizClouds.isEmpty()) {
            return;
        }

        for (DynamicObject bizCloud : bizClouds) {
            Integer cloudSeq = bizCloud.getInt("sequence");
            String id = bizCloud.getString("id") + "#cloud";
            cloudSeqMap.put(id, cloudSeq);
        }

        this.permPageCacheUtil.put("pgcache_cloudseq", SerializationUtils.toJsonString(cloudSeqMap));
    }

    /**
     * Appends an OR group that keeps apps whose comma-separated fusertype contains any wanted
     * type, taken from the app number and the assigned user's type.
     */
    private void appendUserType(StringBuilder sb) {
        String userTypes = getUserTypesByAppNum(this.appNum);

        String userIdStr = this.permPageCacheUtil.get("to_be_assigned_user_id");
        String toBeAssignUser_Types = "";
        if (StringUtils.isNotEmpty(userIdStr)) {
            DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(userIdStr), "bos_user", "usertype");
            if (user != null) {
                toBeAssignUser_Types = user.getString("usertype");
            }
        }

        // Combines both sources. Example: appNum "BASE" with user type "2" gives "1,5,2"; with no
        // user it gives "1,5," and split drops the empty tail.
        if (StringUtils.isEmpty(userTypes)) {
            userTypes = toBeAssignUser_Types;
        } else {
            userTypes = userTypes + "," + toBeAssignUser_Types;
        }

        if (userTypes != null && StringUtils.isNotEmpty(userTypes)) {
            sb.append(" and (");
            // Each type t matches fusertype equal to t, starting with "t,", ending with ",t" or
            // containing ",t,", so "1" does not match an element "11".
            String[] arrUserType = userTypes.split(",");
            for (int i = 0; i < arrUserType.length; i++) {
                String userType = arrUserType[i];
                if (i != 0) {
                    sb.append(" or ");
                }
                sb.append(" app.fusertype = '").append(userType).append("' ").append(" or app.fusertype like '").append(userType).append(",%' ").
                        append(" or app.fusertype like '%,").append(userType).append("' ").
                        append(" or app.fusertype like '%,").append(userType).append(",%' ");
            }

            sb.append(')');
        }
    }

    /**
     * Expansion callback. The part before the first '#' is the raw id of the expanded node, which
     * becomes the key for loading its children; root and permission-item ids load nothing.
     */
    public void queryTreeNodeChildren(TreeNodeEvent e) {
        if (e.getNodeId() == null) {
            return;
        }
        String nodeId = e.getNodeId().toString();
        // Every node id reaching this line must contain '#'. For "E1|bd_x@A1#entity" this yields
        // "E1|bd_x@A1".
        String parentId = nodeId.substring(0, nodeId.indexOf('#'));
        // Suffixes are checked cloud, app, then entity, and each must occur after position 0.
        if (nodeId.indexOf(NODESUFFIX_CLOUD) > 0) {
            addAppNode(parentId, null);
        } else if (nodeId.indexOf(NODESUFFIX_APP) > 0) {
            addEntityNode(parentId);
        } else if (nodeId.indexOf(NODESUFFIX_ENTITY) > 0) {
            addPermItemNode(parentId);
        }
    }

    /**
     * Returns the text between the first '|' and the first '@', or null if either is missing.
     * Example: "E1|bd_x@A1#entity" gives "bd_x".
     */
    public static String getEntityNumFromNodeId(String nodeId) {
        String result = null;
        if (StringUtils.isEmpty(nodeId)) {
            return null;
        }
        if (nodeId.indexOf('|') == -1 || nodeId.indexOf('@') == -1) {
            return null;
        }
        result = nodeId.substring(nodeId.indexOf('|') + 1, nodeId.indexOf('@'));
        return result;
    }

    /**
     * Returns the text between the first '@' and the first '#'. Example: "E1|bd_x@A1#entity" gives
     * "A1".
     */
    public static String getAppIdFromNodeId(String nodeId) {
        String result = null;
        if (StringUtils.isEmpty(nodeId)) {
            return null;
        }
        if (nodeId.indexOf('@') == -1 || nodeId.indexOf('#') == -1) {
            return null;
        }

        result = nodeId.substring(nodeId.indexOf('@') + 1, nodeId.indexOf('#'));
        return result;
    }

    /**
     * Falls back to the cloud number when no localized name exists; otherwise gives "Name(num)" or
     * just "Name" depending on isShowNum.
     */
    private String getCloudName(String cloudId, String cloudNum, Map<String, String> allCloudIdNameMap, boolean isShowNum) {
        String result = "";
        String cloudName = allCloudIdNameMap.get(cloudId);
        if (StringUtils.isEmpty(cloudName)) {
            result = cloudNum;
        } else {
            if (isShowNum) {
                result = cloudName + "(" + cloudNum + ")";
            } else {
                result = cloudName;
            }
        }

        return result;
    }

    /**
     * Resolves the app id to its number, then to AppInfo. An unknown id returns the id itself, and
     * a missing AppInfo or empty name returns the number. Only a real name gets the "(num)"
     * suffix.
     */
    private String getAppName(String appId, Map<String, String> allAppIdNumberMap, Map<String, AppInfo> allAppInfo, boolean isShowNum) {
        String orgnlAppNum = allAppIdNumberMap.get(appId);

        if (StringUtils.isEmpty(orgnlAppNum)) {
            return appId;
        }

        AppInfo appInfo = allAppInfo.get(orgnlAppNum);
        String appName = "";
        if (appInfo != null) {
            appName = appInfo.getName().getLocaleValue();
            if (StringUtils.isEmpty(appName)) {
                appName = orgnlAppNum;
            } else {
                if (isShowNum) {
                    appName = appName + "(" + orgnlAppNum + ")";
                }
            }
        } else {
            appName = orgnlAppNum;
        }

        return appName;
    }

    /**
     * True only when the cached "isShowNum" value parses as true, ignoring case.
     */
    private boolean getIsShowNumFlag() {
        return this.permPageCacheUtil.get("isShowNum") != null && Boolean.parseBoolean(this.permPageCacheUtil.get("isShowNum"));
    }

    /**
     * Produces rows of entd_id, entd_num and fname for forms matching searchText, using one of two
     * sources depending on whether layout permission checking is enabled.
     */
    private DataSet getEntDSForSearch(String searchText, boolean isShowNum) {
        boolean hasEnabledLayoutCheckPerm = PermCommonUtil.hasEnabledLayoutCheckPerm();

        if (hasEnabledLayoutCheckPerm) {
            Map<String, String[]> allRuntimeFormNumNameMap = FormHelper.getAllRuntimeFormName(false);

            List<String[]> searchResultList = new ArrayList<>(8);

            // Layout mode scans every runtime form in memory. Entries need at least name and id in
            // the value array, and unnamed forms are skipped.
            for (Map.Entry<String, String[]> entry : allRuntimeFormNumNameMap.entrySet()) {
                String formNum = entry.getKey();
                String[] arrFormInfo = entry.getValue();
                if (arrFormInfo == null || arrFormInfo.length < 2) {
                    continue;
                }
                String formName = arrFormInfo[0];
                String formId = arrFormInfo[1];
                if (StringUtils.isEmpty(formName)) {
                    continue;
                }
                // The match is a case-sensitive substring test, on the form number when numbers
                // are shown and on the form name otherwise.
                if (isShowNum) {
                    if (formNum.contains(searchText)) {
                        searchResultList.add(new String[]{formId, formNum, formName});
                    }
                } else {
                    if (formName.contains(searchText)) {
                        searchResultList.add(new String[]{formId, formNum, formName});
                    }
                }
            }

            Algo algo = Algo.create("AllFuncPermTreeUtil.getEntDSForSearch");
            List<Field> permFields = new ArrayList<>(2);
            permFields.add(new Field("entd_id", DataType.StringType));
            permFields.add(new Field("entd_num", DataType.StringType));
            permFields.add(new Field("fname", DataType.StringType));
            RowMeta rowMeta = new RowMeta(permFields.toArray(new Field[0]));
            DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);

            for (String[] searchArr : searchResultList) {
                builder.append(new Object[]{searchArr[0], searchArr[1], searchArr[2]});
            }

            return builder.build();
        }

        // Entity mode queries runtime entities matching the text, then keeps only design entities
        // among those numbers that are not ReportQueryListModel.
        DataSet entDsOfRuntime = FormHelper.getEntDsOfRuntime(searchText, isShowNum);

        // The name map is built from a copy, leaving entDsOfRuntime itself available for the join
        // below.
        Map<String, String> entNumNameMapOfRuntime = FormHelper.getEntNumNameMapOfRuntime(searchText, isShowNum, entDsOfRuntime.copy());

        DataSet entDsOfDesign = FormHelper.getEntDsOfDesign(null, isShowNum, false,
                "0", null, Sets.newHashSet("ReportQueryListModel"),
                null, entNumNameMapOfRuntime.keySet());

        // Joining runtimeEntId to designEntNum renames the columns to entd_id, entd_num and fname
        // so both branches return the same shape.
        DataSet resultDS = entDsOfRuntime.join(entDsOfDesign).on("runtimeEntId", "designEntNum")
                .select(new String[]{"runtimeEntName as fname"},
                        new String[]{"designEntId as entd_id", "designEntNum as entd_num"}).finish();

        return resultDS;
    }

    /**
     * Rebuilds the whole tree for a text search: cloud, app and entity nodes are created and
     * expanded at once. It returns the new root, or null after a tip when the text is rejected.
     */
    public TreeNode searchAllFuncPermTreeByText(String searchText, List<String> filterAppIdList) {
        boolean isShowNum = getIsShowNumFlag();

        // On rejected text the cached search-mode flag is cleared so the page does not stay in
        // search mode.
        if (!SqlUtil.checkSearchText(searchText)) {
            this.treeView.getView().showTipNotification(ResManager.loadKDString("搜索中存在非法字符（%，'）或全部为_。", "AllFuncPermTreeUtil_2", SYSTEM_TYPE, new Object[0]));
            String isSearchMode = this.permPageCacheUtil.get("isSearchMode");
            if ("true".equals(isSearchMode)) {
                this.permPageCacheUtil.remove("isSearchMode");
            }

            return null;
        }

        String langStr = RequestContext.get().getLang().name();

        String rootNodeName = null;
        String filterAppIds = null;
        StringBuilder filterAppIdsBuilder = new StringBuilder();
        //存在应用过滤条件
        if (!CollectionUtils.isEmpty(filterAppIdList)) {
            //分配范围查询为全部
            if (filterAppIdList.contains("FIRST")) {
                // A "FIRST" entry means the whole range is selected: the root is labelled "All"
                // and no app-id filter is added.
                rootNodeName = ResManager.loadKDString("全部", "AllFuncPermTreeUtil_1", SYSTEM_TYPE, new Object[0]);
            } else {
                // Otherwise the ids become a quoted list. Example: ["A1","A2"] gives ('A1','A2').
                filterAppIdsBuilder.append('(');
                for (int i = 0; i < filterAppIdList.size(); i++) {
                    filterAppIdsBuilder.append(toSqlStringLiteral(filterAppIdList.get(i)));
                    if (i != (filterAppIdList.size() - 1)) {
                        filterAppIdsBuilder.append(',');
                    }
                }
                filterAppIdsBuilder.append(')');
                filterAppIds = filterAppIdsBuilder.toString();
            }

        }

        // The data-rule tree always uses the assignment-object label, overriding both the default
        // and the "All" root names.
        String curTreeViewKey = this.treeView.getKey();
        if ("tree_datarule".equals(curTreeViewKey)) {
            rootNodeName = ConstantsHelper.getAssignObj();
        }

        String algoKeyPrefix = this.getClass().getName() + ".searchAllFuncPermTreeByText.";

        DataSet appEntPermItemDs = null,
                entDS = null,
                appEntPermItemDS2 = null,
                cloudAppDS = null,
                finalDS = null;
        try {
            {
                // Text-matched forms first, so the joins below only carry entities that passed the
                // search.
                entDS = getEntDSForSearch(searchText, isShowNum);

                appEntPermItemDs = entAppMap2Ds();

                // Joins the entity-to-app pairs on entity id, giving one row per matched form per
                // owning app.
                appEntPermItemDS2 = appEntPermItemDs
                        .join(entDS).on("funcperm_entid", "entd_id")    //名称过滤
                        .select(new String[]{"burf_appid"}, new String[]{"entd_num", "entd_id", "fname"}).finish();

                // Deployed apps with their cloud; the localized cloud name comes from a left join,
                // so clouds without a translation still appear with a null name.
                StringBuilder sbSql = new StringBuilder(1300)
                        .append("select cloud.fid cloud_id,cloud.fnumber cloud_num, cloudl.fname cloud_name, cloud.fseq cloud_seq, ")
                        .append(" app.FID app_id, app.fnumber app_num, app.fmasterid AS app_masterid ")
                        .append(" from t_meta_bizapp app ")
                        .append(" INNER JOIN t_meta_bizcloud cloud ON (cloud.FID = app.FBIZCLOUDID) ")
                        .append(" LEFT JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = cloud.FID AND cloudl.FLOCALEID = ?)")
                        .append(" WHERE ")
                        .append(" app.fdeploystatus = '2' ");
                appendCloudFilter(sbSql);

                // Only the locale is a bound parameter; the cloud and app filters are appended as
                // literals, so no extra placeholders are added.
                Object[] params = new Object[]{langStr};
                if (StringUtils.isNotEmpty(filterAppIds)) {
                    sbSql.append(" AND app.fId IN ")
                            .append(filterAppIds);
                }

                appendAppFilter(sbSql);

                // Runs against the metadata route; the key prefix names the DataSet for the algo
                // engine.
                cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS",
                        DBRoute.meta,
                        sbSql.toString(),
                        params);

                // The final rows carry entity and app ids plus cloud columns, the shape
                // getGrayInfoDataSetForSearch copies when it adds gray rows.
                finalDS = appEntPermItemDS2
                        .join(cloudAppDS).on("burf_appid", "app_id")
                        .select(new String[]{"entd_num", "entd_id", "fname"},
                                new String[]{"cloud_id", "cloud_name", "cloud_num", "app_masterid", "app_id", "app_num"}).finish();


                // Appends rows for gray-release forms whose caption matches the text and whose app
                // is in the user's gray groups.
                finalDS = addGrayInfoToDSForSearch(finalDS, searchText);
            }
            {
                // Clears the view before adding the new root so stale nodes from an earlier tree
                // or search do not remain.
                this.treeView.deleteAllNodes();
                TreeNode rootNode = createRootNode(rootNodeName);
                String rootNodeId = rootNode.getId();
                this.treeView.addNode(rootNode);

                Set<Object> cloudIds = new HashSet<>(8);
                Set<Object> appIds = new HashSet<>(8);

                boolean isEnableProductSetting = PermCommonUtil.isEnableProductSetting();

                Map<String, AppInfo> allAppInfo = AppMetadataCache.getAllAppInfo();

                // The show/hide map is updated in place by PermCommonUtil using the tree
                // parameters before any row is tested.
                Map<String, String> ifControlMap = getIfSkipMap();
                PermCommonUtil.getFormShowOnTreeStatusMap(this.myParaMap, ifControlMap);

                Map<String, Set<String>> runModeBlackList_AppEntMap = PermCommonUtil.getRunModeBlackList_AppEntMap();
                Set<String> matchUserTypeAppIds = getMatchUserTypeAppIds();
                Map<String, String> extAppAndOrgnlAppRel = AppHelper.getExtAppAndOrgnlAppRel();

                // The not-show list is extended with the admin-group forms unless the admin-group
                // menu flag allows them.
                String strNotShowFormNums = this.permPageCacheUtil.get("cache_notshow_formnums");
                List<String> formnums = null;
                if (StringUtils.isNotEmpty(strNotShowFormNums)) {
                    formnums = (List<String>) SerializationUtils.fromJsonString(strNotShowFormNums, List.class);
                }
                // 是否对非安全管理员开放 自助分类管理 菜单
                String adminGroupMenuShowOnTree = this.permPageCacheUtil.get("adminGroupMenuShowOnTree");
                Set<String> notshow_formnums = adminGroupMenuCannot2NormalUser(formnums, adminGroupMenuShowOnTree);

                Map<String, String> allCloudIdNameMap = CloudHelper.getAllCloudIdNameMap();
                Map<String, String> allAppIdNumberMap = AppHelper.getAllAppIdNumberMap();
                Map<String, Cloud> cloudMap = CloudHelper.getCloudMap(null);
                // Each row is filtered in order: app id present, mapped to its original app and
                // allowed by user type, shown, not excluded, not product-blacklisted. Then cloud
                // and app are resolved and the node is placed.
                while (finalDS.hasNext()) {
                    Row row = finalDS.next();

                    String entityNum = row.getString("entd_num");

                    String tempAppId = row.getString("app_id");
                    if (StringUtils.isEmpty(tempAppId)) {
                        continue;
                    }

                    // Extension app ids are replaced with their original app id so extensions and
                    // originals share one app node; ids with no mapping are dropped.
                    tempAppId = extAppAndOrgnlAppRel.get(tempAppId);
                    if (StringUtils.isEmpty(tempAppId) || !matchUserTypeAppIds.contains(tempAppId)) {
                        continue;
                    }

                    // Only the explicit string "false" hides an entity; missing entries stay
                    // visible.
                    if ("false".equals(ifControlMap.get(entityNum))) {
                        continue;
                    }

                    if (notshow_formnums.contains(entityNum)) {
                        continue;
                    }

                    // 判断黑名单 - 产品设置项
                    if (isEnableProductSetting) {
                        // Fetches each app's product-setting blacklist once and stores even empty
                        // results, so repeated rows for the same app do not call again.
                        List<String> formNumsFromStdBlackList = this.appAndEntNumsBlackMap.get(tempAppId);
                        if (null == formNumsFromStdBlackList) {
                            formNumsFromStdBlackList = PermFormCommonUtil.getFormNumsByAppFromStdBlackList(tempAppId);
                            this.appAndEntNumsBlackMap.put(tempAppId, formNumsFromStdBlackList);
                        }

                        if (!CollectionUtils.isEmpty(formNumsFromStdBlackList) && formNumsFromStdBlackList.contains(entityNum)) {
                            continue;
                        }
                    }

                    String cloudId = row.getString("cloud_id");
                    String cloudNodeId = cloudId + "#cloud";

                    // A non-empty master id replaces the app id used for the cloud lookup, the app
                    // node and the entity id.
                    String appMasterId = row.getString("app_masterid");
                    if (StringUtils.isNotEmpty(appMasterId)) {
                        tempAppId = appMasterId;
                    }

                    // A cloud mapping for the app overrides both the cloud id and number read from
                    // the row.
                    Cloud cloud = cloudMap.get(tempAppId);
                    String cloudNum = row.getString("cloud_num");
                    if (null != cloud) {
                        cloudId = cloud.getCloudId();
                        cloudNum = cloud.getCloudNumber();
                        cloudNodeId = cloudId + "#cloud";
                    }

                    String cloudName = getCloudName(cloudId, cloudNum, allCloudIdNameMap, isShowNum);

                    String appNodeId = tempAppId + "#app";
                    String appName = getAppName(tempAppId, allAppIdNumberMap, allAppInfo, isShowNum);

                    // Run-mode blacklisted entities of the app are skipped after names are
                    // computed but before any node is created.
                    Set<String> blackLists_entityNum = runModeBlackList_AppEntMap.get(tempAppId);
                    if (blackLists_entityNum != null && blackLists_entityNum.contains(entityNum)) {
                        continue;
                    }

                    String entityName = row.getString("fname");
                    String entityId = row.getString("entd_id");
                    // Example: entity id E1, number bd_x, app A1 give "E1|bd_x@A1#entity".
                    String entityLongID = entityId + '|' + entityNum + '@' + tempAppId + "#entity";
                    //treenode数据初始化
                    if (isShowNum) {
                        entityName = entityName + "(" + entityNum + ")";
                    }
                    // Three placements: cloud and app both exist, only the cloud exists, or
                    // neither; the app-id set is global, so an app seen under one cloud is looked
                    // for there later.
                    if (cloudIds.contains(cloudNodeId)) {
                        if (appIds.contains(appNodeId)) {
                            TreeNode appNode = rootNode.getTreeNode(appNodeId, 2);
                            // The same entity can arrive twice, for example once from the database
                            // and once from the gray rows, so existing children are compared by id
                            // first.
                            boolean duplicateFlag = false;
                            List<TreeNode> children = appNode.getChildren();
                            for (TreeNode child : children) {
                                if (child.getId().equals(entityLongID)) {
                                    duplicateFlag = true;
                                    break;
                                }
                            }
                            if (duplicateFlag) {
                                continue;
                            }
                            TreeNode entityNode = new TreeNode(appNodeId, entityLongID, entityName, this.ifShowPermItemNode);
                            appNode.addChild(entityNode);
                            this.treeView.expand(appNodeId);
                        } else {
                            // New app under an existing cloud: the cloud is found one level below
                            // the root, and the app is created, expanded and given its first
                            // entity.
                            TreeNode cloudNode = rootNode.getTreeNode(cloudNodeId, 1);
                            TreeNode appNode = new TreeNode(cloudNodeId, appNodeId, appName, true);
                            appIds.add(appNodeId);
                            cloudNode.addChild(appNode);
                            this.treeView.expand(cloudNodeId);
                            TreeNode entityNode = new TreeNode(appNodeId, entityLongID, entityName, this.ifShowPermItemNode);
                            appNode.addChild(entityNode);
                            this.treeView.expand(appNodeId);
                        }
                        continue;
                    }
                    // First row for this cloud: creates cloud, app and entity together and expands
                    // each level.
                    TreeNode cloudNode = new TreeNode(rootNodeId, cloudNodeId, cloudName, true);
                    cloudIds.add(cloudNodeId);
                    //云节点
                    rootNode.addChild(cloudNode);
                    this.treeView.expand(rootNodeId);
                    //应用节点
                    TreeNode appNode = new TreeNode(cloudNodeId, appNodeId, appName, true);
                    appIds.add(appNodeId);
                    cloudNode.addChild(appNode);
                    this.treeView.expand(cloudNodeId);
                    //实体节点
                    TreeNode entityNode = new TreeNode(appNodeId, entityLongID, entityName, this.ifShowPermItemNode);
                    appNode.addChild(entityNode);
                    this.treeView.expand(appNodeId);
                }

                // If every row was filtered out, the view gets a non-expandable root with the
                // default label instead of an empty expanded one.
                List<TreeNode> children = rootNode.getChildren();
                if (CollectionUtils.isEmpty(children)) {
                    this.treeView.deleteAllNodes();
                    rootNode = new TreeNode("", ID_ROOTNODE, getNAME_FUNCPERM(), false);
                    this.treeView.addNode(rootNode);

                }

                return rootNode;
            }
        } finally {
            // Only finalDS is closed explicitly; the earlier DataSets feed into it through joins.
            PermCommonUtil.closeDataSet(finalDS);
        }
    }


    /**
     * Fills rootNode with one node per cloud that has at least one visible entity in an allowed
     * app, in cloud sequence order. A non-empty nodeId limits the cloud query to that cloud id.
     */
    public void addCloudNode(TreeNode rootNode, String nodeId, boolean ifShow) {
        // Ensures the cloud sequence map is in the page cache before the tree is built.
        generateCloudSeqCache();

        String langStr = RequestContext.get().getLang().name();

        boolean isShowNum = getIsShowNumFlag();

        DataSet entDS = null,
                appEntPermItemDs = null,
                appEntPermItemDS2 = null,
                cloudAppDS = null,
                cloudDS = null,  // cloud
                appDS = null,   // app
                finalDS = null;
        try {
            // Both sources come from the page cache seeded by the constructor; an empty cache
            // yields empty DataSets and therefore no cloud nodes.
            appEntPermItemDs = entAppMap2Ds();
            entDS = entDesignMap2Ds();

            appEntPermItemDS2 = appEntPermItemDs
                    .join(entDS).on("funcperm_entid", "entd_id")
                    // 往其前面的DS中添加字段
                    .select(new String[]{"burf_appid"}, new String[]{"entd_num"}).finish();
            // Instance filters are applied as DataSet filter expressions after the join, narrowing
            // the pairs before clouds are joined.
            if (!CollectionUtils.isEmpty(this.filterAppIds)) {
                String filterAppIdStr = String.join("','", this.filterAppIds);
                appEntPermItemDS2 = appEntPermItemDS2.filter(new StringBuilder(" burf_appid in ('").append(filterAppIdStr).append("') ").toString());
            }

            if (!CollectionUtils.isEmpty(this.filterEntNums)) {
                String filterEntNumStr = String.join("','", this.filterEntNums);
                appEntPermItemDS2 = appEntPermItemDS2.filter(new StringBuilder(" entd_num in ('").append(filterEntNumStr).append("') ").toString());
            }

            // Passing nodeId adds a "cloud.fid = ?" condition bound after the locale.
            cloudDS = this.getCloudDS(langStr, nodeId);

            appDS = getAppDS();

            // Pairs each cloud with its deployed apps, keeping sequence, number and name for
            // ordering and labels.
            cloudAppDS = cloudDS.join(appDS).on("cloud_id", "fbizcloudid")
                    .select(new String[]{"cloud_id", "cloud_name", "cloud_num", "cloud_seq"},
                            new String[]{"app_id"}).finish();


            // Ordering by cloud_seq makes the first row of each cloud decide its position, and the
            // list below keeps that order.
            finalDS = appEntPermItemDS2
                    .join(cloudAppDS).on("burf_appid", "app_id")
                    .select(new String[]{"entd_num"},
                            new String[]{"cloud_id", "cloud_name", "cloud_num", "cloud_seq", "app_id"}).finish()
                    .orderBy(new String[]{"cloud_seq asc"});

            List<TreeNode> list = new ArrayList<>(50);
            // Reads any cached show/hide map and completes it; the completed map is written back
            // below for later expansions.
            Map<String, String> ifControlMap = this.getIfSkipMap();
            PermCommonUtil.getFormShowOnTreeStatusMap(this.myParaMap, ifControlMap);

            Map<String, String> allCloudIdNameMap = CloudHelper.getAllCloudIdNameMap();

            Set<String> matchUserTypeAppIds = this.getMatchUserTypeAppIds();
            Map<String, String> extAppAndOrgnlAppRel = AppHelper.getExtAppAndOrgnlAppRel(null, true);

            String cloudId, cloudName, cloudNum, appId, id, entityNum;

            Set<String> cloudIdSet = new HashSet<>(50);    // 云ID，用于去重
            Map<String, Cloud> cloudMap = CloudHelper.getCloudMap(null);
            // Loop per row: hidden entities, missing or unmapped apps and apps not allowed by user
            // type are skipped; each cloud id becomes a node once.
            while (finalDS.hasNext()) {
                Row row = finalDS.next();

                entityNum = row.getString("entd_num");
                if ("false".equals(ifControlMap.get(entityNum))) {
                    continue;
                }

                appId = row.getString("app_id");
                if (StringUtils.isEmpty(appId)) {
                    continue;
                }

                // Uses the two-argument relation lookup here, unlike the no-argument form used by
                // search and addAppNode.
                appId = extAppAndOrgnlAppRel.get(appId);
                if (StringUtils.isEmpty(appId) || !matchUserTypeAppIds.contains(appId)) {
                    continue;
                }

                cloudId = row.getString("cloud_id");
                cloudNum = "";
                cloudName = "";

                // An app-level cloud mapping moves the app's entities under that cloud id, and
                // dedupe uses the remapped id.
                Cloud cloud = cloudMap.get(appId);
                if (null != cloud) {
                    cloudId = cloud.getCloudId();
                }

                id = cloudId + "#cloud";
                // Dedupe is by the final node id, so a cloud keeps the first name and number it
                // was built with.
                if (cloudIdSet.contains(id)) {
                    continue;
                }
                cloudIdSet.add(id);

                cloudNum = row.getString("cloud_num");
                if (null != cloud) {
                    cloudNum = cloud.getCloudNumber();
                }

                cloudName = getCloudName(cloudId, cloudNum, allCloudIdNameMap, isShowNum);
                TreeNode cloudNode = new TreeNode("root#FIRST", id, cloudName, true);
                list.add(cloudNode);
            }

            // Caches the completed show/hide map under the key getIfSkipMap reads, so later
            // expansions reuse it.
            this.permPageCacheUtil.put("pgcache_EntityCtrlDim", SerializationUtils.toJsonString(ifControlMap));

            // For the users PermCommonUtil.isCosmicUser accepts, every cloud node starts opened,
            // and the root id and cloud ids are cached for later lookups.
            boolean cosmicUser = PermCommonUtil.isCosmicUser(RequestContext.get().getCurrUserId());
            Set<String> cloudNodeIdSet = new HashSet<>();
            //循环添加云节点
            for (TreeNode cloudNode : list) {
                rootNode.addChild(cloudNode);

                if (cosmicUser) {
                    cloudNode.setIsOpened(true);
                    cloudNodeIdSet.add(cloudNode.getId());
                }
            }

            if (cosmicUser) {
                this.permPageCacheUtil.put("allFuncPermTree_rootNodeId", rootNode.getId());
                this.permPageCacheUtil.put("allFuncPermTree_sysCloudNodeId", SerializationUtils.toJsonString(cloudNodeIdSet));
            }

            // When ifShow is false the nodes stay only on rootNode and the caller decides how to
            // display them.
            if (ifShow) {
                this.treeView.addNode(rootNode);
            }
        } finally {
            PermCommonUtil.closeDataSet(finalDS);
        }
    }

    /**
     * Returns id and cloud id of deployed apps after the app filter; the cached "include all"
     * flag, when true, turns off the app-number part of that filter.
     */
    private DataSet getAppDS() {
        StringBuilder sb1 = new StringBuilder();
        sb1.append(" select app.FID app_id, app.fbizcloudid");
        sb1.append(" from t_meta_bizapp app");
        sb1.append(" WHERE ");
        sb1.append(" app.fdeploystatus = '2' ");

        // A missing or unparsable flag value means false.
        boolean chkincludeall = false;
        String includeall = this.permPageCacheUtil.get("pageCache_chkincludeall");
        if (StringUtils.isNotEmpty(includeall)) {
            chkincludeall = Boolean.parseBoolean(includeall);
        }
        appendAppFilter(sb1, chkincludeall);
        String algoKeyPrefix = this.getClass().getName() + ".getAppDS.";
        return DB.queryDataSet(algoKeyPrefix + "appDS",
                DBRoute.meta,
                sb1.toString(),
                null);
    }

    /**
     * Returns id, localized name, sequence and number of clouds that pass appendCloudFilter,
     * optionally limited to one cloud id.
     */
    private DataSet getCloudDS(String langStr, String nodeId) {
        StringBuilder sb = new StringBuilder();
        sb.append("select cloud.fid cloud_id, cloudl.fname cloud_name, cloud.fseq cloud_seq,cloud.fnumber cloud_num");
        sb.append(" from t_meta_bizcloud cloud");
        sb.append(" left JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = cloud.FID AND cloudl.FLOCALEID = ?)");
        sb.append(" WHERE 1=1");

        Object[] params = null;
        // Parameter order must follow placeholder order: the locale in the join comes first, then
        // the optional cloud id.
        if (StringUtils.isNotEmpty(nodeId)) {
            sb.append(" and cloud.fid = ? ");
            params = new Object[]{langStr, nodeId};
        } else {
            params = new Object[]{langStr};
        }
        // The cloud filter adds only literal conditions, so the parameter array stays valid.
        appendCloudFilter(sb);
        String algoKeyPrefix = this.getClass().getName() + ".getCloudDS.";
        return DB.queryDataSet(algoKeyPrefix + "cloudDS", DBRoute.meta, sb.toString(), params);
    }


    /**
     * Turns the cached entity-to-apps JSON into rows of funcperm_entid and burf_appid. Example:
     * {"E1":["A1","A2"]} gives (E1,A1) and (E1,A2).
     */
    private DataSet entAppMap2Ds() {
        Map<String, Set<String>> entAppMap = new HashMap<>(1);
        String entAppMapStr = this.permPageCacheUtil.getBigObject("entAppMap");
        if (StringUtils.isNotEmpty(entAppMapStr)) {
            entAppMap = (Map<String, Set<String>>) SerializationUtils.fromJsonString(entAppMapStr, Map.class);
        }

        {
            Algo algo = Algo.create("AllFuncPermTreeUtil.entAppMap2Ds");
            List<Field> permFields = new ArrayList<>(2);
            permFields.add(new Field("funcperm_entid", DataType.StringType));
            permFields.add(new Field("burf_appid", DataType.StringType));

            RowMeta rowMeta = new RowMeta(permFields.toArray(new Field[0]));
            DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
            // Each value is copied into a list before the empty check, and entities with no apps
            // produce no rows.
            for (Map.Entry<String, Set<String>> entApp : entAppMap.entrySet()) {
                List<String> value = new LinkedList<>(entApp.getValue());
                if (CollectionUtils.isEmpty(value)) {
                    continue;
                }
                for (String str : value) {
                    builder.append(new Object[]{entApp.getKey(), str});
                }
            }
            return builder.build();
        }
    }

    // entDesignMap 转为 表单id-编码 的DataSet
    private DataSet entDesignMap2Ds() {
        // Turns the cached design map into rows of entd_id and entd_num, one per entry, taken from
        // each value's "id" and "number" keys.
        Map<String, Map<String, Object>> entDesignMap = new HashMap<>(1);
        String entDesignMapStr = this.permPageCacheUtil.getBigObject("entDesignMap");
        if (StringUtils.isNotEmpty(entDesignMapStr)) {
            entDesignMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(entDesignMapStr, Map.class);
        }

        {
            Algo algo = Algo.create("AllFuncPermTreeUtil.entDesignMap2Ds");
            List<Field> permFields = new ArrayList<>(2);
            permFields.add(new Field("entd_id", DataType.StringType));
            permFields.add(new Field("entd_num", DataType.StringType));

            RowMeta rowMeta = new RowMeta(permFields.toArray(new Field[0]));
            DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
            for (Map.Entry<String, Map<String, Object>> ent : entDesignMap.entrySet()) {
                Map<String, Object> value = ent.getValue();
                // 不进行判空会有空指针异常
                if (CollectionUtils.isEmpty(value)) {
                    continue;
                }

                // The map key itself is not written; only the nested id and number become columns.
                builder.append(new Object[]{value.get("id"), value.get("number")});
            }
            return builder.build();
        }
    }

    /**
     * Adds app nodes under the expanded cloud. An app appears only if it is deployed, passes the
     * app filter and user-type set, and has at least one shown entity. Nodes are sorted by id.
     */
    public void addAppNode(String cloudId, String nodeId) {
        Map<String, String> extAppAndOrgnlAppRel = AppHelper.getExtAppAndOrgnlAppRel();
        String algoKeyPrefix = this.getClass().getName() + ".addAppNode.";

        DataSet entDS = null,
                appEntPermItemDs = null,
                appEntPermItemDS2 = null,
                cloudAppDS = null,
                finalDS = null;

        boolean hasEnableLayoutCheckPerm = PermCommonUtil.hasEnabledLayoutCheckPerm();
        try {
            {
                String entDSsql = "";
                // Entity ids come from form designs when layout permission checking is on and from
                // main entity info otherwise, matching the ids used in the entity-to-app map.
                if (hasEnableLayoutCheckPerm) {
                    entDSsql = "select entd.FID entd_id, entd.fnumber entd_num "
                            + " from t_meta_formdesign entd "
                            + " where entd.FISTEMPLATE = '0' AND entd.FTYPE = '0' ";
                } else {
                    entDSsql = "select entd.fdentityid entd_id, entd.fid entd_num"
                            + " from t_meta_mainentityinfo entd"
                            + " where entd.fistemplate = '0' ";
                }
                entDS = DB.queryDataSet(algoKeyPrefix + "entDS", DBRoute.meta, entDSsql);

                appEntPermItemDs = entAppMap2Ds();

                appEntPermItemDS2 = appEntPermItemDs
                        .join(entDS).on("funcperm_entid", "entd_id")
                        // 往其前面的DS中添加字段
                        .select(new String[]{"burf_appid"}, new String[]{"entd_num"}).finish();

                // Builds a quoted, comma-separated list and drops the trailing comma. Example:
                // {A1,A2} gives 'A1','A2'.
                if (!CollectionUtils.isEmpty(this.filterAppIds)) {
                    StringBuilder sbFilterStr = new StringBuilder();
                    for (String filterIds : this.filterAppIds) {
                        sbFilterStr.append('\'').append(filterIds).append('\'').append(',');
                    }

                    if (sbFilterStr.length() > 1) {
                        sbFilterStr.deleteCharAt(sbFilterStr.length() - 1);
                    }

                    appEntPermItemDS2 = appEntPermItemDS2.filter(new StringBuilder(" burf_appid in (").append(sbFilterStr).append(") ").toString());
                }

                if (!CollectionUtils.isEmpty(this.filterEntNums)) {
                    StringBuilder sbFilterStr = new StringBuilder();
                    for (String filterId : this.filterEntNums) {
                        sbFilterStr.append('\'').append(filterId).append('\'').append(',');
                    }

                    if (sbFilterStr.length() > 1) {
                        sbFilterStr.deleteCharAt(sbFilterStr.length() - 1);
                    }

                    appEntPermItemDS2 = appEntPermItemDS2.filter(new StringBuilder(" entd_num in (").append(sbFilterStr).append(") ").toString());
                }

                // Deployed apps of this cloud only; the industry id is carried for the label
                // suffix below.
                StringBuilder sb = new StringBuilder()
                        .append("select app.fid app_id, app.fnumber app_num, app.findustry app_industry ")
                        .append(" from t_meta_bizapp app ")
                        .append(" INNER JOIN t_meta_bizcloud cloud ON (cloud.FID = app.FBIZCLOUDID) ")
                        .append(" WHERE ")
                        .append(" app.fdeploystatus = '2' ")
                        .append(" AND cloud.FID = ? ");

                // With a nodeId the query is limited to that single app, bound after the cloud id.
                Object[] params = new Object[]{cloudId};
                if (StringUtils.isNotEmpty(nodeId)) {
                    sb.append(" and app.fid = ? ");
                    params = new Object[]{cloudId, nodeId};
                }

                // Same include-all handling as getAppDS, so both levels agree on which apps pass.
                boolean chkincludeall = false;
                String includeall = this.permPageCacheUtil.get("pageCache_chkincludeall");
                if (StringUtils.isNotEmpty(includeall)) {
                    chkincludeall = Boolean.parseBoolean(includeall);
                }
                appendAppFilter(sb, chkincludeall);

                cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS",
                        DBRoute.meta,
                        sb.toString(),
                        params);

                // Keeps only entity and app pairs whose app belongs to the expanded cloud.
                finalDS = appEntPermItemDS2
                        .join(cloudAppDS).on("burf_appid", "app_id")
                        .select(new String[]{"entd_num"}, new String[]{"app_id", "app_num", "app_industry"}).finish();


                // Industry names, app metadata and id-to-number map are loaded once before the
                // loop rather than per row.
                Map<Long, String> industryMap = IndustryHelper.getAllIndustryInfo();
                Map<String, AppInfo> allAppInfo = AppMetadataCache.getAllAppInfo();
                Map<String, String> allAppIdNumberMap = AppHelper.getAllAppIdNumberMap();

                String appId, name;
                Map<String, String> ifControlMap = this.getIfSkipMap();
                PermCommonUtil.getFormShowOnTreeStatusMap(this.myParaMap, ifControlMap);

                boolean isShowNum = getIsShowNumFlag();

                List<TreeNode> listNode = new ArrayList<>(20);
                Set<String> appIdSet = new HashSet<>(20);

                Set<String> matchUserTypeAppIds = this.getMatchUserTypeAppIds();
                Map<String, Cloud> cloudMap = CloudHelper.getCloudMap(null);
                // Rows are filtered like addCloudNode's, then deduped by app node id so an app
                // with many entities yields one node.
                while (finalDS.hasNext()) {
                    Row row = finalDS.next();

                    String entityNum = row.getString("entd_num");
                    if ("false".equals(ifControlMap.get(entityNum))) {
                        continue;
                    }

                    appId = row.getString("app_id");
                    if (StringUtils.isEmpty(appId)) {
                        continue;
                    }

                    // Extension apps collapse into their original app id; ids without a mapping
                    // are dropped.
                    appId = extAppAndOrgnlAppRel.get(appId);
                    if (StringUtils.isEmpty(appId) || !matchUserTypeAppIds.contains(appId)) {
                        continue;
                    }
                    // cloudId is the method parameter, so a value set here carries over to later
                    // rows and to addGrayAppNode below.
                    Cloud cloud = cloudMap.get(appId);
                    if (null != cloud) {
                        cloudId = cloud.getCloudId();
                    }

                    // Dedupe uses the original app id, so an original and its extensions produce a
                    // single node.
                    String id = appId + "#app";
                    if (appIdSet.contains(id)) {
                        continue;
                    } else {
                        appIdSet.add(id);
                    }

                    name = getAppName(appId, allAppIdNumberMap, allAppInfo, isShowNum);
                    // add industry info to name
                    Long appIndustryId = row.getLong("app_industry");
                    if (appIndustryId != null && appIndustryId.longValue() != 0L) {
                        String industryName = industryMap.get(appIndustryId);
                        if (StringUtils.isNotEmpty(industryName)) {
                            name = name + "(" + industryName + ")";
                        }
                    }

                    TreeNode appNode = new TreeNode(cloudId + "#cloud", id, name, true);
                    listNode.add(appNode);
                }

                // add gray app node
                addGrayAppNode(cloudId, listNode);


                // Sorting compares node ids, so the display order follows app ids, not names.
                if (listNode.size() > 0) {
                    // 排序
                    listNode.sort(Comparator.comparing(TreeNode::getId));
                    this.treeView.addNodes(listNode);
                }
            }
        } finally {
            PermCommonUtil.closeDataSet(finalDS);
        }
    }

    /**
     * 把用户灰度分组下的应用挂到云下面
     */
    private void addGrayAppNode(String cloudId, List<TreeNode> listNode) {
        // Adds nodes for gray-release apps the assigned user belongs to whose app info reports the
        // given cloud. It does nothing when the user has no gray groups.
        String assignPermUserId = this.permPageCacheUtil.get("to_be_assigned_user_id");
        String accountId = RequestContext.get().getAccountId();
        Map<String, String> appNumAndGroupMap = GrayStrategy.getUserAppGroup(assignPermUserId, accountId);
        logDebugInfo("assignPermUserId:%s, accountId:%s, appNumAndGroupMap:%s", assignPermUserId, accountId, appNumAndGroupMap);
        if (CollectionUtils.isEmpty(appNumAndGroupMap)) {
            logDebugInfo("CollectionUtils.isEmpty(appNumAndGroupMap)");
            return;
        }

        Set<String> userGrayAppNums = appNumAndGroupMap.keySet();

        Set<String> appNums = new HashSet<>(8);
        Set<String> appGroups = new HashSet<>(8);
        // Distinct groups are collected first so each group's form configs are loaded once.
        for (String appGroup : appNumAndGroupMap.values()) {
            appGroups.add(appGroup);
        }

        logDebugInfo("appGroups:%s", appGroups);
        for (String appGroup : appGroups) {
            List<FormConfig> formConfigs = PermGrayHelper.loadGrayFormConfigList(appGroup);
            // Only form configs of apps that the user's map lists are kept; the result is the set
            // of gray app numbers to show.
            for (FormConfig fc : formConfigs) {
                String tempAppNum = fc.getBizAppNumber();
                if (StringUtils.isEmpty(tempAppNum) || !userGrayAppNums.contains(tempAppNum)) {
                    logDebugInfo("StringUtils.isEmpty(tempAppNum[%s]) || !userGrayAppNums[%s].contains(tempAppNum))", tempAppNum, userGrayAppNums);
                    continue;
                }
                appNums.add(tempAppNum);
            }
            logDebugInfo("appGroup:%s, appNums:%s", appGroup, appNums);
        }

        // Gray app info is loaded once and searched by number for each app.
        List<AppInfo> loadGrayAppInfoList = PermGrayHelper.loadGrayAppInfoList();
        for (String tempAppNum : appNums) {
            if (StringUtils.isEmpty(tempAppNum)) {
                logDebugInfo("StringUtils.isEmpty(tempAppNum) %s", tempAppNum);
                continue;
            }
            AppInfo appInfo = PermGrayHelper.findGrayAppInfoByNum(tempAppNum, loadGrayAppInfoList);
            if (appInfo == null) {
                logDebugInfo("appInfo==null tempAppNum:%s", tempAppNum);
                continue;
            }
            String appCloudId = appInfo.getCloudId();

            logDebugInfo("tempAppNum:%s, appCloudId:%s", tempAppNum, appCloudId);
            // Apps from other clouds are skipped, so each cloud shows only its own gray apps.
            if (!cloudId.equals(appCloudId)) {
                logDebugInfo("!cloudId [%s] .equals(appCloudId [%s])", cloudId, appCloudId);
                continue;
            }

            TreeNode tn = new TreeNode(cloudId + NODESUFFIX_CLOUD, appInfo.getId() + NODESUFFIX_APP,
                    appInfo.getName().getLocaleValue(), true);
            listNode.add(tn);
        }
    }


    /**
     * Convenience form with no preloaded name map; names are then loaded inside addEntityNode.
     */
    public void addEntityNode(String appId) {
        addEntityNode(appId, (Object[]) null);
    }

    /**
     * Adds entity nodes under an app, drawing entities from the app and all its extension apps.
     * Nodes that appear in the app menu come first in menu order; the rest, plus gray entities,
     * follow sorted by localized name.
     */
    public void addEntityNode(String appId, Object... customParam) {
        // The list of the app's extensions gets the app itself appended, and each entry maps to
        // the original id so later steps can fold rows back.
        List<String> forQueryAppIds = PermFormCommonUtil.getAllExtAppId(appId);
        forQueryAppIds.add(appId);

        Map<String, String> extAppIdAndOrnlAppIdMap = new HashMap<>(8);
        for (String tempAppId : forQueryAppIds) {
            extAppIdAndOrnlAppIdMap.put(tempAppId, appId);
        }

        Map<String, String> pAllEntNumAndNameMap = null;
        // An optional first argument supplies an entity number to name map, avoiding the full name
        // load.
        if (customParam != null && customParam.length >= 1) {
            pAllEntNumAndNameMap = (Map<String, String>) customParam[0];
        }

        String algoKeyPrefix = this.getClass().getName() + ".addEntityNode.";

        DataSet entDS = null,
                appEntPermItemDs = null,
                appEntPermItemDS2 = null,
                cloudAppDS = null,
                finalDS = null;
        try {
            {
                boolean hasEnabledLayoutCheckPerm = PermCommonUtil.hasEnabledLayoutCheckPerm();

                StringBuilder sb = new StringBuilder();
                // Report query list models are excluded in both branches, and the selected columns
                // match the DataSet used below.
                if (hasEnabledLayoutCheckPerm) {
                    sb.append(" select entd.FID entd_id, entd.fnumber entd_num, entd.fmodeltype entd_modeltype ");
                    sb.append(" from t_meta_formdesign entd ");
                    sb.append(" where entd.FISTEMPLATE = '0' ");
                    sb.append(" AND entd.FTYPE = '0' ");
                    sb.append(" and entd.fmodeltype <> 'ReportQueryListModel' ");
                } else {
                    sb.append("select entd.fdentityid entd_id, entd.fid entd_num, entd.fmodeltype entd_modeltype ");
                    sb.append(" from t_meta_mainentityinfo entd ");
                    sb.append(" where entd.fistemplate = '0' and entd.fmodeltype <> 'ReportQueryListModel' ");
                }

                // A cached show-list limits the query to those forms. The column is fnumber for
                // form designs and fid for main entity info, because entd_num comes from that
                // column.
                Set<String> entityFilter = new HashSet<>(16);
                String strShowFormNums = this.permPageCacheUtil.get("cache_show_formnums");
                if (StringUtils.isNotEmpty(strShowFormNums)) {
                    List<String> formNums = (List<String>) SerializationUtils.fromJsonString(strShowFormNums, List.class);
                    entityFilter.addAll(formNums);
                }
                if (!CollectionUtils.isEmpty(entityFilter)) {
                    StringBuilder strFilter = new StringBuilder();
                    for (String formNum : entityFilter) {
                        strFilter.append(toSqlStringLiteral(formNum)).append(',');
                    }
                    strFilter.deleteCharAt(strFilter.length() - 1);

                    if (hasEnabledLayoutCheckPerm) {
                        sb.append(" AND entd.fnumber in (").append(strFilter).append(") ");
                    } else {
                        sb.append(" AND entd.fid in (").append(strFilter).append(") ");
                    }
                }

                // Excluded forms, extended with the admin-group forms when that menu is closed,
                // become a NOT IN clause on the same number column.
                String strNotShowFormNums = this.permPageCacheUtil.get("cache_notshow_formnums");
                List<String> formnums = null;
                if (StringUtils.isNotEmpty(strNotShowFormNums)) {
                    formnums = (List<String>) SerializationUtils.fromJsonString(strNotShowFormNums, List.class);
                }
                // 是否对非安全管理员开放 自助分类管理 菜单
                String adminGroupMenuShowOnTree = this.permPageCacheUtil.get("adminGroupMenuShowOnTree");
                Set<String> formnumSet = adminGroupMenuCannot2NormalUser(formnums, adminGroupMenuShowOnTree);

                // The last comma is cut by substring; the set is non-empty here, so at least one
                // literal remains.
                if (formnumSet != null && !formnumSet.isEmpty()) {
                    StringBuilder sbStrFornum = new StringBuilder();
                    for (String formnum : formnumSet) {
                        sbStrFornum.append(toSqlStringLiteral(formnum)).append(',');
                    }

                    String strFornum = sbStrFornum.substring(0, sbStrFornum.length() - 1);

                    if (hasEnabledLayoutCheckPerm) {
                        sb.append(" AND entd.fnumber not in (")
                                .append(strFornum)
                                .append(") ");
                    } else {
                        sb.append(" AND entd.fid not in (")
                                .append(strFornum)
                                .append(") ");
                    }
                }

                // The run-mode form blacklist for the app number is appended as the helper returns
                // it, so it must already be a SQL value list.
                String appNumber = AppMetadataCache.getAppNumberById(appId);
                String formBlacklist = RunModeServiceHelper.getEntityNumFromBlacklist(appNumber);

                if (StringUtils.isNotEmpty(formBlacklist)) {
                    if (hasEnabledLayoutCheckPerm) {
                        sb.append(" AND entd.fnumber not in (").append(formBlacklist).append(") ");
                    } else {
                        sb.append(" AND entd.fid not in (").append(formBlacklist).append(") ");
                    }
                }

                // The query has no bound parameters, since every value above was written into the
                // text.
                entDS = DB.queryDataSet(algoKeyPrefix + "entDS", DBRoute.meta, sb.toString());

                appEntPermItemDs = entAppMap2Ds();

                // Carries entity number, id and model type forward; the model type keeps the
                // column set expected by changeExtAppIdToOrgnlAppIdInDataSet.
                appEntPermItemDS2 = appEntPermItemDs
                        .join(entDS).on("funcperm_entid", "entd_id")
                        // 往其前面的DS中添加字段
                        .select(new String[]{"burf_appid"}, new String[]{"entd_num", "entd_id", "entd_modeltype"}).finish();

                if (!CollectionUtils.isEmpty(this.filterAppIds)) {
                    StringBuilder sbFilterStr = new StringBuilder();
                    for (String filterIds : this.filterAppIds) {
                        sbFilterStr.append('\'').append(filterIds).append('\'').append(',');
                    }

                    if (sbFilterStr.length() > 1) {
                        sbFilterStr.deleteCharAt(sbFilterStr.length() - 1);
                    }

                    appEntPermItemDS2 = appEntPermItemDS2.filter(new StringBuilder(" burf_appid in (").append(sbFilterStr).append(") ").toString());
                }

                if (!CollectionUtils.isEmpty(this.filterEntNums)) {
                    StringBuilder sbFilterStr = new StringBuilder();
                    for (String filterIds : this.filterEntNums) {
                        sbFilterStr.append('\'').append(filterIds).append('\'').append(',');
                    }

                    if (sbFilterStr.length() > 1) {
                        sbFilterStr.deleteCharAt(sbFilterStr.length() - 1);
                    }

                    appEntPermItemDS2 = appEntPermItemDS2.filter(new StringBuilder(" entd_num in (").append(sbFilterStr).append(") ").toString());
                }

                // Pair filtering needs original app ids, so extension ids in the rows are
                // rewritten first; otherwise a key naming the original app would not match rows
                // stored under an extension.
                if (!CollectionUtils.isEmpty(this.filterEntKeys)) {
                    //应用id转原生
                    appEntPermItemDS2 = changeExtAppIdToOrgnlAppIdInDataSet(appEntPermItemDS2, extAppIdAndOrnlAppIdMap);

                    StringBuilder finalFilterStr = new StringBuilder();
                    for (String filterIds : this.filterEntKeys) {

                        // Each key is "entNum@appId". Example: "bd_x@A1" becomes (burf_appid =
                        // 'A1' and entd_num = 'bd_x'), and terms are joined with or.
                        String[] entKeyArr = filterIds.split("@");
                        if (ArrayUtils.isEmpty(entKeyArr)) {
                            continue;
                        }

                        if (finalFilterStr.length() > 0) {
                            finalFilterStr.append(" or ");
                        }

                        // Assignment of the same builder is redundant but harmless; the append
                        // chain already extends finalFilterStr.
                        finalFilterStr = finalFilterStr.append(" (burf_appid = '").append(entKeyArr[1]).append("' ")
                                .append(" and entd_num = '").append(entKeyArr[0]).append("') ");
                    }

                    appEntPermItemDS2 = appEntPermItemDS2.filter(finalFilterStr.toString());
                }

                // The app-id list is part of the join condition, so only the expanded app and its
                // extensions are returned.
                StringBuilder sbCloudAppSql = new StringBuilder()
                        .append("select app.fid app_id, app.fnumber app_num, app.findustry app_industry ")
                        .append(" from t_meta_bizapp app ")
                        .append(" INNER JOIN t_meta_bizcloud cloud ON cloud.FID = app.FBIZCLOUDID   ");
                sbCloudAppSql.append(" AND app.FID in (");
                for (int i = 0; i < forQueryAppIds.size(); i++) {
                    String forQueryAppId = forQueryAppIds.get(i);
                    sbCloudAppSql.append('\'').append(forQueryAppId).append('\'');
                    if (i != (forQueryAppIds.size() - 1)) {
                        sbCloudAppSql.append(',');
                    }
                }
                sbCloudAppSql.append(") ");

                cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS",
                        DBRoute.meta,
                        sbCloudAppSql.toString());

                // Keeps only entity number and id; all rows now belong to this app family.
                finalDS = appEntPermItemDS2
                        .join(cloudAppDS).on("burf_appid", "app_id")
                        .select(new String[]{"entd_num", "entd_id"}, new String[]{}).finish();


                // 按照应用下菜单排序
                List<TreeNode> listNodeInMenu = new ArrayList<>();


                // 实体树
                List<TreeNode> listNode = new ArrayList<>(500);
                // 根据产品设置项 - 黑名单，排除不展示的表单
                List<String> formNumsFromStdBlackList = PermFormCommonUtil.getFormNumsByAppFromStdBlackList(appId);
                // Blacklist is checked per row only when non-empty.
                boolean notNullFlag_formNumsFromStdBlackList =
                        (null != formNumsFromStdBlackList && !formNumsFromStdBlackList.isEmpty()) ? true : false;
                Set<String> entityNumSet = new HashSet<>(500);

                // Loaded once here when the caller did not pass a name map.
                if (pAllEntNumAndNameMap == null) {
                    pAllEntNumAndNameMap = FormHelper.getAllCheckPermObjNumAndNameMap();
                }

                Map<String, String> ifControlMap = this.getIfSkipMap();
                PermCommonUtil.getFormShowOnTreeStatusMap(this.myParaMap, ifControlMap);

                boolean isShowNum = getIsShowNumFlag();

                String entityNum, id, name;
                // Hidden and blacklisted entities are skipped, then entity numbers are deduped
                // because the original and extension apps can share an entity.
                while (finalDS.hasNext()) {
                    Row row = finalDS.next();
                    entityNum = row.getString("entd_num");
                    // 根据产品设置项 - 黑名单，排除不展示的表单
                    if ("false".equals(ifControlMap.get(entityNum))
                            || (notNullFlag_formNumsFromStdBlackList && formNumsFromStdBlackList.contains(entityNum))) {
                        continue;
                    }

                    // The first row for a number wins, so its entity id is the one used in the
                    // node id.
                    if (entityNumSet.contains(entityNum)) {
                        continue;
                    }
                    entityNumSet.add(entityNum);

                    // The node id always uses the expanded app's id, even for rows that came from
                    // an extension app.
                    id = row.getString("entd_id") + '|' + entityNum + '@' + appId + "#entity";

                    // Falls back to the runtime form name lookup matching the current mode when
                    // the map has no name.
                    name = pAllEntNumAndNameMap.get(entityNum);
                    if (StringUtils.isEmpty(name)) {
                        if (hasEnabledLayoutCheckPerm) {
                            name = FormHelper.getRuntimeFormName2(entityNum);
                        } else {
                            name = PermFormCommonUtil.getRuntimeFormName(entityNum);
                        }
                    }

                    if (isShowNum) {
                        name = name + "(" + entityNum + ")";
                    }

                    TreeNode entityNode = new TreeNode(appId + NODESUFFIX_APP, id, name, this.ifShowPermItemNode);
                    listNode.add(entityNode);
                }

                // Sort by the application menu.
                List<AppMenuElement> listMenuNode = null;
                // Any failure loading the menu leaves an empty menu list, so all nodes go to the
                // name-sorted group.
                try {
                    listMenuNode = PermTreeUtil.getSortedMenuList(appId);
                } catch (Exception e1) {
                    listMenuNode = new ArrayList<>();
                }

                List<String> formNums = new ArrayList<>(8);

                for (AppMenuElement menuNode : listMenuNode) {
                    String formNum = menuNode.getFormNumber();
                    if (StringUtils.isEmpty(formNum)) {
                        continue;
                    }

                    formNums.add(formNum);
                }

                // Form numbers from the menu are resolved to entity numbers in one call.
                Map<String, String> formNumAndEntNumsMap = PermCommonUtil.getEntityNumsByFormNums(formNums);

                for (AppMenuElement menuNode : listMenuNode) {
                    String formNum = menuNode.getFormNumber();
                    if (StringUtils.isEmpty(formNum)) {
                        continue;
                    }

                    // The marker value "empty" means the menu's own form number is used as the
                    // entity number.
                    entityNum = formNumAndEntNumsMap.get(formNum);
                    if (StringUtils.isEmpty(entityNum)) {
                        continue;
                    }
                    // After the substitution the value is checked again before matching.
                    if ("empty".equals(entityNum)) {
                        entityNum = menuNode.getFormNumber();
                    }

                    if (StringUtils.isEmpty(entityNum)) {
                        continue;
                    }

                    // Matching nodes move from listNode to listNodeInMenu through the iterator, so
                    // a node listed by several menu entries is taken only once, at its first
                    // position.
                    Iterator<TreeNode> iter = listNode.iterator();
                    while (iter.hasNext()) {
                        TreeNode treeNode = iter.next();
                        String entityNumFromTreeNode = treeNode.getId();
                        entityNumFromTreeNode = getEntityNumFromNodeId(entityNumFromTreeNode);

                        if (entityNumFromTreeNode != null && entityNumFromTreeNode.equals(entityNum)) {
                            listNodeInMenu.add(treeNode);
                            iter.remove();
                        }
                    }
                }


                // Menu-ordered nodes are added before the sorted remainder, placing them at the
                // top.
                if (listNodeInMenu.size() > 0) {
                    this.treeView.addNodes(listNodeInMenu);
                }

                // add gray entity node
                addGrayEntityNode(appId, listNode);

                // Remaining and gray nodes are sorted by display text with a Collator for the
                // request language, so names order by locale rules rather than code points.
                if (listNode.size() > 0) {
                    // 排序
                    Collator cltr = Collator.getInstance(RequestContext.get().getLang().getLocale());
                    listNode.sort(new Comparator<TreeNode>() {
                        @Override
                        public int compare(TreeNode o1, TreeNode o2) {
                            return cltr.compare(o1.getText(), o2.getText());
                        }
                    });
                    this.treeView.addNodes(listNode);
                }
            }
        } finally {
            PermCommonUtil.closeDataSet(finalDS);
        }
    }

    /**
     * 未开放'自助分类管理'菜单时，管理组相关表单不对普通用户展示
     */
    private static Set<String> adminGroupMenuCannot2NormalUser(List<String> formnums, String adminGroupMenuShowOnTree){
        // Copies the excluded forms into a new set; when the admin-group flag is empty or "0", the
        // two admin-group form numbers are added. Example: null list and flag "0" give a set of
        // exactly those two numbers.
        Set<String> formnumSet = (null != formnums && !formnums.isEmpty()) ? new HashSet<>(formnums) : new HashSet<>(0);
        if (StringUtils.isEmpty(adminGroupMenuShowOnTree)
                || Objects.equals("0", adminGroupMenuShowOnTree)) {
            formnumSet.add("perm_admingroup");
            formnumSet.add("perm_useradmingroup");
        }
        return formnumSet;
    }

    /**
     * Consumes the given DataSet and rebuilds it with the same four columns, replacing each app id
     * by its mapped original id.
     */
    private DataSet changeExtAppIdToOrgnlAppIdInDataSet(DataSet appEntPermItemDS2, Map<String, String> extAppIdAndOrnlAppIdMap) {
        if (appEntPermItemDS2 == null) {
            return null;
        }

        Algo algo = Algo.create("AllFuncPermTreeUtil.changeExtAppIdToOrgnlAppIdInDataSet");
        List<Field> permFields = new ArrayList<>(4);
        permFields.add(new Field("burf_appid", DataType.StringType));
        permFields.add(new Field("entd_num", DataType.StringType));
        permFields.add(new Field("entd_id", DataType.StringType));
        permFields.add(new Field("entd_modeltype", DataType.StringType));

        RowMeta rowMeta = new RowMeta(permFields.toArray(new Field[4]));
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);

        while (appEntPermItemDS2.hasNext()) {
            Row row = appEntPermItemDS2.next();
            String appId = row.getString("burf_appid");
            if (StringUtils.isEmpty(appId)) {
                continue;
            }

            // Ids without a mapping are kept unchanged; rows with an empty app id are dropped.
            String orgnlAppId = extAppIdAndOrnlAppIdMap.get(appId);
            if (StringUtils.isEmpty(orgnlAppId)) {
                orgnlAppId = appId;
            }

            builder.append(new Object[]{
                    orgnlAppId,
                    row.getString("entd_num"),
                    row.getString("entd_id"),
                    row.getString("entd_modeltype")
            });
        }

        return builder.build();
    }


    /**
     * 当指定应用处于灰度时，查询出其下所有并且有功能权限的实体
     */
    private void addGrayEntityNode(String appId, List<TreeNode> listNode) {
        // Adds nodes for gray-release entities of the given app when that app is gray for the
        // assigned user and its entities have function-permission rows.
        String assignPermUserId = this.permPageCacheUtil.get("to_be_assigned_user_id");
        String accountId = RequestContext.get().getAccountId();
        Map<String, String> appNumAndGroupMap = GrayStrategy.getUserAppGroup(assignPermUserId, accountId);
        logDebugInfo("assignPermUserId:%s, accountId:%s, appNumAndGroupMap:%s", assignPermUserId, accountId, appNumAndGroupMap);

        if (CollectionUtils.isEmpty(appNumAndGroupMap)) {
            logDebugInfo("CollectionUtils.isEmpty(appNumAndGroupMap)");
            return;
        }

        // The gray app info's app id field is used as the app number for group and form-config
        // matching below.
        AppInfo appInfo = PermGrayHelper.findGrayAppInfoById(appId);
        if (appInfo == null) {
            logDebugInfo("appInfo==null appId:%s", appId);
            return;
        }

        String curAppNum = appInfo.getAppId();
        if (StringUtils.isEmpty(curAppNum)) {
            logDebugInfo("StringUtils.isEmpty(curAppNum)");
            return;
        }

        // 区分所属Group
        String appGroup = GrayStrategy.getAppGroup(curAppNum);
        // Without a gray group for the app number there are no form configs to load.
        if (StringUtils.isEmpty(appGroup)) {
            logDebugInfo("StringUtils.isEmpty(appGroup)");
            return;
        }

        // All form configs of the group are loaded, then narrowed to this app's number.
        List<FormConfig> formConfigs = PermGrayHelper.loadGrayFormConfigList(appGroup);
        if (CollectionUtils.isEmpty(formConfigs)) {
            logDebugInfo("CollectionUtils.isEmpty(formConfigs)");
            return;
        }

        //用于 ***#entity 的一级子菜单
        Map<String, String> entityNumNameMap = new HashMap<>(8);

        // Builds entity number to caption; a later config with the same number replaces the
        // earlier caption.
        for (FormConfig fc : formConfigs) {
            String entityNum = fc.getEntityTypeId();
            String entityName = fc.getCaption().getLocaleValue();

            String tempAppNum = fc.getBizAppNumber();
            if (!curAppNum.equals(tempAppNum)) {
                logDebugInfo("!curAppNum[%s].equals(tempAppNum[%s])", curAppNum, tempAppNum);
                continue;
            }

            entityNumNameMap.put(entityNum, entityName);
        }
        //当前应用下的实体sql字符串拼接
        StringBuilder sbEntNumSqlStr = new StringBuilder();
        //去重的entityNumNameMap
        for (String tempEntNum : entityNumNameMap.keySet()) {
            // Empty numbers are skipped, and the trailing comma is then removed. Example: {bd_x,
            // bd_y} gives 'bd_x','bd_y'.
            if (StringUtils.isEmpty(tempEntNum)) {
                logDebugInfo("StringUtils.isEmpty(tempEntNum)", tempEntNum);
                continue;
            }
            sbEntNumSqlStr.append('\'').append(tempEntNum).append('\'').append(',');
        }

        // An empty list returns early so the IN clause below is never empty.
        int lastCommaIndex = sbEntNumSqlStr.lastIndexOf(",");
        if (lastCommaIndex != -1) {
            sbEntNumSqlStr.deleteCharAt(lastCommaIndex);
        }

        if (sbEntNumSqlStr.length() == 0) {
            return;
        }

        Map<String, String> entNumIdMap = new HashMap<>(8);

        // Distinct entity id and number pairs from function permissions; entities with no function
        // permission produce no node.
        StringBuilder sbQueryFunPermSql = new StringBuilder("select distinct fdentitytypeid, fentitytypeid from t_perm_functionperm ")
                .append(" where fentitytypeid in(").append(sbEntNumSqlStr).append(") ");

        DB.query(DBRoute.permission, sbQueryFunPermSql.toString(),
                new ResultSetHandler<Void>() {
                    @Override
                    public Void handle(ResultSet rs) throws Exception {
                        //实体编码 -> 表单id
                        while (rs.next()) {
                            String entId = rs.getString("fdentitytypeid");
                            String entNum = rs.getString("fentitytypeid");

                            entNumIdMap.put(entNum, entId);
                        }
                        return null;
                    }
                });
        logDebugInfo("entPermItemMap:%s", entNumIdMap);
        // Node ids use the same "entId|entNum@appId#entity" format as normal entity nodes so
        // expansion works for them too.
        for (Map.Entry<String, String> entry : entNumIdMap.entrySet()) {
            String entNum = entry.getKey();
            String entId = entry.getValue();
            String entName = entityNumNameMap.get(entNum);
            String entNodeId = entId + '|' + entNum + '@' + appId + "#entity";
            TreeNode tn = new TreeNode(appId + NODESUFFIX_APP, entNodeId, entName, this.ifShowPermItemNode);
            listNode.add(tn);
        }
    }


    /**
     * Adds permission-item leaves under an expanded entity. It parses form id, form number and app
     * from the parent id, queries function permissions for the underlying entity, and sorts the
     * leaves by sequence or number.
     */
    public void addPermItemNode(String parentNodeId) {
        String langStr = RequestContext.get().getLang().name();

        boolean isShowNum = getIsShowNumFlag();

        // Example: "E1|bd_x@A1" gives form id "E1", form number "bd_x" and app "A1".
        String formId = parentNodeId.substring(0, parentNodeId.indexOf('|'));

        String formNum = parentNodeId.substring(parentNodeId.indexOf('|') + 1, parentNodeId.indexOf('@'));

        String appId = parentNodeId.substring(parentNodeId.indexOf('@') + 1);

        boolean enableLayoutCheckPerm = false;
        // 使用此变量作为FormId
        String realEntityId = formId;
        // For layout-checked forms the underlying entity id replaces the form id. Any failure is
        // logged, and the form id is kept as the query key.
        try {
            CheckPermObj checkPermObj = CheckPermObj.getCheckPermObj(formNum);
            enableLayoutCheckPerm = checkPermObj.isEnableLayoutCheckPerm();
            String entityNum = checkPermObj.getEntityNum();
            Map<String, String> entIdByEntNum = FormHelper.getEntIdByEntNum(Collections.singletonList(entityNum));
            if (entIdByEntNum != null && !entIdByEntNum.isEmpty()) {
                realEntityId = entIdByEntNum.get(entityNum);
            }
        } catch (Exception e) {
            logger.error(e);
        }

        List<String> permItems = null;

        // The cached system-cloud app list decides whether the admin's cached system permissions
        // narrow the items for this app and form.
        List<String> sysCloudApps = (List<String>) SerializationUtils.fromJsonString(this.permPageCacheUtil.getBigObject("SYS_CLOUD_APP"), List.class);
        if (sysCloudApps.contains(appId)) {
            String adminSysPermStr = this.permPageCacheUtil.getBigObject("pageCache_adminSysPerm");
            if (StringUtils.isNotEmpty(adminSysPermStr)) {
                Map<String, Map<String, List<String>>> adminSysPerm = (Map<String, Map<String, List<String>>>) SerializationUtils.fromJsonString(adminSysPermStr, Map.class);

                Map<String, List<String>> entityMap = adminSysPerm.get(appId);
                if (entityMap != null) {
                    permItems = entityMap.get(formNum);
                }
            }
        }

        String algoKeyPrefix = this.getClass().getName() + ".addEntityNode.";
        DataSet finalDS = null, finalDS2 = null;
        try {
            {
                // Locale binds the join placeholder and the entity id binds the WHERE placeholder,
                // in that order.
                List<Object> paramList = new ArrayList<>(8);
                paramList.add(langStr);
                paramList.add(realEntityId);

                StringBuilder sql = new StringBuilder(" SELECT funcperm.fentitytypeid funcperm_entnum, funcperm.FDENTITYTYPEID funcperm_entid, funcperm.FID funcperm_id, funcperm.fseq permitem_seq, ")
                        .append(" permitem.fid permiteml_id, permiteml.fname permiteml_name, permitem.fnumber permitem_num ")
                        .append(" FROM t_perm_functionperm funcperm ")
                        .append(" INNER JOIN t_perm_permitem permitem ON permitem.FID = funcperm.FPERMITEMID ")
                        .append(" LEFT JOIN t_perm_permitem_l permiteml ON (permiteml.FID = permitem.FID AND permiteml.FLOCALEID = ?) ")
                        .append(" WHERE funcperm.FDENTITYTYPEID = ? ");

                // Each allowed item id gets its own '?' placeholder, added to paramList in the
                // same order.
                if (permItems != null && !permItems.isEmpty()) {
                    sql.append(" AND permitem.fid IN (");
                    for (int i = 0; i < permItems.size(); i++) {
                        paramList.add(permItems.get(i));
                        sql.append('?').append(',');
                    }
                    sql.deleteCharAt(sql.length() - 1).append(") ");
                }

                sql.append(" order by funcperm.fseq asc ");

                // distinct removes repeated rows.
                finalDS = DB.queryDataSet(algoKeyPrefix + "funcPermDS",
                        DBRoute.permission,
                        sql.toString(),
                        paramList.toArray()).distinct();

                Map<String, String> permItemMap = new HashMap<>(20);
                List<TreeNode> listNode = new ArrayList<>(20);

                Map<String, String> allPermItemIdNameMap = PermItemHelper.getAllPermItemIdNameMap();

                // Tracks the highest sequence among the entity's own items so layout items can be
                // placed after them.
                int maxSeqInEntityPermItemSeq = 0;  // 以当前表单的权限项为起点
                while (finalDS.hasNext()) {
                    Row row = finalDS.next();
                    String permItemId = row.getString("permiteml_id");
                    String permItemNum = row.getString("permitem_num");
                    Integer permItemSeq = row.getInteger("permitem_seq");
                    // Example: form bd_x, item P1, app A1 give "bd_x|P1@A1#permItem".
                    String id = new StringBuilder(formNum).append('|').append(permItemId).append('@').append(appId).append(NODESUFFIX_PERMITEM).toString();
                    permItemMap.put(id, permItemNum);
                    String name = allPermItemIdNameMap.get(permItemId);
                    if (StringUtils.isEmpty(name)) {
                        name = permItemNum;
                    } else if (isShowNum) {
                        name = name + "(" + permItemNum + ")";
                    }

                    // Null sequences are ignored when computing the maximum.
                    if (permItemSeq != null && maxSeqInEntityPermItemSeq < permItemSeq) {
                        maxSeqInEntityPermItemSeq = permItemSeq;
                    }

                    TreeNode permItemNode = new TreeNode(parentNodeId + NODESUFFIX_ENTITY, id, name, false, permItemSeq);
                    listNode.add(permItemNode);
                }

                // Runs the same query a second time with the form id, when layout checking is
                // enabled and the form id differs from the entity id, to add items defined on the
                // layout itself.
                if (!Objects.equals(realEntityId, formId) && enableLayoutCheckPerm) {
                    paramList.set(1, formId);
                    finalDS2 = DB.queryDataSet(algoKeyPrefix + "funcPermDS",
                            DBRoute.permission,
                            sql.toString(),
                            paramList.toArray());
                    while (finalDS2.hasNext()) {
                        Row row = finalDS2.next();
                        String permItemId = row.getString("permiteml_id");
                        String permItemNum = row.getString("permitem_num");
                        String name = allPermItemIdNameMap.get(permItemId);
                        Integer permItemSeq = row.getInteger("permitem_seq");
                        String id = new StringBuilder(formNum).append('|').append(permItemId).append('@').append(appId).append(NODESUFFIX_PERMITEM).toString();
                        permItemMap.put(id, permItemNum);
                        if (StringUtils.isEmpty(name)) {
                            name = permItemNum;
                        } else if (isShowNum) {
                            name = name + "(" + permItemNum + ")";
                        }
                        // Layout items are shifted past the entity items. Example: entity max 3
                        // and layout seq 2 give 2 + 3 + 1 = 6.
                        if (permItemSeq != null) {
                            permItemSeq += maxSeqInEntityPermItemSeq + 1;
                        }
                        TreeNode permItemNode = new TreeNode(parentNodeId + NODESUFFIX_ENTITY, id, name, false, permItemSeq);
                        listNode.add(permItemNode);
                    }
                }

                if (!listNode.isEmpty()) {
                    // 排序
                    listNode.sort((o1, o2) -> {
                        String id1 = o1.getId();
                        String id2 = o2.getId();

                        // Sequences travel as node data. If either is null or both are 0, nodes
                        // compare by permission item number; otherwise by sequence.
                        Integer seq1 = (Integer) o1.getData();
                        Integer seq2 = (Integer) o2.getData();
                        if (seq1 == null || seq2 == null || (Integer.valueOf(0).equals(seq1) && Integer.valueOf(0).equals(seq2))) {
                            String permItemNum1 = permItemMap.get(id1);
                            String permItemNum2 = permItemMap.get(id2);
                            return permItemNum1.compareTo(permItemNum2);
                        }
                        return seq1.compareTo(seq2);
                    });
                    this.treeView.addNodes(listNode);
                }
            }
        } finally {
            PermCommonUtil.closeDataSet(finalDS, finalDS2);
        }
    }

    /**
     * Appends cloud SQL conditions: a fixed cloud exclusion, then either a fixed two-cloud
     * whitelist for the users PermCommonUtil.isCosmicUser accepts or the regular filters.
     */
    private void appendCloudFilter(StringBuilder sb) {
        sb.append(" and cloud.fid <> '2HGKCE94QELW' ");

        // The whitelisted users return right after their whitelist, so none of the page,
        // authority, blacklist or disabled filters apply to them.
        if (PermCommonUtil.isCosmicUser(RequestContext.get().getCurrUserId())) {
            sb.append(" and cloud.fid in('83bfebc800000bac', '0QLCSO6KKZC9') ");
            return;
        }

        //读取该界面的filter参数进行过滤
        String filterCloudNumsStr = this.permPageCacheUtil.get("FormShowParam_cloudNums");
        // A comma list of cloud numbers from page parameters, blanks skipped and values trimmed,
        // becomes an IN clause.
        if (StringUtils.isNotEmpty(filterCloudNumsStr)) {
            String[] filterCloudNumsArr = filterCloudNumsStr.split(",");
            if (filterCloudNumsArr != null && filterCloudNumsArr.length > 0) {
                List<String> tempList = new ArrayList<>(8);
                for (String filterCloudNum : filterCloudNumsArr) {
                    if (StringUtils.isEmpty(filterCloudNum)) {
                        continue;
                    }
                    filterCloudNum = filterCloudNum.trim();
                    tempList.add(filterCloudNum);
                }

                sb.append(" and cloud.fnumber in (").append(joinSqlStringLiterals(tempList)).append(") ");
            }
        }

        //非系统权限，不展示基础服务
        boolean enableSysAuthority = PermCommonUtil.isEnableSysAuthority();
        // Without system authority one further fixed cloud id is excluded.
        if (!enableSysAuthority) {
            sb.append(" and cloud.fid not in('83bfebc800000bac') ");
        }
        // *********云 运行模式黑名单配置
        String cloudIdBlackList = RunModeServiceHelper.getCloudIdsFromBlackList();
        // The run-mode cloud blacklist is appended as the helper returns it, so it must already be
        // a SQL value list.
        if (StringUtils.isNotEmpty(cloudIdBlackList)) {
            sb.append(" and cloud.fid not in (").append(cloudIdBlackList).append(')');
        }

        // 产品设置项 - 云 黑名单配置
        List<String> cloudIdsBlackListFromStd = PermFormCommonUtil.getCloudIdsFromStdBlackList();
        if (!CollectionUtils.isEmpty(cloudIdsBlackListFromStd)) {
            String cloudIdsBlackListFromStdStr = String.join("','", cloudIdsBlackListFromStd);
            sb.append(" and cloud.fid not in ('").append(cloudIdsBlackListFromStdStr).append("') ");
        }

        // *************云 停用
        Set<String> disabledCloudIds = ManageServiceHelper.getDisabledCloudIds();
        if (null != disabledCloudIds && !disabledCloudIds.isEmpty()) {
            String disabledCloudIdsStr = String.join("','", disabledCloudIds);
            sb.append(" and cloud.fid not in ('").append(disabledCloudIdsStr).append("') ");
        }
    }


    /**
     * Builds extra search rows with refDS's columns for gray forms whose caption contains
     * searchText and whose app the assigned user has gray access to. Returns null when there is
     * nothing to add.
     */
    private DataSet getGrayInfoDataSetForSearch(DataSet refDS, String searchText) {
        String assignPermUserId = this.permPageCacheUtil.get("to_be_assigned_user_id");
        String accountId = RequestContext.get().getAccountId();
        Map<String, String> appNumAndGroupMap = GrayStrategy.getUserAppGroup(assignPermUserId, accountId);

        // With no gray groups for the user the caller keeps its DataSet unchanged.
        if (CollectionUtils.isEmpty(appNumAndGroupMap)) {
            return null;
        }

        Set<String> userGrayAppNums = appNumAndGroupMap.keySet();

        Map<String, Set<String>> appNumEntNumMap = new HashMap<>();
        Map<String, String> entNumNameMap = new HashMap<>();
        Set<String> appGroups = new HashSet<>(8);
        // Empty group names are dropped so form configs are loaded only for real groups.
        for (String appGroup : appNumAndGroupMap.values()) {
            if (StringUtils.isEmpty(appGroup)) {
                continue;
            }
            appGroups.add(appGroup);
        }

        for (String appGroup : appGroups) {
            List<FormConfig> formConfigs = PermGrayHelper.loadGrayFormConfigList(appGroup);
            for (FormConfig fc : formConfigs) {
                String tempAppNum = fc.getBizAppNumber();

                String entityNum = fc.getEntityTypeId();
                String entityName = fc.getCaption().getLocaleValue();
                // 表单名称根据文本过滤
                if (!entityName.contains(searchText)) {
                    continue;
                }
                entNumNameMap.put(entityNum, entityName);

                // Names are recorded for every caption match; only forms of the user's gray app
                // numbers are kept for rows.
                if (!userGrayAppNums.contains(tempAppNum) || !StringUtils.isNotEmpty(tempAppNum)) {
                    continue;
                }
                appNumEntNumMap.computeIfAbsent(tempAppNum, k -> new HashSet<>()).add(entityNum);
            }
        }

        List<AppInfo> grayAppInfos = PermGrayHelper.loadGrayAppInfoList();
        Map<String, List<String[]>> cloudAppMap = new HashMap<>();

        // Apps are grouped by cloud as id and number pairs; numbers without gray app info are
        // dropped.
        for (String tempAppNum : appNumEntNumMap.keySet()) {
            AppInfo appInfo = PermGrayHelper.findGrayAppInfoByNum(tempAppNum, grayAppInfos);
            if (appInfo == null) {
                continue;
            }

            String cloudId = appInfo.getCloudId();
            String appId = appInfo.getId();

            cloudAppMap.computeIfAbsent(cloudId, k -> new ArrayList<>())
                    .add(new String[]{appId, tempAppNum});
        }

        // Cloud names and numbers come from the cached business objects; clouds not found there
        // get no rows, since rows are built by iterating these results.
        Map<Object, DynamicObject> cloudObjMap = BusinessDataServiceHelper
                .loadFromCache("bos_devportal_bizcloud",
                        "id,number,name", new QFilter("id", "in", cloudAppMap.keySet()).toArray());
        Collection<DynamicObject> values = cloudObjMap.values();
        Map<String, String> cloudIdNameMap = new HashMap<>(values.size());
        Map<String, String> cloudIdNumMap = new HashMap<>(values.size());
        for (DynamicObject cloudObj : values) {
            String cloudId = (String) cloudObj.getPkValue();
            String cloudName = cloudObj.getString("name");
            String cloudNum = cloudObj.getString("number");

            cloudIdNameMap.put(cloudId, cloudName);
            cloudIdNumMap.put(cloudId, cloudNum);
        }

        // Collects every kept entity number into one quoted list; an empty list returns null.
        StringBuilder sbEntNumSqlStr = new StringBuilder();
        for (Set<String> tempEntNums : appNumEntNumMap.values()) {
            if (CollectionUtils.isEmpty(tempEntNums)) {
                continue;
            }
            for (String tempEntNum : tempEntNums) {
                sbEntNumSqlStr.append('\'').append(tempEntNum).append('\'').append(',');
            }
        }

        int lastCommaIndex = sbEntNumSqlStr.lastIndexOf(",");
        if (lastCommaIndex != -1) {
            sbEntNumSqlStr.deleteCharAt(lastCommaIndex);
        }

        if (StringUtils.isEmpty(sbEntNumSqlStr.toString())) {
            return null;
        }

        // Reads function permission id, entity id, entity number and item id for those entities.
        StringBuilder sbQueryFunPermSql = new StringBuilder("select fid, fdentitytypeid, fentitytypeid, fpermitemid from t_perm_functionperm ")
                .append(" where fentitytypeid in(").append(sbEntNumSqlStr).append(") ");

        Map<String, List<String[]>> entPermItemMap = new HashMap<>(8);
        Map<String, String> entNumIdMap = new HashMap<>(8);
        Set<String> permItemIds = new HashSet<>();

        DB.query(DBRoute.permission, sbQueryFunPermSql.toString(),
                new ResultSetHandler<Void>() {
                    @Override
                    public Void handle(ResultSet rs) throws Exception {
                        while (rs.next()) {
                            String funPermId = rs.getString("fid");
                            String entId = rs.getString("fdentitytypeid");
                            String entNum = rs.getString("fentitytypeid");
                            String permItemId = rs.getString("fpermitemid");

                            // Rows of the same entity are grouped by number, and its entity id is
                            // remembered for the row built below.
                            entPermItemMap.computeIfAbsent(entNum, k -> new ArrayList<>())
                                    .add(new String[]{permItemId, funPermId});
                            entNumIdMap.put(entNum, entId);

                            permItemIds.add(permItemId);
                        }
                        return null;
                    }
                });

        //权限项 id -> 权限项编码、权限项名称
        Map<String, String[]> permItemInfoMap = new HashMap<>();
        Map<Object, DynamicObject> permItemObjMap = BusinessDataServiceHelper
                .loadFromCache("perm_permitem",
                        "id,number,name", new QFilter("id", "in", permItemIds).toArray());

        for (DynamicObject permItemObj : permItemObjMap.values()) {
            String permItemId = permItemObj.getString("id");
            String permItemNum = permItemObj.getString("number");
            String permItemName = permItemObj.getString("name");

            permItemInfoMap.computeIfAbsent(permItemId, k -> new String[]{permItemNum, permItemName});
        }

        //合并同样结构的DataSet
        Algo algo = Algo.create("kd.bos.permission.formplugin.util.UserFuncPermTreeUtil.addGrayInfoToDS");
        // Uses the reference DataSet's metadata so the result can be unioned with it.
        RowMeta rowMeta = refDS.getRowMeta();
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
        Field[] fields = rowMeta.getFields();

        List<Map<String, Object>> grayDataList = new ArrayList<>();
        // Emits one row per cloud, app and entity combination where the entity has
        // function-permission rows.
        for (Map.Entry<String, String> cloudEntry : cloudIdNameMap.entrySet()) {
            String cloudId = cloudEntry.getKey();
            String cloudName = cloudEntry.getValue();

            List<String[]> appInfos = cloudAppMap.get(cloudId);
            if (CollectionUtils.isEmpty(appInfos)) {
                continue;
            }

            for (String[] appInfoArr : appInfos) {
                String appId = appInfoArr[0];
                String tempAppNum = appInfoArr[1];

                Set<String> entNums = appNumEntNumMap.get(tempAppNum);
                if (CollectionUtils.isEmpty(entNums)) {
                    continue;
                }

                for (String entNum : entNums) {
                    List<String[]> permItemInfos = entPermItemMap.get(entNum);
                    if (CollectionUtils.isEmpty(permItemInfos)) {
                        continue;
                    }

                    String entId = entNumIdMap.get(entNum);

                    Map<String, Object> grayDataInfo = new HashMap<>();
                    grayDataInfo.put("entd_num", entNum);
                    grayDataInfo.put("entd_id", entId);
                    grayDataInfo.put("fname", entNumNameMap.get(entNum));
                    grayDataInfo.put("cloud_id", cloudId);
                    grayDataInfo.put("cloud_name", cloudName);
                    grayDataInfo.put("cloud_num", cloudIdNumMap.get(cloudId));
                    grayDataInfo.put("app_masterid", appId);
                    grayDataInfo.put("app_id", appId);
                    grayDataInfo.put("app_num", tempAppNum);

                    grayDataList.add(grayDataInfo);
                }
            }
        }

        // Convert the list of maps to a DataSet
        for (Map<String, Object> dataMap : grayDataList) {
            // Columns are filled by field name; a field with no matching key gets null.
            Object[] rowDataArr = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                rowDataArr[i] = dataMap.get(fields[i].getName());
            }

            builder.append(rowDataArr);
        }

        return builder.build();
    }


    /**
     * Unions gray rows into the search DataSet when there are any; otherwise returns the original.
     */
    private DataSet addGrayInfoToDSForSearch(DataSet finalDS, String searchText) {
        DataSet grayDataSet = getGrayInfoDataSetForSearch(finalDS, searchText);
        if (grayDataSet == null) {
            return finalDS;
        }

        //合并两个DataSet
        finalDS = finalDS.union(grayDataSet);

        return finalDS;
    }

    /**
     * 根据树节点的id记录当前节点是否是报表类型
     */
    public void recordIsReportFormOrNotByTreeNodeId(String treeNodeId) {
        Boolean isReportFormModel = false;
        if (treeNodeId.contains(NODESUFFIX_ENTITY)) {
            // Only entity node ids are checked; the part before '|' is looked up as fdentityid,
            // and an unknown id counts as not a report.
            String entId = treeNodeId.split("\\|")[0];
            String sql = "select fmodeltype from t_meta_mainentityinfo where fdentityid = ? ";
            isReportFormModel = (Boolean) DB.query(DBRoute.meta, sql, new Object[]{entId}, rs -> {
                if (rs.next()) {
                    return "ReportFormModel".equals(rs.getString("fmodeltype"));
                }
                return false;
            });
        }
        // Stores "true" or "false" for the current node; non-entity nodes always store "false".
        this.permPageCacheUtil.put("treeNodeIsReportForm", isReportFormModel.toString());
    }

    /**
     * 根据用户类型过滤出获得授权的应用ID
     */
    private Set<String> getMatchUserTypeAppIds() {
        // Returns ids of deployed app runtimes that match appendUserType's clause. With no user
        // type at all, the clause is omitted and every deployed app runtime id is returned.
        StringBuilder sbAppRuntimeSql = new StringBuilder()
                .append("select app.fid app_id ")
                .append(" from t_meta_appruntime app where app.fdeploystatus = '2' ");
        appendUserType(sbAppRuntimeSql);

        String algoKeyPrefix = this.getClass().getName();
        Set<String> matchUserTypeAppIds = new HashSet<>(8);
        // try-with-resources closes the DataSet even when reading a row fails.
        try (DataSet appRuntimeDS = DB.queryDataSet(algoKeyPrefix + "getMatchUserTypeAppIds",
                DBRoute.meta,
                sbAppRuntimeSql.toString(),
                null
        );) {
            while (appRuntimeDS.hasNext()) {
                Row row = appRuntimeDS.next();
                String matchAppId = row.getString("app_id");
                if (StringUtils.isEmpty(matchAppId)) {
                    continue;
                }
                matchUserTypeAppIds.add(matchAppId);
            }
        }
        return matchUserTypeAppIds;
    }
}
