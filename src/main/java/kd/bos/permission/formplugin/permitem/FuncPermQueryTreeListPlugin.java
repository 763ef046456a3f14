/*
 * Builds a two-level tree of clouds and their apps for the function-permission query list, and
 * turns the selected node into a list filter. initializeTree works out the visible apps: all apps,
 * minus all-user apps and (by default) apps under one fixed cloud id, plus apps from
 * perm_alluserappent. It caches the app ids and appended entity numbers under the two protected
 * keys that FuncPermQueryListPlugin reads in setFilter. Node ids are a "cloud-" prefix plus a
 * cloud number or an "app-" prefix plus an app id; buildTreeListFilter strips the prefix to build
 * the QFilter. refreshNode serves
 * children from the model built once at initialization.
 */
package kd.bos.permission.formplugin.permitem;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.CloudInfo;
import kd.bos.entity.CloudMetadataCache;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 功能权限查询
 *
 */
public class FuncPermQueryTreeListPlugin extends StandardTreeListPlugin {

    /**
     * The prefixes keep cloud and app node ids apart even when a cloud and an app share a number,
     * and they tell buildTreeListFilter which field to filter on.
     */
    private static final String CLOUD_NODE_TAG = "cloud-";
    private static final String APP_NODE_TAG = "app-";
    /**
     * These keys are shared with FuncPermQueryListPlugin, and their values are JSON arrays of
     * strings.
     */
    protected final static String CACHE_APPNUMBERS = "FuncPermQueryCache.AppNumbers";
    protected final static String CACHE_ENTITYNUMBERS = "FuncPermQueryCache.EntityNumbers";

    @Override
    public void initializeTree(EventObject e) {
        ITreeModel treeModel = this.getTreeModel();
        TreeNode rootNode = treeModel.createRootNode();

        //本地应用ID
        Map<String, AppInfo> allAppInfo = AppMetadataCache.getAllAppInfo();
        // getAppIds writes the page cache before getAllUserAppendEntity adds more apps. Apps added
        // afterwards show in the tree but not in the cached app set, so the list reaches their
        // rows only through the entity-number clause.
        Set<String> appIds = getAppIds(allAppInfo);

        getAllUserAppendEntity(appIds);

        // Groups visible apps by cloud number. Each inner TreeMap sorts its apps by app id, which
        // sets the child order under a cloud node.
        Map<String/*cloudnumber*/, TreeMap<Object/*appId*/, AppInfo>> cloudAppMap = new HashMap<>(allAppInfo.size());
        for (Map.Entry<String, AppInfo> entry : allAppInfo.entrySet()) {
            AppInfo appInfo = entry.getValue();
            if (!appIds.contains(appInfo.getAppId())) {
                continue;
            }
            cloudAppMap.computeIfAbsent(appInfo.getCloudNum(), v -> new TreeMap<>()).put(appInfo.getAppId(), appInfo);
        }

        Map<String, CloudInfo> allCloudInfo = CloudMetadataCache.getAllCloudInfo();
        // The outer TreeMap sorts clouds by number. The outer and inner keys are both the cloud
        // number, so each inner map holds a single cloud.
        TreeMap<Object/*cloudnumber*/, TreeMap<String/*cloudnumber*/, CloudInfo>> cloudOrderMap = new TreeMap<>();
        for (Map.Entry<String, CloudInfo> entry : allCloudInfo.entrySet()) {
            CloudInfo cloudInfo = entry.getValue();
            cloudOrderMap.computeIfAbsent(cloudInfo.getNumber(), v -> new TreeMap<String, CloudInfo>()).put(cloudInfo.getNumber(), cloudInfo);
        }
        for (Map.Entry<Object, TreeMap<String, CloudInfo>> entry : cloudOrderMap.entrySet()) {
            final TreeMap<String, CloudInfo> cloudMap = entry.getValue();
            for (Map.Entry<String, CloudInfo> cloudEntry : cloudMap.entrySet()) {
                final TreeMap<Object/*appId*/, AppInfo> appMap = cloudAppMap.get(cloudEntry.getKey());
                // Clouds with no visible app get no node, so the tree never shows an empty cloud.
                // Apps whose cloud number is missing from CloudMetadataCache get no node either.
                if (appMap == null) {
                    continue;
                }
                CloudInfo cloudInfo = cloudEntry.getValue();
                TreeNode cloudNode = new TreeNode(rootNode.getId(), CLOUD_NODE_TAG + cloudInfo.getNumber(),
                        getNodeName(cloudInfo.getNumber(), cloudInfo.getName()));
                rootNode.addChild(cloudNode);

                for (Map.Entry<Object, AppInfo> appEntry : appMap.entrySet()) {
                    AppInfo appInfo = appEntry.getValue();
                    cloudNode.addChild(new TreeNode(cloudNode.getId(), APP_NODE_TAG + appInfo.getAppId(),
                            getNodeName(appInfo.getNumber(), appInfo.getName())));
                }
            }
        }

        treeModel.setRoot(rootNode);
        // With the root selected at start, buildTreeListFilter adds no node filter, so the list
        // first shows every row that setFilter allows.
        treeModel.setCurrentNodeId(rootNode.getId());

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Focusing the root in the view matches the current node set in initializeTree.
        this.getTreeListView().getTreeView().focusNode(this.getTreeModel().getRoot());
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        TreeNode rootNode = this.getTreeModel().getRoot();
        if (rootNode == null) {
            return;
        }
        String nodeId = (String) e.getNodeId();
        // Children come from the model built in initializeTree, not from a new query. An unknown
        // node id leaves the event's children unset.
        TreeNode treeNode = rootNode.getTreeNode(nodeId);
        if (treeNode != null) {
            e.setChildNodes(treeNode.getChildren());
        }
    }


    private Set<String> getAppIds(Map<String, AppInfo> allAppInfo) {
        Set<String> appIds = new HashSet<>(allAppInfo.size());
        allAppInfo.values().forEach(appInfo -> appIds.add(appInfo.getAppId()));
        //排除全用户应用
        List<String> allUserAppIds = PermCommonUtil.getAllUserAppIds();
        Set<String> allUserAppIdSet = new HashSet<>(allUserAppIds);
        // Drops each app listed by PermCommonUtil.getAllUserAppIds, so all-user apps get no tree
        // node from this set.
        for (Iterator<Map.Entry<String, AppInfo>> iterator = allAppInfo.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, AppInfo> entry = iterator.next();
            AppInfo appInfo = entry.getValue();
            if (allUserAppIdSet.contains(appInfo.getId())) {
                appIds.remove(appInfo.getAppId());
            }
        }

        Boolean excludeNoCodeApp = (Boolean) getView().getFormShowParameter().getCustomParam("excludeNoCodeApp");
        // Exclusion is on by default; only an explicit excludeNoCodeApp=false in the show
        // parameters keeps these apps.
        if (excludeNoCodeApp == null || excludeNoCodeApp) {
            QFilter noCodeFilter = new QFilter("bizcloud", "=", "2HGKCE94QELW");
            QFilter[] filters = new QFilter[]{noCodeFilter};
            // Reads app ids from bos_devportal_appruntime rows whose bizcloud equals the fixed id
            // above. Try-with-resources closes the DataSet even if iteration throws.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("FuncPermQueryTreeListPlugin.getAppIds.nocode", "bos_devportal_appruntime", "appid", filters, "")) {
                Set<String> noCodeAppIds = new HashSet<>(appIds.size());
                for (Row row : dataSet) {
                    noCodeAppIds.add(row.getString("appid"));
                }
                appIds.removeAll(noCodeAppIds);
            }
        }


        // Serialized after both removals, so the list's app filter matches the pruned set.
        this.getPageCache().put(FuncPermQueryTreeListPlugin.CACHE_APPNUMBERS, SerializationUtils.toJsonString(appIds));

        return appIds;
    }


    /**
     * Reads every perm_alluserappent record from cache, adding each app id to appIds and
     * collecting each entity number. initializeTree ignores the returned set and relies on the
     * page-cache write instead.
     */
    private Set<String> getAllUserAppendEntity(Set<String> appIds) {
        //把用户实体扩展到全局的功能权限作为全局可用，并根据功能权限所属实体来取
        Map<Object, DynamicObject> entityObjMap = BusinessDataServiceHelper.loadFromCache("perm_alluserappent",
                "app,entity", null);

        Set<String> entityNumbers = new HashSet<>(entityObjMap.size());
        for (Map.Entry<Object, DynamicObject> entry : entityObjMap.entrySet()) {
            DynamicObject obj = entry.getValue();
            DynamicObject appObj = obj.getDynamicObject("app");
            if (appObj != null) {
                // This mutates the caller's set, so initializeTree's contains check sees these
                // additions.
                appIds.add(String.valueOf(appObj.getPkValue()));
            }
            DynamicObject entityObj = obj.getDynamicObject("entity");
            if (entityObj != null) {
                entityNumbers.add(entityObj.getString("number"));
            }
        }
        // Nothing is cached when no entity is appended, so setFilter then applies the app filter
        // alone.
        if (!entityNumbers.isEmpty()) {
            this.getPageCache().put(FuncPermQueryTreeListPlugin.CACHE_ENTITYNUMBERS, SerializationUtils.toJsonString(entityNumbers));
        }
        return entityNumbers;
    }

    private String getNodeName(String number, LocaleString nameLocale) {
        String name = "";
        if (nameLocale != null) {
            name = nameLocale.getLocaleValue();
        }
        // For example, name "Finance" with number "fi" gives "Finance(fi)"; a null locale name
        // gives "(fi)".
        return name + "(" + number + ")";
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        String nodeId = String.valueOf(e.getNodeId());
        // For example, node "cloud-fi" filters on app.bizcloud.number = "fi", and "app-ar" filters
        // on app = "ar". The root or any other id adds no filter.
        if (nodeId.startsWith(CLOUD_NODE_TAG)) {
            e.addQFilter(new QFilter("app.bizcloud.number", "=", nodeId.substring(CLOUD_NODE_TAG.length())));
        } else if (nodeId.startsWith(APP_NODE_TAG)) {
            e.addQFilter(new QFilter("app", "=", nodeId.substring(APP_NODE_TAG.length())));
        }
    }
}
