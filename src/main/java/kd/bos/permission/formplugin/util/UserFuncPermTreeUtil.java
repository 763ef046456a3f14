package kd.bos.permission.formplugin.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.CloudHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.model.permbase.Cloud;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.model.perm.PermItem;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;

/**
 * The function permissions being assigned (to a role or a user), shown as a tree in the first of
 * its tree views (the function-permission tree, with permission items) and in the others down to
 * the entities (the field- and data-permission trees). The nodes come from the all-functions tree
 * and keep its ids: "root#FIRST", "cloudId#cloud", "appId#app", "entityId|entityNum@appId#entity",
 * "entityNum|permItemId@appId#permItem". Each tree's nodes stand in the page cache as the big
 * object "nodeMap$" + the tree's key (each node id to its child ids) with their texts under
 * "nodeText$" + the key; a user's trees, for one dimension object (an organisation) of those
 * selected, stand there under the object's id in place of the tree's key.
 */
public class UserFuncPermTreeUtil implements TreeNodeQueryListener {
    private static final String ROOT_ID = "root#FIRST";
    private static final String SUFFIX_PERMITEM = "#permItem";
    private static final String SUFFIX_ENTITY = "#entity";
    private static final String SUFFIX_APP = "#app";

    private final TreeView allFuncPermTreeView;
    private final TreeView[] treeViews;
    private final String appNum;
    private final String dimension;
    /** What the node map's cache key ends in: the current dimension object's id, else the tree's key. */
    private final String cacheKeySuffix;
    private final PermPageCacheUtil permPageCacheUtil;

    /**
     * The trees over the dimension objects selected (none for a role), the current one's (-1 for
     * none) shown.
     */
    public UserFuncPermTreeUtil(TreeView allFuncPermTreeView, TreeView[] treeViews, List<Long> dimObjIds,
                                String appNum, String dimension, Long curDimObjId) {
        this.allFuncPermTreeView = allFuncPermTreeView;
        this.treeViews = treeViews;
        this.appNum = appNum;
        this.dimension = dimension;
        this.cacheKeySuffix = curDimObjId == null || curDimObjId == -1L ? treeViews[0].getKey() : String.valueOf(curDimObjId);
        this.permPageCacheUtil = new PermPageCacheUtil(treeViews[0].getView().getPageCache());
    }

    /**
     * The same over a parameter map: allFuncPermTreeView, userTreeViews, pIds (the dimension
     * objects' ids), pAppNum, pDimension and curorgId (the current dimension object).
     */
    @SuppressWarnings("unchecked")
    public UserFuncPermTreeUtil(Map<String, Object> paraMap) {
        this((TreeView) paraMap.get("allFuncPermTreeView"), (TreeView[]) paraMap.get("userTreeViews"),
                ((java.util.Collection<Object>) paraMap.getOrDefault("pIds", Collections.emptySet())).stream()
                        .map(id -> Long.valueOf(String.valueOf(id))).collect(java.util.stream.Collectors.toList()),
                (String) paraMap.get("pAppNum"), (String) paraMap.get("pDimension"), (Long) paraMap.get("curorgId"));
    }

    /**
     * The node map kept in the page cache under the key, or, with a dimension object given, under
     * the key + "$" + its id; empty where none is kept.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, List<String>> getTreeCacheNodeMap(PermPageCacheUtil permPageCacheUtil, String cacheKey, Long dimObjId) {
        String json = permPageCacheUtil.getBigObject(dimObjId == null ? cacheKey : cacheKey + '$' + dimObjId);
        Map<String, List<String>> map = StringUtils.isEmpty(json) ? null : SerializationUtils.fromJsonString(json, Map.class);
        return map == null ? new LinkedHashMap<>() : new LinkedHashMap<>(map);
    }

    /** The trees hear their nodes expanded. */
    public void initListener() {
        for (TreeView tv : treeViews) {
            if (tv != null) {
                tv.addTreeNodeQueryListener(this);
            }
        }
    }

    /** An expanded node shows its children from the node map. */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent e) {
        TreeView tv = (TreeView) e.getSource();
        TreeNode node = tv.find(String.valueOf(e.getNodeId()));
        if (node != null && (node.getChildren() == null || node.getChildren().isEmpty())) {
            Map<String, List<String>> nodeMap = getNodeMap();
            Map<String, String> texts = getNodeTexts();
            boolean withItems = tv == treeViews[0];
            for (String childId : nodeMap.getOrDefault(node.getId(), Collections.emptyList())) {
                if (withItems || !childId.endsWith(SUFFIX_PERMITEM)) {
                    node.addChild(build(childId, node.getId(), nodeMap, texts, withItems, null));
                }
            }
        }
    }

    /** Each node of the function-permission tree to its children. */
    public Map<String, List<String>> getNodeMap() {
        return readMap("nodeMap$" + cacheKeySuffix);
    }

    private Map<String, String> getNodeTexts() {
        return readMap("nodeText$" + cacheKeySuffix);
    }

    @SuppressWarnings("unchecked")
    private <V> Map<String, V> readMap(String key) {
        String json = permPageCacheUtil.getBigObject(key);
        Map<String, V> map = StringUtils.isEmpty(json) ? null : SerializationUtils.fromJsonString(json, Map.class);
        return map == null ? new LinkedHashMap<>() : new LinkedHashMap<>(map);
    }

    private void save(Map<String, List<String>> nodeMap, Map<String, String> texts) {
        permPageCacheUtil.putBigObject("nodeMap$" + cacheKeySuffix, SerializationUtils.toJsonString(nodeMap));
        permPageCacheUtil.putBigObject("nodeText$" + cacheKeySuffix, SerializationUtils.toJsonString(texts));
    }

    /** Reads the role's stored function permissions into the trees; no role gives empty trees. */
    public void loadRolePermFromDB(String roleId) {
        load(StringUtils.isEmpty(roleId) ? null : PermRoleHelper.getFuncPermSetMap(Collections.singleton(roleId), null)
                .getOrDefault(roleId, Collections.emptySet()));
    }

    /**
     * Reads a business role's stored function permissions from the table given (the granted or the
     * forbidden ones: fid the role's key, fbizappid, fentitytypeid, fpermitemid) into the trees.
     */
    public void loadBizRolePermFromDB(String bizRoleId, String tableName) {
        Set<PermItem> items = null;
        if (StringUtils.isNotEmpty(bizRoleId)) {
            items = DB.query(DBRoute.permission, "select fbizappid, fentitytypeid, fpermitemid from " + tableName
                    + " where fid = ?", new Object[]{bizRoleId}, rs -> {
                        Set<PermItem> found = new LinkedHashSet<>();
                        while (rs.next()) {
                            PermItem item = new PermItem();
                            item.setAppId(rs.getString(1));
                            item.setEntityNumber(rs.getString(2));
                            item.setPermItemId(rs.getString(3));
                            found.add(item);
                        }
                        return found;
                    });
        }
        load(items);
    }

    /** The permission items into the trees; none (null) gives empty trees. */
    private void load(Set<PermItem> items) {
        Map<String, List<String>> nodeMap = new LinkedHashMap<>();
        Map<String, String> texts = new HashMap<>();
        if (items != null) {
            Set<String> appIds = new HashSet<>();
            List<String> entNums = new ArrayList<>();
            for (PermItem item : items) {
                appIds.add(item.getAppId());
                entNums.add(item.getEntityNumber());
            }
            Map<String, Cloud> clouds = CloudHelper.getCloudMap(appIds);
            Map<String, String> cloudNames = CloudHelper.getAllCloudIdNameMap();
            Map<String, String> appNames = AppHelper.getAllAppIdNameMap(appIds);
            Map<String, String> entIds = FormHelper.getEntIdByEntNum(entNums);
            Map<String, String> entNames = FormHelper.getAllCheckPermObjNumAndNameMap();
            Map<String, String> itemNames = PermItemHelper.getAllPermItemIdNameMap();
            texts.put(ROOT_ID, AllFuncPermTreeUtil.getNAME_FUNCPERM());
            for (PermItem item : items) {
                String appId = item.getAppId();
                String entNum = item.getEntityNumber();
                Cloud cloud = clouds.get(appId);
                if (cloud == null || entIds.get(entNum) == null) {
                    continue;
                }
                String cloudNode = cloud.getCloudId() + "#cloud";
                String appNode = appId + SUFFIX_APP;
                String entNode = entIds.get(entNum) + '|' + entNum + '@' + appId + SUFFIX_ENTITY;
                String itemNode = entNum + '|' + item.getPermItemId() + '@' + appId + SUFFIX_PERMITEM;
                link(nodeMap, ROOT_ID, cloudNode);
                link(nodeMap, cloudNode, appNode);
                link(nodeMap, appNode, entNode);
                link(nodeMap, entNode, itemNode);
                nodeMap.putIfAbsent(itemNode, new ArrayList<>());
                texts.put(cloudNode, cloudNames.get(cloud.getCloudId()));
                texts.put(appNode, appNames.get(appId));
                texts.put(entNode, entNames.get(entNum));
                texts.put(itemNode, itemNames.get(item.getPermItemId()));
            }
        }
        save(nodeMap, texts);
        initialTreeView();
    }

    private static void link(Map<String, List<String>> nodeMap, String parentId, String childId) {
        List<String> children = nodeMap.computeIfAbsent(parentId, k -> new ArrayList<>());
        if (!children.contains(childId)) {
            children.add(childId);
        }
        nodeMap.putIfAbsent(childId, new ArrayList<>());
    }

    /** Shows the permissions in every tree: the first with its permission items, the others down to the entities. */
    public void initialTreeView() {
        for (TreeView tv : treeViews) {
            if (tv != null) {
                showTree(tv, null, null);
            }
        }
    }

    /** Shows the whole function-permission tree again (a search cleared). */
    public void refreshTreeByParentMap() {
        showTree(treeViews[0], null, null);
    }

    /** Shows in the function-permission tree the nodes whose text holds the text, with their parents. */
    public void searchUserFuncPermTreeByText(String searchText) {
        showTree(treeViews[0], searchText, null);
    }

    /** Shows in the tree the entities whose text holds the text, with their parents. */
    public void searchPermTreeWithTreeView(String searchText, TreeView tv) {
        showTree(tv, searchText, null);
    }

    /**
     * Draws the tree from the node map: only the nodes whose text holds the search text (where
     * given) and the entities listed (where given), with their parents and children.
     */
    public void showTree(TreeView tv, String searchText, Set<String> onlyEntityKeys) {
        Map<String, List<String>> nodeMap = getNodeMap();
        Map<String, String> texts = getNodeTexts();
        boolean withItems = tv == treeViews[0];
        Set<String> keep = null;
        if (StringUtils.isNotEmpty(searchText) || onlyEntityKeys != null) {
            keep = new HashSet<>();
            Map<String, String> parents = parents(nodeMap);
            for (String id : nodeMap.keySet()) {
                if (!withItems && id.endsWith(SUFFIX_PERMITEM)) {
                    continue;
                }
                String text = texts.get(id);
                boolean byText = StringUtils.isEmpty(searchText) || (text != null && text.contains(searchText));
                boolean byEntity = onlyEntityKeys == null || (id.endsWith(SUFFIX_ENTITY)
                        && onlyEntityKeys.contains(id.substring(id.indexOf('|') + 1, id.indexOf('#'))));
                if (byText && byEntity) {
                    for (String p = id; p != null; p = parents.get(p)) {
                        keep.add(p);
                    }
                    keep.addAll(descendants(nodeMap, id));
                }
            }
        }
        tv.deleteAllNodes();
        if (nodeMap.isEmpty() && keep == null) {
            TreeNode root = new TreeNode("", ROOT_ID, AllFuncPermTreeUtil.getNAME_FUNCPERM(), true);
            tv.addNode(root);
            return;
        }
        if (nodeMap.containsKey(ROOT_ID) && (keep == null || keep.contains(ROOT_ID))) {
            tv.addNode(build(ROOT_ID, "", nodeMap, texts, withItems, keep));
            tv.expand(ROOT_ID);
        }
    }

    private TreeNode build(String id, String parentId, Map<String, List<String>> nodeMap, Map<String, String> texts,
                           boolean withItems, Set<String> keep) {
        List<String> childIds = nodeMap.getOrDefault(id, Collections.emptyList());
        boolean leaf = id.endsWith(SUFFIX_PERMITEM) || (!withItems && id.endsWith(SUFFIX_ENTITY));
        TreeNode node = new TreeNode(parentId, id, texts.getOrDefault(id, id), !leaf);
        if (!leaf) {
            for (String childId : childIds) {
                if ((withItems || !childId.endsWith(SUFFIX_PERMITEM)) && (keep == null || keep.contains(childId))) {
                    node.addChild(build(childId, id, nodeMap, texts, withItems, keep));
                }
            }
        }
        return node;
    }

    private static Map<String, String> parents(Map<String, List<String>> nodeMap) {
        Map<String, String> parents = new HashMap<>();
        nodeMap.forEach((parent, children) -> children.forEach(c -> parents.put(c, parent)));
        return parents;
    }

    private static Set<String> descendants(Map<String, List<String>> nodeMap, String id) {
        Set<String> out = new LinkedHashSet<>();
        for (String c : nodeMap.getOrDefault(id, Collections.emptyList())) {
            out.add(c);
            out.addAll(descendants(nodeMap, c));
        }
        return out;
    }

    /**
     * Adds the nodes selected in the all-functions tree, with all below them and the path up to
     * the root; with an app given, only what belongs to that app. Children the all-functions tree
     * has not loaded yet are loaded by expanding the node.
     */
    public void addFuncPermNode(String filterAppId) {
        List<String> selected = allFuncPermTreeView.getTreeState().getSelectedNodeId();
        if (selected == null || selected.isEmpty()) {
            return;
        }
        Map<String, List<String>> nodeMap = getNodeMap();
        Map<String, String> texts = getNodeTexts();
        for (String id : selected) {
            TreeNode node = allFuncPermTreeView.find(id);
            if (node == null) {
                continue;
            }
            if (collect(node, filterAppId, nodeMap, texts)) {
                TreeNode child = node;
                for (TreeNode p = allFuncPermTreeView.find(node.getParentid()); p != null; p = allFuncPermTreeView.find(p.getParentid())) {
                    link(nodeMap, p.getId(), child.getId());
                    texts.put(p.getId(), p.getText());
                    child = p;
                }
            }
        }
        save(nodeMap, texts);
        initialTreeView();
    }

    /** Adds the node and its subtree; false where nothing of it is added. */
    private boolean collect(TreeNode node, String filterAppId, Map<String, List<String>> nodeMap, Map<String, String> texts) {
        String id = node.getId();
        String appId = appIdOf(id);
        if (appId != null && filterAppId != null && !filterAppId.equals(appId)) {
            return false;
        }
        if (id.endsWith(SUFFIX_PERMITEM)) {
            nodeMap.putIfAbsent(id, new ArrayList<>());
            texts.put(id, node.getText());
            return true;
        }
        if (node.getChildren() == null || node.getChildren().isEmpty()) {
            allFuncPermTreeView.expandNode(id);
            node = allFuncPermTreeView.find(id);
        }
        boolean any = false;
        if (node.getChildren() != null) {
            for (TreeNode child : new ArrayList<>(node.getChildren())) {
                if (collect(child, filterAppId, nodeMap, texts)) {
                    link(nodeMap, id, child.getId());
                    any = true;
                }
            }
        }
        if (any) {
            texts.put(id, node.getText());
        }
        return any;
    }

    /** The app of an app, entity or permission-item node; null for the root and clouds. */
    private static String appIdOf(String nodeId) {
        if (nodeId.endsWith(SUFFIX_APP)) {
            return nodeId.substring(0, nodeId.indexOf('#'));
        }
        if (nodeId.contains("@") && nodeId.contains("#")) {
            return nodeId.substring(nodeId.indexOf('@') + 1, nodeId.indexOf('#'));
        }
        return null;
    }

    /** Removes the checked nodes with all below them; parents left with nothing go too. */
    public void removeFuncPermNode(List<Map<String, Object>> checkNodeInfos) {
        Map<String, List<String>> nodeMap = getNodeMap();
        for (Map<String, Object> info : checkNodeInfos) {
            remove(nodeMap, String.valueOf(info.get("id")), null);
        }
        save(nodeMap, getNodeTexts());
        initialTreeView();
    }

    /**
     * Removes the checked nodes as {@link #removeFuncPermNode} does, but only what belongs to the
     * apps the administrator has in charge (all, where the charge is not limited); the message
     * names the apps left alone, or is null.
     */
    public String removeFuncPermNodeInAppChargeRange(List<Map<String, Object>> checkNodeInfos) {
        List<String> chargeApps = AdminPermCache.getAdminChargeApps(RequestContext.get().getCurrUserId(), dimension);
        Set<String> inCharge = chargeApps == null || chargeApps.isEmpty() ? null : new HashSet<>(chargeApps);
        Set<String> notInCharge = new HashSet<>();
        Map<String, List<String>> nodeMap = getNodeMap();
        for (Map<String, Object> info : checkNodeInfos) {
            remove(nodeMap, String.valueOf(info.get("id")), inCharge == null ? null : app -> {
                boolean ok = inCharge.contains(app);
                if (!ok) {
                    notInCharge.add(app);
                }
                return ok;
            });
        }
        save(nodeMap, getNodeTexts());
        initialTreeView();
        return PermFormCommonUtil.getNotInChargeAppMes(true, notInCharge,
                ResManager.loadKDString("移除功能权限", "UserFuncPermTreeUtil_0", "bos-permission-formplugin"));
    }

    private void remove(Map<String, List<String>> nodeMap, String id, java.util.function.Predicate<String> appAllowed) {
        if (!nodeMap.containsKey(id)) {
            return;
        }
        String appId = appIdOf(id);
        if (appId != null && appAllowed != null && !appAllowed.test(appId)) {
            return;
        }
        for (String child : new ArrayList<>(nodeMap.getOrDefault(id, Collections.emptyList()))) {
            remove(nodeMap, child, appAllowed);
        }
        if (!id.endsWith(SUFFIX_PERMITEM) && !nodeMap.getOrDefault(id, Collections.emptyList()).isEmpty()) {
            return;
        }
        nodeMap.remove(id);
        Map<String, String> parents = parents(nodeMap);
        for (String p = parents.get(id), c = id; p != null; c = p, p = parents.get(p)) {
            List<String> siblings = nodeMap.get(p);
            siblings.remove(c);
            if (!siblings.isEmpty() || ROOT_ID.equals(p)) {
                break;
            }
            nodeMap.remove(p);
        }
        nodeMap.values().forEach(children -> children.remove(id));
        if (nodeMap.size() == 1 && nodeMap.containsKey(ROOT_ID)) {
            nodeMap.clear();
        }
    }

    /** The permission items in the tree: appId, entityNumber and permItemId of each. */
    public List<Map<String, String>> getCurPermData() {
        List<Map<String, String>> data = new ArrayList<>();
        for (String id : getNodeMap().keySet()) {
            if (id.endsWith(SUFFIX_PERMITEM)) {
                Map<String, String> row = new HashMap<>();
                row.put("appId", id.substring(id.indexOf('@') + 1, id.indexOf('#')));
                row.put("entityNumber", id.substring(0, id.indexOf('|')));
                row.put("permItemId", id.substring(id.indexOf('|') + 1, id.indexOf('@')));
                data.add(row);
            }
        }
        return data;
    }

    /** The entities in the tree, each as "entityNum@appId". */
    public Set<String> getCurPermDataEntNumAppIdSet() {
        Set<String> keys = new LinkedHashSet<>();
        for (String id : getNodeMap().keySet()) {
            if (id.endsWith(SUFFIX_ENTITY)) {
                keys.add(id.substring(id.indexOf('|') + 1, id.indexOf('#')));
            }
        }
        return keys;
    }

    /** The field permission schemes cached under the key: "entityNum@appId" to scheme ids. */
    public Map<String, List<String>> getFpsFromCache(String pgCacheKey) {
        return readMap(pgCacheKey);
    }

    /** The schemes that may have changed, cached under the key, in the same form. */
    public Map<String, List<String>> getMayChangeFpsMap(String pgCacheKey) {
        return readMap(pgCacheKey);
    }

    /** The entity keys cached under the key as having permissions set. */
    @SuppressWarnings("unchecked")
    public List<String> getHasSetPermEntityKeys(String pgCacheKey) {
        String json = permPageCacheUtil.get(pgCacheKey);
        List<String> keys = StringUtils.isEmpty(json) ? null : SerializationUtils.fromJsonString(json, List.class);
        return keys == null ? new ArrayList<>() : new ArrayList<>(keys);
    }
}
