/*
 * The function-permission trees of the direct-assignment page. A permission is one line of eight
 * or ten fields joined by four spaces: cloud seq, cloud number, cloud id, app seq, app number, app
 * id, entity number, entity name, and for a permission item also its number and id. Tree data is
 * these lines grouped by cloud id and then by app id; node ids are "cloud#<cloudId>",
 * "app#<appId>", "entity#<entityNum>@<appId>" and "permitem#<permItemId>@<entityNum>|<appId>".
 * The left tree holds every entity that has assignable permission items (entity lines); the
 * assigned trees hold the user's permission lines. The lookups it builds from the metadata tables
 * are kept in the page cache, so every instance over the same page reads the same maps.
 */
package kd.bos.permission.formplugin.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.util.StringUtils;

public class FuncPermTreeUtil {
    private static final String SEPARATOR = "    ";
    private static final String CACHE_ALL_PERM_NODE_INFO = "allPermNodeInfoMap";
    private static final String CACHE_ALL_ENTITY_INFO = "allEntityInfoMap";
    private static final String CACHE_ENTITY_FIELD_NAME = "entityFieldNameMap";
    private static final String CACHE_ENTITY_ASSIGNABLE_PERMITEM = "entityAssignablePermItemMap";
    private static final String CACHE_ENTITY_NUM_NAME = "entityNumNameMap";
    private static final String CACHE_PERMITEM_ID_NAME = "permItemIdNameMap";
    private static final String CACHE_PERMITEM_ID_NUMBER = "permItemIdNumberMap";
    private static final String CACHE_APP_NAME = "appNameMap";
    private static final String CACHE_CLOUD_NAME = "cloudNameMap";

    private final IPageCache pageCache;

    public FuncPermTreeUtil(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    /**
     * Rebuilds the tree of every assignable function permission for the dimension type: the root,
     * then the clouds and apps; the tree data is cached under the dimension type, where expanding
     * a node finds it.
     */
    public void initFuncPermLeftTree(TreeView tv, String dimType, boolean showNum) {
        tv.deleteAllNodes();
        Map<String, Map<String, List<String>>> dataResource = new HashMap<>(16);
        processData(false, dataResource, new ArrayList<>(getAllPermNodeInfoMap().values()));
        TreeNode rootNode = ConstantsHelper.getTreeRootNode(!dataResource.isEmpty(), ConstantsHelper.getFuncPerm());
        rootNode.setIsOpened(true);
        tv.addNode(rootNode);
        createCloudNodes(rootNode, dataResource, showNum);
        putBigMap(dimType, dataResource);
    }

    /**
     * Groups permission lines into tree data: cloud id, then app id, then the lines in order.
     * Where only entities are wanted, each line is cut to its eight entity fields once.
     */
    public void processData(boolean onlyEntity, Map<String, Map<String, List<String>>> dataResource, List<String> permDetails) {
        if (permDetails == null) {
            return;
        }
        for (String permDetail : permDetails) {
            String[] arr = permDetail.split(SEPARATOR);
            if (arr.length < 8) {
                continue;
            }
            String line = onlyEntity ? String.join(SEPARATOR, java.util.Arrays.copyOf(arr, 8)) : permDetail;
            List<String> lines = dataResource.computeIfAbsent(arr[2], k -> new HashMap<>(8))
                    .computeIfAbsent(arr[5], k -> new ArrayList<>(8));
            if (!onlyEntity || !lines.contains(line)) {
                lines.add(line);
            }
        }
    }

    /** Adds a node for each cloud of the tree data under the root, and one for each of its apps. */
    public void createCloudNodes(TreeNode rootNode, Map<String, Map<String, List<String>>> dataResource, boolean showNum) {
        for (Map.Entry<String, Map<String, List<String>>> cloud : sortedClouds(dataResource)) {
            String cloudNodeId = "cloud#" + cloud.getKey();
            String[] first = firstLine(cloud.getValue());
            TreeNode cloudNode = new TreeNode(rootNode.getId(), cloudNodeId,
                    label(getCloudNameMap().get(cloud.getKey()), first[1], cloud.getKey(), showNum), true);
            cloudNode.setIsOpened(true);
            rootNode.addChild(cloudNode);
            for (Map.Entry<String, List<String>> app : sortedApps(cloud.getValue())) {
                String[] appLine = app.getValue().get(0).split(SEPARATOR);
                cloudNode.addChild(new TreeNode(cloudNodeId, "app#" + app.getKey(),
                        label(getAppNameMap().get(app.getKey()), appLine[4], app.getKey(), showNum), true));
            }
        }
    }

    /**
     * The children of an expanded node: the entities of an app, or the permission items of an
     * entity (those of its lines, or for entity lines the entity's assignable items).
     */
    public void commonAddNode(TreeView tv, String nodeId, Map<String, Map<String, List<String>>> dataResource, boolean showNum) {
        if (dataResource == null || nodeId == null) {
            return;
        }
        List<TreeNode> children = new ArrayList<>();
        if (nodeId.startsWith("app#")) {
            String appId = nodeId.substring(4);
            Set<String> added = new LinkedHashSet<>();
            for (String line : appLines(dataResource, appId)) {
                String[] arr = line.split(SEPARATOR);
                String entityNodeId = "entity#" + arr[6] + '@' + appId;
                if (added.add(entityNodeId)) {
                    children.add(new TreeNode(nodeId, entityNodeId, label(arr[7], arr[6], arr[6], showNum), true));
                }
            }
        } else if (nodeId.startsWith("entity#")) {
            String[] entityApp = nodeId.substring(7).split("@", 2);
            for (String line : expand(entityLines(dataResource, entityApp[1], entityApp[0]))) {
                String[] arr = line.split(SEPARATOR);
                children.add(new TreeNode(nodeId, "permitem#" + arr[9] + '@' + arr[6] + '|' + entityApp[1],
                        label(getPermItemIdNameMap().get(arr[9]), arr[8], arr[9], showNum)));
            }
        }
        if (!children.isEmpty()) {
            tv.addNodes(children);
        }
    }

    /**
     * The permission lines under the checked nodes of a tree: all of a cloud's or app's lines, an
     * entity's lines, or the one item of a permission item node. The left tree's entity lines
     * (fromLeftTree) become one line per assignable item of the entity.
     */
    public Set<String> getRealSelectedNode(boolean fromLeftTree, Map<String, Map<String, List<String>>> dataResource,
            List<String> checkedNodeIds, Map<String, String> allEntityInfoMap) {
        Set<String> result = new LinkedHashSet<>();
        if (dataResource == null || checkedNodeIds == null) {
            return result;
        }
        for (String nodeId : checkedNodeIds) {
            List<String> lines = new ArrayList<>();
            String itemId = null;
            if (nodeId.startsWith("cloud#")) {
                Map<String, List<String>> apps = dataResource.get(nodeId.substring(6));
                if (apps != null) {
                    apps.values().forEach(lines::addAll);
                }
            } else if (nodeId.startsWith("app#")) {
                lines.addAll(appLines(dataResource, nodeId.substring(4)));
            } else if (nodeId.startsWith("entity#")) {
                String[] entityApp = nodeId.substring(7).split("@", 2);
                lines.addAll(entityLines(dataResource, entityApp[1], entityApp[0]));
            } else if (nodeId.startsWith("permitem#")) {
                String[] itemRest = nodeId.substring(9).split("@", 2);
                String[] entityApp = itemRest[1].split("\\|", 2);
                itemId = itemRest[0];
                lines.addAll(entityLines(dataResource, entityApp[1], entityApp[0]));
                if (lines.isEmpty() && allEntityInfoMap != null && allEntityInfoMap.get(entityApp[1] + '|' + entityApp[0]) != null) {
                    lines.add(allEntityInfoMap.get(entityApp[1] + '|' + entityApp[0]));
                }
            }
            for (String line : fromLeftTree ? expand(lines) : lines) {
                String[] arr = line.split(SEPARATOR);
                if (arr.length >= 10 && (itemId == null || itemId.equals(arr[9]))) {
                    result.add(line);
                }
            }
        }
        return result;
    }

    /** Whether an entity node ("entity#<entityNum>@<appId>") names an entity of the metadata. */
    public static boolean checkEntityNodeExist(String nodeId) {
        if (nodeId == null || !nodeId.startsWith("entity#")) {
            return false;
        }
        String[] entityApp = nodeId.substring(7).split("@", 2);
        return DB.query(DBRoute.meta, "SELECT 1 FROM t_meta_mainentityinfo WHERE fid = ?", new Object[] {entityApp[0]},
                rs -> rs.next());
    }

    /** Every entity that has assignable permission items, as entity lines by "appId|entityNum". */
    public Map<String, String> getAllPermNodeInfoMap() {
        Map<String, String> cached = getBigStringMap(CACHE_ALL_PERM_NODE_INFO);
        if (cached != null) {
            return cached;
        }
        Map<String, String> clouds = new HashMap<>(8);
        DB.query(DBRoute.meta, "SELECT fid, fnumber, fseq FROM t_meta_bizcloud", null, rs -> {
            while (rs.next()) {
                clouds.put(rs.getString("fid"), rs.getString("fseq") + SEPARATOR + rs.getString("fnumber") + SEPARATOR + rs.getString("fid"));
            }
            return null;
        });
        Map<String, AppInfo> allAppInfo = AppMetadataCache.getAllAppInfo();
        Map<String, String> apps = new HashMap<>(8);
        DB.query(DBRoute.meta, "SELECT fid, fnumber, fseq, fbizcloudid FROM t_meta_bizapp WHERE ftype <> '2'", null, rs -> {
            while (rs.next()) {
                String cloud = clouds.get(rs.getString("fbizcloudid"));
                if (cloud != null) {
                    apps.put(rs.getString("fid"), String.join(SEPARATOR, cloud,
                            AppHelper.getAppSeqStr(allAppInfo, rs.getString("fseq"), rs.getString("fnumber")),
                            rs.getString("fnumber"), rs.getString("fid")));
                }
            }
            return null;
        });
        Map<String, String> entityNumNameMap = getEntityNumNameMap();
        Set<String> assignable = getEntityAssignablePermItemMap().keySet();
        Map<String, String> result = new TreeMap<>();
        DB.query(DBRoute.meta, "SELECT fid, fbizappid FROM t_meta_mainentityinfo", null, rs -> {
            while (rs.next()) {
                String entityNum = rs.getString("fid");
                String app = apps.get(rs.getString("fbizappid"));
                if (app != null && assignable.contains(entityNum)) {
                    result.put(rs.getString("fbizappid") + '|' + entityNum,
                            String.join(SEPARATOR, app, entityNum, entityNumNameMap.get(entityNum)));
                }
            }
            return null;
        });
        putBigMap(CACHE_ALL_PERM_NODE_INFO, result);
        return result;
    }

    /** The entity lines known to the page by "appId|entityNum": the assignable ones and those met since. */
    public Map<String, String> getAllEntityInfoMap() {
        Map<String, String> cached = getBigStringMap(CACHE_ALL_ENTITY_INFO);
        return cached != null ? cached : new HashMap<>(getAllPermNodeInfoMap());
    }

    public void putAllEntityInfoMap(Map<String, String> allEntityInfoMap) {
        putBigMap(CACHE_ALL_ENTITY_INFO, allEntityInfoMap);
    }

    /** The field names the page has looked up, by entity number and field key. */
    public Map<String, Map<String, String>> getEntityFieldNameMap() {
        String json = pageCache.getBigObject(CACHE_ENTITY_FIELD_NAME);
        Map<String, Map<String, String>> map = StringUtils.isEmpty(json) ? null : SerializationUtils.fromJsonString(json, Map.class);
        return map == null ? new HashMap<>(8) : map;
    }

    /** The assignable permission item ids of each entity, comma separated in their order. */
    public Map<String, String> getEntityAssignablePermItemMap() {
        return cachedMap(CACHE_ENTITY_ASSIGNABLE_PERMITEM,
                "SELECT fentitytypeid, fpermitemid FROM t_perm_functionperm ORDER BY fentitytypeid, fseq", DBRoute.meta, true);
    }

    public Map<String, String> getEntityNumNameMap() {
        return cachedMap(CACHE_ENTITY_NUM_NAME, "SELECT fid, fname FROM t_meta_mainentityinfo", DBRoute.meta, false);
    }

    public Map<String, String> getPermItemIdNameMap() {
        return cachedMap(CACHE_PERMITEM_ID_NAME, "SELECT fid, fname FROM t_perm_permitem_l", DBRoute.permission, false);
    }

    public Map<String, String> getPermItemIdNumberMap() {
        return cachedMap(CACHE_PERMITEM_ID_NUMBER, "SELECT fid, fnumber FROM t_perm_permitem", DBRoute.permission, false);
    }

    public Map<String, String> getAppNameMap() {
        return cachedMap(CACHE_APP_NAME, "SELECT fid, fname FROM t_meta_bizapp_l", DBRoute.meta, false);
    }

    public Map<String, String> getCloudNameMap() {
        return cachedMap(CACHE_CLOUD_NAME, "SELECT fid, fname FROM t_meta_bizcloud_l", DBRoute.meta, false);
    }

    /** A two-column lookup read once per page; where joined, the values of a key are comma separated. */
    private Map<String, String> cachedMap(String cacheKey, String sql, DBRoute route, boolean joined) {
        Map<String, String> cached = getBigStringMap(cacheKey);
        if (cached != null) {
            return cached;
        }
        Map<String, String> result = new LinkedHashMap<>(16);
        DB.query(route, sql, null, rs -> {
            while (rs.next()) {
                String key = rs.getString(1);
                String value = rs.getString(2);
                result.merge(key, value, (a, b) -> joined ? a + ',' + b : a);
            }
            return null;
        });
        putBigMap(cacheKey, result);
        return result;
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> getBigStringMap(String key) {
        String json = pageCache.getBigObject(key);
        return StringUtils.isEmpty(json) ? null : SerializationUtils.fromJsonString(json, Map.class);
    }

    private void putBigMap(String key, Object map) {
        pageCache.putBigObject(key, SerializationUtils.toJsonString(map));
    }

    /** Entity lines become one line per assignable item of the entity; item lines stay as they are. */
    private List<String> expand(List<String> lines) {
        List<String> result = new ArrayList<>();
        Map<String, String> assignable = null;
        Map<String, String> numbers = null;
        for (String line : lines) {
            String[] arr = line.split(SEPARATOR);
            if (arr.length >= 10) {
                result.add(line);
                continue;
            }
            if (assignable == null) {
                assignable = getEntityAssignablePermItemMap();
                numbers = getPermItemIdNumberMap();
            }
            String items = assignable.get(arr[6]);
            if (StringUtils.isEmpty(items)) {
                continue;
            }
            for (String itemId : items.split(",")) {
                if (StringUtils.isNotEmpty(itemId)) {
                    result.add(String.join(SEPARATOR, line, numbers.get(itemId), itemId));
                }
            }
        }
        return result;
    }

    private static List<String> appLines(Map<String, Map<String, List<String>>> dataResource, String appId) {
        List<String> lines = new ArrayList<>();
        for (Map<String, List<String>> apps : dataResource.values()) {
            if (apps.get(appId) != null) {
                lines.addAll(apps.get(appId));
            }
        }
        return lines.stream().sorted().collect(Collectors.toList());
    }

    private static List<String> entityLines(Map<String, Map<String, List<String>>> dataResource, String appId, String entityNum) {
        List<String> lines = new ArrayList<>();
        for (String line : appLines(dataResource, appId)) {
            if (entityNum.equals(line.split(SEPARATOR)[6])) {
                lines.add(line);
            }
        }
        return lines;
    }

    private static List<Map.Entry<String, Map<String, List<String>>>> sortedClouds(Map<String, Map<String, List<String>>> dataResource) {
        return dataResource.entrySet().stream().filter(e -> !e.getValue().isEmpty())
                .sorted((a, b) -> String.join("", firstLine(a.getValue())).compareTo(String.join("", firstLine(b.getValue()))))
                .collect(Collectors.toList());
    }

    private static List<Map.Entry<String, List<String>>> sortedApps(Map<String, List<String>> apps) {
        return apps.entrySet().stream().filter(e -> !e.getValue().isEmpty())
                .sorted((a, b) -> a.getValue().get(0).compareTo(b.getValue().get(0))).collect(Collectors.toList());
    }

    private static String[] firstLine(Map<String, List<String>> apps) {
        return apps.values().stream().filter(l -> !l.isEmpty()).map(l -> l.get(0)).sorted().findFirst().orElse("").split(SEPARATOR);
    }

    /** A node's text: its name (else the fallback), with the number in brackets where numbers are shown. */
    private static String label(String name, String number, String fallback, boolean showNum) {
        String text = StringUtils.isEmpty(name) ? fallback : name;
        return showNum ? text + '(' + (StringUtils.isEmpty(number) ? "NotFound" : number) + ')' : text;
    }
}
