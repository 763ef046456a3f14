/*
 * Handles the search boxes of a permission assignment page. The key of each search box picks one
 * of five permission trees. The typed text filters cached permission records by entity name, or by
 * exact entity number when numbers are shown, and the tree is then rebuilt from the matches.
 * Records are strings of fields separated by four spaces; they come either from the shared
 * helper's node maps or from the per-row assignment cache keyed by the last clicked entry row.
 * Clearing a search box drops the cached filtered list and reloads the full tree instead.
 * rebuildTree turns filtered records into a cloud, app and entity hierarchy, adding permission
 * item nodes for function trees.
 */
package kd.bos.permission.formplugin.plugin.user;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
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
import kd.bos.permission.formplugin.util.FuncPermTreeUtil;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * Plugin that manages user direct permission assignment. It handles search requests across the
 * permission trees and rebuilds tree views from filtered search results.
 */
@SdkInternal
public class UserDirectAssignPermMultiPlugin extends AbstractFormPlugin implements IBillPlugin, TreeNodeQueryListener, TreeNodeClickListener, TabSelectListener, RowClickEventListener, BeforeF7SelectListener, BeforeQuickAddNewListener, SearchEnterListener {

    /**
     * Used only to log records that are too short to carry a permission item when a function
     * permission tree is rebuilt.
     */
    private static final Log logger        = LogFactory.getLog(UserDirectAssignPermMultiPlugin.class);

    /**
     * Supplies the permission node maps and the name lookups read by search and rebuildTree;
     * neither method checks it for null, so it must be set before they run.
     */
    private FuncPermTreeUtil           funcPermTreeUtil;

    
/**
     * 取出第一个有效的字段权限方案id
     * @param fpTypeFieldPerm 值格式：明细id|名称|方案id
     * @return  字段权限方案id，找不到时为空串
     */
    private static String getFieldpermid(Map<String, String> fpTypeFieldPerm) {
        // The result stays empty when the map is empty or no value has a non-empty third field.
        String fieldpermid = "";
        // Map iteration order decides which entry wins when several carry a scheme id, since the
        // first one found ends the loop.
        for (Map.Entry<String, String> fpTypeFP : fpTypeFieldPerm.entrySet()) {
            String value = fpTypeFP.getValue();
            if (StringUtils.isEmpty(value)) {
                continue;
            }
            // For example, "101|X|55" splits into three parts and yields "55". "101|X|" splits
            // into only two parts because String.split drops trailing empty strings, so it is
            // skipped.
            String[] split = value.split("\\|");
            if (null != split && Objects.equals(3, split.length) && StringUtils.isNotEmpty(split[2])) {
                fieldpermid = split[2];
                break;
            }
        }
        return fieldpermid;
    }

    /**
     * Dispatches on the search box key. Each branch either reloads its tree when the text is
     * blank, or filters records and passes them to rebuildTree, also storing the filtered list in
     * the page cache under a per-tree SearchMode key. A key that matches no branch does nothing.
     */
    @Override
    public void search(SearchEnterEvent evt) {
        Search source = (Search)evt.getSource();
        String key = source.getKey();
        String text = evt.getText();
        // The last clicked entry row key selects whose assignment data is searched. With no row
        // clicked yet, every search is ignored, including the full function tree search that does
        // not otherwise use this key.
        String sourceKey = (String)this.getPageCache().get("lastEntryRowClick");
        if (sourceKey == null) {
            return;
        }
        TreeView tv;
        Map<String, Map<String, List<String>>> dataResource;
        TreeNode rootNode;
        // Read once for all branches. When true, an exact entity number also counts as a match,
        // and tree labels get their number in brackets.
        boolean showNum = (Boolean)this.getModel().getValue("shownum");
        if ("searchap".equals(key)) {
            if (StringUtils.isBlank(text)) {// 清空搜索框,重新加载权限树
                // The cached filtered list is removed first, so the page leaves search mode before
                // the full tree is rebuilt for the current dimension type.
                this.getPageCache().removeBigObject("allFuncPermTreeSearchMode");
                tv = (TreeView)this.getControl("tree_allfunctionperm");
                String dimType = (String) this.getModel().getValue("dimtype");
                funcPermTreeUtil.initFuncPermLeftTree(tv, dimType, showNum);
            } else {
                // Together these three maps drive the full-tree search: node records, entity
                // number to a comma list of assignable permission item ids, and item id to item
                // number.
                Map<String, String> allPermNodeInfoMap = funcPermTreeUtil.getAllPermNodeInfoMap();
                Map<String, String> entityAssignablePermItemMap = funcPermTreeUtil.getEntityAssignablePermItemMap();
                Map<String, String> permItemIdNumberMap = funcPermTreeUtil.getPermItemIdNumberMap();
                Collection<String> values = allPermNodeInfoMap.values();
                List<String> searchInfos = new ArrayList<>(100);

                // 搜索规则：先按名称（或显示编号时按编号）匹配实体，再展开该实体可分配的权限项
                for (String value : values) {
                    // Index 6 is the entity number and index 7 the entity name; rebuildTree also
                    // reads indexes 1, 2, 4 and 5 for the cloud and app.
                    String[] arr = value.split("    ");// 4个空格
                    String entityName = arr[7];
                    String entityNum = arr[6];
                    // The name test is a case-sensitive substring match, while the number must
                    // match exactly and counts only when numbers are shown. For example, text
                    // "Order" matches the name "Sales Order".
                    if (entityName.contains(text) || (showNum && entityNum.equals(text))) {
                        // A matching entity with no assignable items adds nothing, so it does not
                        // appear in the result.
                        String permItemStr = entityAssignablePermItemMap.get(entityNum);
                        if (StringUtils.isNotEmpty(permItemStr)) {
                            // Empty pieces from doubled or trailing commas are skipped below.
                            String[] permItemIdArr = permItemStr.split(",");
                            for (String permItemId : permItemIdArr) {
                                if (!StringUtils.isEmpty(permItemId)) {
                                    String permItemNum = permItemIdNumberMap.get(permItemId);
                                    // Each output record is the entity record plus two fields: the
                                    // item number at index 8 and the item id at index 9, which
                                    // rebuildTree needs to add item nodes. An entity with three
                                    // items yields three consecutive records.
                                    searchInfos.add(String.join("    ", value, permItemNum, permItemId));
                                }
                            }

                        }
                    }
                }
                this.getPageCache().putBigObject("allFuncPermTreeSearchMode", SerializationUtils.toJsonString(searchInfos));
                // Passing true makes rebuildTree add permission item nodes under each entity.
                rebuildTree("tree_allfunctionperm", searchInfos, true);
            }
        } else if ("userfuncpermsearchap".equals(key)) {
            // In batch assignment mode the assigned data lives under the "batchAssign" cache key
            // rather than the row key, so that key is used for both the reload and the filter
            // below.
            String flagBatchAssign = this.getPageCache().get("batchAssignFlag");
            if(StringUtils.isNotEmpty(flagBatchAssign)){
                sourceKey = "batchAssign";
            }
            if (StringUtils.isBlank(text)) {// 清空搜索框,重新加载权限树
                this.getPageCache().removeBigObject("userFuncPermTreeSearchMode");
                tv = (TreeView)this.getControl("tree_funcperm");
                // 清空原节点
                tv.deleteAllNodes();
                // The big object cached under the row key holds the already assigned permissions
                // as nested maps, which createCloudNodes expands under the new root.
                dataResource = (Map) SerializationUtils.fromJsonString(this.getPageCache().getBigObject(sourceKey), Map.class);
                rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAllreadyAssignDesc());
                rootNode.setIsOpened(true);
                tv.addNode(rootNode);
                funcPermTreeUtil.createCloudNodes(rootNode, dataResource, showNum);
            } else {
                // Each row's current assignment is stored as a JSON list of record strings under
                // the function tree key. The function, field and data permission searches all
                // filter this same list.
                Map<String, Map<String, String>> assignPermCurInfoMap = getAssignPermCacheUtil().getAssignPermCurInfoMap();

                String curPermDetailStr = assignPermCurInfoMap.get("tree_funcperm").get(sourceKey);
                List<String> curPermDetail;
                // When no list is stored for the row, the result is empty and the tree shows only
                // its root.
                if (StringUtils.isNotEmpty(curPermDetailStr)) {
                    curPermDetail = SerializationUtils.fromJsonStringToList(curPermDetailStr, String.class);
                } else {
                    curPermDetail = new ArrayList<>(10);
                }

                List<String> searchInfos = new ArrayList<>(100);
                for (String value : curPermDetail) {
                    String[] arr = value.split("    ");// 4个空格
                    String entityName = arr[7];
                    String entityNum = arr[6];
                    if (entityName.contains(text) || (showNum && entityNum.equals(text))) {
                        // Records are copied unchanged; no item fields are appended here.
                        searchInfos.add(value);
                    }
                }
                this.getPageCache().putBigObject("userFuncPermTreeSearchMode", SerializationUtils.toJsonString(searchInfos));
                // Because true is passed, item nodes appear only for records that already carry
                // ten or more fields; shorter records are logged and skipped by rebuildTree.
                rebuildTree("tree_funcperm", searchInfos, true);
            }
        } else {
            if ("fieldpermsearchap".equals(key)) {
                // The field permission search does nothing in batch assignment mode.
                String flagBatchAssign = this.getPageCache().get("batchAssignFlag");
                if(StringUtils.isNotEmpty(flagBatchAssign)){
                    return;
                }
                // The tree is about to be rebuilt with new nodes, so the remembered field
                // permission click is discarded.
                this.getPageCache().remove("lastClickFieldPermNode");
                if (StringUtils.isBlank(text)) {// 清空搜索框,重新加载权限树
                    this.getPageCache().removeBigObject("fieldPermTreeSearchMode");
                    // The row key has the form "dimtype|dimid" with a numeric id; for example,
                    // "a|100" gives type "a" and id 100. A non-numeric id makes Long.valueOf
                    // throw.
                    String[] arr = sourceKey.split("\\|");
                    // arr[0]是dimtype,arr[1]是dimid
                    initFieldPermTree(arr[0], Long.valueOf(arr[1]));
                    this.getModel().setValue("fieldpermsetup", Boolean.valueOf(false));
                } else {
                    Map<String, Map<String, String>> assignPermCurInfoMap = getAssignPermCacheUtil().getAssignPermCurInfoMap();
                    String curPermDetailStr = assignPermCurInfoMap.get("tree_funcperm").get(sourceKey);
                    List<String> curPermDetail;
                    if (StringUtils.isNotEmpty(curPermDetailStr)) {
                        curPermDetail = SerializationUtils.fromJsonStringToList(curPermDetailStr, String.class);
                    } else {
                        curPermDetail = new ArrayList<>(10);
                    }

                    List<String> searchInfos = new ArrayList<>(100);
                    for (String value : curPermDetail) {
                        String[] arr = value.split("    ");// 4个空格
                        String entityName = arr[7];
                        String entityNum = arr[6];
                        if (entityName.contains(text) || (showNum && entityNum.equals(text))) {
                            searchInfos.add(value);
                        }
                    }
                    this.getPageCache().putBigObject("fieldPermTreeSearchMode", SerializationUtils.toJsonString(searchInfos));
                    // Passing false makes the field permission tree stop at entity nodes.
                    rebuildTree("tree_fieldperm", searchInfos, false);
                    this.getModel().setValue("fieldpermsetup", Boolean.valueOf(false));
                }

                // These three grids are emptied, and the tab is hidden, whether the text is blank
                // or not.
                this.getModel().deleteEntryData("fieldperm_entry");// 重新查询,重置表格
                this.getModel().deleteEntryData("entryentity_fps");// 重新查询,重置表格
                this.getModel().deleteEntryData("entryentity_fps_sensitive");// 重新查询,重置表格
                this.getView().setVisible(Boolean.FALSE, new String[] { "tab_fieldperm" });
            } else {
                if ("datapermsearchap".equals(key)) {
                    String flagBatchAssign = this.getPageCache().get("batchAssignFlag");
                    if(StringUtils.isNotEmpty(flagBatchAssign)){
                        return;
                    }
                    // The map is fetched before the blank check because
                    // needUpdateDataPermPageCache receives it first, before the last click is
                    // cleared and the tree is rebuilt.
                    Map<String, Map<String , String>> assignPermCurInfoMap = getAssignPermCacheUtil().getAssignPermCurInfoMap();
                    needUpdateDataPermPageCache(null, assignPermCurInfoMap);
                    this.getPageCache().remove("lastClickDataPermNode");
                    if (StringUtils.isBlank(text)) {// 清空搜索框,重新加载权限树
                        this.getPageCache().removeBigObject("dataPermTreeSearchMode");
                        // When setup is on, only the flag is turned off and no tree is built here.
                        // Otherwise the assigned tree is rebuilt from the row's cached data, the
                        // same way as the function tree.
                        boolean setup = (Boolean)this.getModel().getValue("datapermsetup");
                        if (setup) {
                            this.getModel().setValue("datapermsetup", Boolean.valueOf(false));
                        }else {
                            tv = (TreeView)this.getControl("tree_dataperm");
                            // 清空原节点
                            tv.deleteAllNodes();
                            dataResource = (Map) SerializationUtils.fromJsonString(this.getPageCache().getBigObject(sourceKey), Map.class);
                            rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAllreadyAssignDesc());
                            rootNode.setIsOpened(true);
                            tv.addNode(rootNode);
                            funcPermTreeUtil.createCloudNodes(rootNode, dataResource, showNum);
                        }
                    } else {
                        // This uses the same per-row list and the same filter as the field
                        // permission search.
                        String curPermDetailStr = assignPermCurInfoMap.get("tree_funcperm").get(sourceKey);
                        List<String> curPermDetail;
                        if (StringUtils.isNotEmpty(curPermDetailStr)) {
                            curPermDetail = SerializationUtils.fromJsonStringToList(curPermDetailStr, String.class);
                        } else {
                            curPermDetail = new ArrayList<>(10);
                        }

                        List<String> searchInfos = new ArrayList<>(100);
                        for (String value : curPermDetail) {
                            String[] arr = value.split("    ");// 4个空格
                            String entityName = arr[7];
                            String entityNum = arr[6];
                            if (entityName.contains(text) || (showNum && entityNum.equals(text))) {
                                searchInfos.add(value);
                            }
                        }
                        this.getPageCache().putBigObject("dataPermTreeSearchMode", SerializationUtils.toJsonString(searchInfos));
                        rebuildTree("tree_dataperm", searchInfos, false);
                        this.getModel().setValue("datapermsetup", Boolean.valueOf(false));
                    }

                    // The filter grid is cleared and hidden whether the text is blank or not.
                    this.clearDataPermFilterGrid();// 重新查询,重置表格
                    this.getView().setVisible(Boolean.FALSE, new String[] { "filtergrid_dataperm" });
                } else {
                    if ("datarulesearchap".equals(key)) {
                        String flagBatchAssign = this.getPageCache().get("batchAssignFlag");
                        if(StringUtils.isNotEmpty(flagBatchAssign)){
                            return;
                        }
                        // The tree is about to be rebuilt, so the remembered data rule click is
                        // discarded.
                        this.getPageCache().remove("lastClickDataRuleNode");
                        if (StringUtils.isBlank(text)) {// 清空搜索框,重新加载权限树
                            this.getPageCache().removeBigObject("dataRuleTreeSearchMode");
                            // Same "dimtype|dimid" form and numeric id rule as for field
                            // permissions.
                            String[] arr = sourceKey.split("\\|");
                            // arr[0]是dimtype,arr[1]是dimid
                            initDataRuleTree(arr[0], Long.valueOf(arr[1]));
                            this.getModel().setValue("datarulesetup", Boolean.valueOf(false));
                        } else {
                            // Unlike the other assigned-tree searches, data rules filter the
                            // helper's full node map rather than the per-row list, and the records
                            // keep no item fields.
                            Map<String, String> allPermNodeInfoMap = funcPermTreeUtil.getAllPermNodeInfoMap();
                            Collection<String> values = allPermNodeInfoMap.values();
                            List<String> searchInfos = new ArrayList<>(100);

                            for (String value : values) {
                                String[] arr = value.split("    ");// 4个空格
                                String entityName = arr[7];
                                String entityNum = arr[6];
                                if (entityName.contains(text) || (showNum && entityNum.equals(text))) {
                                    searchInfos.add(value);
                                }
                            }
                            this.getPageCache().putBigObject("dataRuleTreeSearchMode", SerializationUtils.toJsonString(searchInfos));
                            // The data rule tree gets the assign object root and no item nodes.
                            rebuildTree("tree_datarule", searchInfos, false);

                            this.getModel().setValue("datarulesetup", Boolean.valueOf(false));
                        }
                        // Both rule grids are emptied, and the tab is hidden, whether the text is
                        // blank or not.
                        this.getModel().deleteEntryData("datarule_entry");// 重新查询,重置表格
                        this.getModel().deleteEntryData("bddatarule_entry");// 重新查询,重置表格
                        this.getView().setVisible(Boolean.FALSE, new String[]{"tab_datarule"});
                    }
                }
            }
        }
    }

    /**
     * Clears the named tree and rebuilds it from ordered records; the flag controls whether
     * permission item nodes are added under entities. Any other tree key returns before a control
     * is touched.
     */
    private void rebuildTree(String treeView, List<String> searchInfos, boolean funcPermTree) {
        TreeNode rootNode = null;
        TreeView tv = null;

        // Only the root label differs between trees: the full function tree uses the function
        // permission label, data rules use the assign object label, and the rest use the already
        // assigned label.
        switch (treeView) {
            case "tree_allfunctionperm":
                rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getFuncPerm());
                rootNode.setIsOpened(true);
                tv = (TreeView) this.getControl("tree_allfunctionperm");
                break;
            case "tree_funcperm":
                rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAllreadyAssignDesc());
                rootNode.setIsOpened(true);
                tv = (TreeView) this.getControl("tree_funcperm");
                break;
            case "tree_fieldperm":
                rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAllreadyAssignDesc());
                rootNode.setIsOpened(true);
                tv = (TreeView) this.getControl("tree_fieldperm");
                break;
            case "tree_dataperm":
                rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAllreadyAssignDesc());
                rootNode.setIsOpened(true);
                tv = (TreeView) this.getControl("tree_dataperm");
                break;
            case "tree_datarule":
                rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAssignObj());
                rootNode.setIsOpened(true);
                tv = (TreeView) this.getControl("tree_datarule");
                break;
            default:
                // 非以上权限树
                return;
        }

        // 清空原节点
        tv.deleteAllNodes();
        tv.addNode(rootNode);

        // Used for node labels; a missing name falls back to the id or number from the record.
        Map<String, String> cloudNameMap = funcPermTreeUtil.getCloudNameMap();
        Map<String, String> appNameMap = funcPermTreeUtil.getAppNameMap();
        Map<String, String> entityNumNameMap = funcPermTreeUtil.getEntityNumNameMap();
        Map<String, String> permItemIdNameMap = funcPermTreeUtil.getPermItemIdNameMap();

        boolean showNum = (Boolean) this.getModel().getValue("shownum");

        // 重新加载树
        if (!CollectionUtils.isEmpty(searchInfos)) {
            // lastKey and lastEntityNode carry over between records, so consecutive records for
            // the same cloud, app and entity reuse the nodes found for the first one.
            String lastKey = "";
            String lastEntityNode = "";
            TreeNode cloudNode = null;
            TreeNode appNode = null;
            TreeNode entityNode = null;
            String entityNodeId = "";
            for (String searchInfo : searchInfos) {
                String[] arr = searchInfo.split("    ");// 4个空格
                String cloudId = arr[2];
                // Records of this one cloud id are left out of every rebuilt tree.
                if ("2HGKCE94QELW".equals(cloudId)) {// 跳过该云
                    continue;
                }
                String appId = arr[5];
                String entityNum = arr[6];
                // For example, cloud "C1", app "A1" and entity "e1" give the key "C1_A1_e1". Later
                // records with the same key skip straight to adding their item node under the
                // current entity node.
                String curKey = cloudId + '_' + appId + '_' +  entityNum;
                if (!lastKey.equals(curKey)) {
                    lastKey = curKey;
                    String cloudNodeId = "cloud#" + cloudId;
                    // Looking nodes up by id keeps cloud, app and entity nodes unique even when
                    // records of one entity are not adjacent.
                    cloudNode = rootNode.getTreeNode(cloudNodeId);
                    if (cloudNode == null) {// 云树中不存在该节点
                        String cloudName = cloudNameMap.get(cloudId);
                        if (StringUtils.isEmpty(cloudName)) {
                            cloudName = cloudId;
                        }
                        if (showNum) {// 显示编号
                            // With numbers shown, a cloud whose record has no number is labelled
                            // like "Name(NotFound)".
                            String cloudNumber = StringUtils.isEmpty(arr[1]) ? "NotFound" : arr[1];
                            cloudName = cloudName + '(' + cloudNumber + ')';
                        }

                        cloudNode = new TreeNode("-1", cloudNodeId, cloudName);
                        cloudNode.setIsOpened(true);
                        rootNode.addChild(cloudNode);
                    }

                    String appNodeId = "app#" + appId;
                    appNode = cloudNode.getTreeNode(appNodeId);
                    if (appNode == null) {
                        String appName = appNameMap.get(appId);
                        if (StringUtils.isEmpty(appName)) {
                            appName = appId;
                        }
                        if (showNum) {// 显示编号
                            // Same number fallback as for clouds.
                            String appNumber = StringUtils.isEmpty(arr[4]) ? "NotFound" : arr[4];
                            appName = appName + '(' + appNumber + ')';
                        }

                        appNode = new TreeNode(cloudNodeId, appNodeId, appName);
                        appNode.setIsOpened(true);
                        cloudNode.addChild(appNode);
                    }

                    // The entity id combines the entity number and the app id, for example
                    // "entity#e1@A1", so one entity under two apps gets two nodes.
                    entityNodeId = "entity#" + entityNum + '@' + appId;
                    // This is reached when only the cloud differs from the previous record while
                    // the app and entity are the same. The function tree then skips the whole
                    // record, while the other trees go on to the lookup.
                    if (!lastEntityNode.equals("") && lastEntityNode.equals(entityNodeId)) {// entity相同，只是权限项不同
                        if (funcPermTree) {
                            // 功能权限树不需要重复添加实体节点
                            continue;
                        }
                    }

                    lastEntityNode = entityNodeId;
                    entityNode = appNode.getTreeNode(entityNodeId);
                    if (entityNode == null) {
                        String entityName = entityNumNameMap.get(entityNum);
                        if (StringUtils.isEmpty(entityName)) {// 不存在
                            entityName = entityNum;
                            // Without a known name, the number becomes the label and "NotFound" is
                            // shown as its number, for example "e1(NotFound)".
                            entityNum = "NotFound";
                        }
                        if (showNum) {// 显示编号
                            entityName = entityName + '(' + entityNum + ')';
                        }

                        entityNode = new TreeNode(appNodeId, entityNodeId, entityName);
                        if (null != appNode) {// appNode不应该为空的
                            appNode.addChild(entityNode);
                        }
                    }
                }

                // Item nodes are added without a lookup, one per record, under the entity node
                // found or created for that record's key.
                if (funcPermTree) {
                    // 功能权限树需要加上权限项节点
                    if (arr.length < 10) {
                        // Records without fields 8 and 9, such as plain entity records, are logged
                        // at debug level and add no item node.
                        logger.debug("arr[]:" + Arrays.toString(arr));
                        continue;
                    }
                    String permItemId = arr[9];
                    // For example, item "p1" on entity "e1" in app "A1" gives "permitem#p1@e1|A1",
                    // which ties the item id to its entity and app.
                    String permItemNodeId = "permitem#" + permItemId + '@' + arr[6] + '|' + appId;
                    String permItemName = permItemIdNameMap.get(permItemId);
                    String permItemNumber = arr[8];
                    // Same fallback as for entities: the item number becomes the label and
                    // "NotFound" is shown as the number.
                    if (StringUtils.isEmpty(permItemName)) {
                        permItemName = permItemNumber;
                        permItemNumber = "NotFound";
                    }
                    if (showNum) {// 显示编号
                        permItemName = permItemName + '(' + permItemNumber + ')';
                    }
                    TreeNode permItemNode = new TreeNode(entityNodeId, permItemNodeId, permItemName);
                    if (null != entityNode) {// entityNode不应该为空的
                        entityNode.addChild(permItemNode);
                    }
                }
            }
        }
    }
}
