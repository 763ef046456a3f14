/*
 * Keeps a user's multi-dimension direct permission assignment in the page cache as JSON and
 * rebuilds the form's trees and entries from it. Deleting dimensions goes through
 * clearCacheAfterDelDim: it reads the per-dimension assign info and many change and remove
 * tracking collections, updates them for each deleted dimension, and writes them all back in one
 * batch. It then resets the trees, entries and search mode. showFieldForm opens a selection list
 * for field permissions, field permission schemes or base-data rules, passes in the rows already
 * present, and sets a callback id that names the source when the list closes. The getDel* and
 * getSelectedDimEntry helpers turn a grid's selected rows into key lists.
 */
package kd.bos.permission.formplugin.plugin.user;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import kd.bos.base.common.thread.PermTaskType;
import kd.bos.base.common.thread.PermThreadPools;
import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.FieldPermSchemeHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * Form plugin for the direct-assignment page; all state between requests lives in the page cache,
 * not in fields.
 */
@SdkInternal
public class UserDirectAssignPermMultiPlugin extends AbstractFormPlugin
    implements IBillPlugin, TreeNodeQueryListener, TreeNodeClickListener, TabSelectListener, RowClickEventListener,
    BeforeF7SelectListener, BeforeQuickAddNewListener, SearchEnterListener {

  /**
   * Used here only to record the exception that clearTreeViewAndEntry catches and does not
   * rethrow.
   */
  private static final Log logger = LogFactory.getLog(UserDirectAssignPermMultiPlugin.class);

  /**
   * Removes each listed dimension of the current dimension type from every cached tracking
   * structure. A null or empty list returns before the form is flagged as changed.
   */
  private void clearCacheAfterDelDim(List<String> delDims) {
    if (CollectionUtils.isEmpty(delDims)) {
      return;
    }
    // Flags the form as changed even though the edits so far live only in the page cache.
    getModel().setValue("datachangeflag", true);

    // The dimension type selects the inner map, and it prefixes every dimension key built below.
    String dimType = (String) getModel().getValue("dimtype");
    // 获取缓存数据
    Map<String, Map<String, String>> userDirectAssignDim = (Map<String, Map<String, String>>)
        SerializationUtils.fromJsonString(getPageCache().get("pgcache_user_assign_dim_info"), Map.class);
    // Maps dimId to a comma-separated info string. Removing entries here changes
    // userDirectAssignDim itself, so re-serializing that outer map persists the deletion.
    Map<String, String> curDimTypeAssignInfo = userDirectAssignDim.get(dimType);

    // 获取各种用户级辅助缓存数据参数
    Set<String> dimDataChangeSet = getAssignPermCacheUtil().getDimDataChangeSet();
    Set<String> addDimSet = getAssignPermCacheUtil().getAddDimSet();
    Map<String, String> emptyDimMap = getAssignPermCacheUtil().getEmptyDimMap();
    Set<String> removeDimSet = getAssignPermCacheUtil().getRemoveDimSet();
    Set<String> changeFieldPermDimSet = getAssignPermCacheUtil().getChangeFieldPermDimSet();
    Set<String> removeFieldPermDimSet = getAssignPermCacheUtil().getRemoveFieldPermDimSet();
    Set<String> changeDataPermDimSet = getAssignPermCacheUtil().getChangeDataPermDimSet();
    Set<String> removeDataPermDimSet = getAssignPermCacheUtil().getRemoveDataPermDimSet();
    Set<String> changeDataRuleDimSet = getAssignPermCacheUtil().getChangeDataRuleDimSet();
    Set<String> removeDataRuleDimSet = getAssignPermCacheUtil().getRemoveDataRuleDimSet();
    Set<String> changeFpsDimSet = getAssignPermCacheUtil().getChangeFpsDimSet();
    Set<String> removeFpsDimSet = getAssignPermCacheUtil().getRemoveFpsDimSet();

    // 获取原始用户直接分配权限集合和当前用户直接分配权限集合
    Map<String, Map<String, String>> assignPermOriInfoMap = getAssignPermCacheUtil().getAssignPermOriInfoMap();
    Map<String, Map<String, String>> assignPermCurInfoMap = getAssignPermCacheUtil().getAssignPermCurInfoMap();

    // 获取结构树节点设置异常的缓存Map
    Map<String, Map<String, String>> dataPermSettingErrorMap = getAssignPermCacheUtil().getDataPermSettingErrorMap();
    Map<String, Map<String, Map<String, String>>> dataRuleSettingErrorMap =
        getAssignPermCacheUtil().getDataRuleSettingErrorMap();
    Map<String, Map<String, Map<String, String>>> fpSettingErrorMap = getAssignPermCacheUtil().getFPSettingErrorMap();

    // 需要从页面缓存中移除的 维度类型|维度ID 键
    Set<String> removeDimTypeDimIdSet = new HashSet<String>(8);
    // 开始移除维度数据
    for (String dimId : delDims) {
      // For example, dimType "org" and dimId "100" give "org|100". The tracking sets and error
      // maps use this key.
      String sourceKey = dimType + "|" + dimId;
      // 当前维度的用户直接分配权限信息
      String[] dimAssignInfoArr = curDimTypeAssignInfo.get(dimId).split(",");
      // 清除维度的空维度、新增和数据变更标记
      emptyDimMap.remove(sourceKey);
      addDimSet.remove(sourceKey);
      dimDataChangeSet.remove(sourceKey);
      // 直授功能权限
      String userPermId = dimAssignInfoArr[3];
      // Only an existing function permission record needs a removal entry, recorded as key plus
      // id, e.g. "org|100|11".
      if (StringUtils.isNotEmpty(userPermId)) {
        removeDimSet.add(sourceKey + "|" + userPermId);
      }
      // 字段权限
      String userFieldPermId = dimAssignInfoArr[4];
      // An existing field-permission record is queued for removal by its own id. Without one, only
      // unsaved changes existed, so just the pending change mark is discarded.
      if (StringUtils.isNotEmpty(userFieldPermId)) {
        removeFieldPermDimSet.add(userFieldPermId);
      } else {
        changeFieldPermDimSet.remove(sourceKey);
      }
      // 数据权限
      String userDataPermId = dimAssignInfoArr[5];
      // Same rule as for field permissions: an existing data-permission id is queued, otherwise
      // only the pending change is dropped.
      if (StringUtils.isNotEmpty(userDataPermId)) {
        removeDataPermDimSet.add(userDataPermId);
      } else {
        changeDataPermDimSet.remove(sourceKey);
      }
      // 数据规则
      removeDataRuleDimSet.add(sourceKey);
      changeDataRuleDimSet.remove(sourceKey);
      // 字段权限方案
      removeFpsDimSet.add(sourceKey);
      changeFpsDimSet.remove(sourceKey);

      // 移除原始用户直接分配权限信息
      assignPermOriInfoMap.values().forEach(x -> {
        x.remove(dimType + "|" + dimId);
      });
      // 移除当前用户直接分配权限信息
      assignPermCurInfoMap.values().forEach(x -> {
        x.remove(dimType + "|" + dimId);
      });

      // Collects the cache entries stored directly under the dimension key, so they can be removed
      // in one call after the loop.
      removeDimTypeDimIdSet.add(dimType + "|" + dimId);

      // Dropping the dimId here is what removes it from the serialized assign info.
      curDimTypeAssignInfo.remove(dimId);

      // 移除结构树节点设置异常的缓存Map
      dataPermSettingErrorMap.remove(sourceKey);
      dataRuleSettingErrorMap.remove(sourceKey);
      fpSettingErrorMap.remove(sourceKey);
    }

    getPageCache().batchRemove(new ArrayList<>(removeDimTypeDimIdSet));

    // 准备更新缓存
    Map<String, String> newDataCache = new HashMap<>(16);
    newDataCache.put("pgcache_user_assign_dim_info", SerializationUtils.toJsonString(userDirectAssignDim));
    newDataCache.put("emptyDimMap", SerializationUtils.toJsonString(emptyDimMap));
    newDataCache.put("addDimSet", SerializationUtils.toJsonString(addDimSet));
    newDataCache.put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
    newDataCache.put("removeDimSet", SerializationUtils.toJsonString(removeDimSet));
    newDataCache.put("changeFieldPermDimSet", SerializationUtils.toJsonString(changeFieldPermDimSet));
    newDataCache.put("removeFieldPermDimSet", SerializationUtils.toJsonString(removeFieldPermDimSet));
    newDataCache.put("changeDataPermDimSet", SerializationUtils.toJsonString(changeDataPermDimSet));
    newDataCache.put("removeDataPermDimSet", SerializationUtils.toJsonString(removeDataPermDimSet));
    newDataCache.put("changeDataRuleDimSet", SerializationUtils.toJsonString(changeDataRuleDimSet));
    newDataCache.put("removeDataRuleDimSet", SerializationUtils.toJsonString(removeDataRuleDimSet));
    newDataCache.put("changeFpsDimSet", SerializationUtils.toJsonString(changeFpsDimSet));
    newDataCache.put("removeFpsDimSet", SerializationUtils.toJsonString(removeFpsDimSet));
    newDataCache.put("dataPermSettingErrorMap", SerializationUtils.toJsonString(dataPermSettingErrorMap));
    newDataCache.put("dataRuleSettingErrorMap", SerializationUtils.toJsonString(dataRuleSettingErrorMap));
    newDataCache.put("fpSettingErrorMap", SerializationUtils.toJsonString(fpSettingErrorMap));

    // The original and current snapshots are persisted through the cache util rather than through
    // newDataCache.
    getAssignPermCacheUtil().putAssignPermOriInfoMap(assignPermOriInfoMap);
    getAssignPermCacheUtil().putAssignPermCurInfoMap(assignPermCurInfoMap);

    // 更新缓存
    getPageCache().put(newDataCache);
    // 清除各结构树上次点击的节点
    getPageCache().remove("lastClickFieldPermNode");
    getPageCache().remove("lastClickDataPermNode");
    getPageCache().remove("lastClickDataRuleNode");

    // 清空结构树和分录，并复位搜索模式
    clearTreeViewAndEntry();

    clearAllSearchMode();
  }

  /**
   * Opens the picker that matches pageType; any other pageType returns without showing anything.
   * Each branch requires the last-clicked node of the relevant tree to start with "entity#".
   * Otherwise it shows a 2000 ms tip and returns.
   */
  private void showFieldForm(String pageType) {
    // 获取当前选择的实体结构树节点
    String nodeId = "";
    // 目标表单的字段编码
    String idField = "";
    // 目标表单的字段名称
    String nameField = "";
    // 当前表单的实体行数
    int listRowCount = 0;

    // 目标表单
    ListShowParameter fsp = ShowFormHelper.createShowListForm("perm_choosefieldpage", true, 0, true);

    if ("fieldperm_entry".equals(pageType)) {
      // 获取当前选中的节点
      nodeId = getPageCache().get("lastClickFieldPermNode");
      if (StringUtils.isEmpty(nodeId) || !nodeId.startsWith("entity#")) {
        getView().showTipNotification(ConstantsHelper.getDesc_PleaseChooseEntNodeFirst(), 2000);
        return;
      }
      idField = "fieldperm_fieldnum";
      nameField = "fieldperm_fieldname";
      // 当前表单的行数
      listRowCount = getModel().getEntryRowCount("fieldperm_entry");

      fsp.setCloseCallBack(new CloseCallBack(this, "perm_choosefieldpage"));

    } else if ("entryentity_fps_sensitive".equals(pageType)) {
      // 获取当前选中的节点
      nodeId = getPageCache().get("lastClickFieldPermNode");
      if (StringUtils.isEmpty(nodeId) || !nodeId.startsWith("entity#")) {
        getView().showTipNotification(ConstantsHelper.getDesc_PleaseChooseEntNodeFirst(), 2000);
        return;
      }

      idField = "fps_sensitive";
      // Element 1 of the parsed node id is the entity number, which feeds the scheme filter. The
      // flag is true for the sensitive list and false in the entryentity_fps branch.
      String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
      String currEntNum = nodeInfoArr[1];
      List<QFilter> qList = FieldPermSchemeHelper.getFpsQfilter(currEntNum, true, null);

      fsp = PermFormCommonUtil.getFpsF7ListShowParameter(getPageCache(), qList);

      fsp.setCloseCallBack(new CloseCallBack(this, "CLOSECALLBACK_ADDFPS_SENSITIVE"));

      // Passes the schemes already in the sensitive entry to the picker as selected rows.
      setSeleted(fsp, true);

    } else if ("entryentity_fps".equals(pageType)) {
      // 获取当前选中的节点
      nodeId = getPageCache().get("lastClickFieldPermNode");
      if (StringUtils.isEmpty(nodeId) || !nodeId.startsWith("entity#")) {
        getView().showTipNotification(ConstantsHelper.getDesc_PleaseChooseEntNodeFirst(), 2000);
        return;
      }

      idField = "fps";
      String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
      String currEntNum = nodeInfoArr[1];
      List<QFilter> qList = FieldPermSchemeHelper.getFpsQfilter(currEntNum, false, null);

      fsp = PermFormCommonUtil.getFpsF7ListShowParameter(getPageCache(), qList);

      fsp.setCloseCallBack(new CloseCallBack(this, "CLOSECALLBACK_ADDFPS"));

      setSeleted(fsp, false);

    } else if ("bddatarule_entry".equals(pageType)) {
      // 获取当前选中的节点
      nodeId = getPageCache().get("lastClickDataRuleNode");
      if (StringUtils.isEmpty(nodeId) || !nodeId.startsWith("entity#")) {
        getView().showTipNotification(ConstantsHelper.getDesc_PleaseChooseEntNodeFirst(), 2000);
        return;
      }
      idField = "bdpropkey";
      nameField = "bdpropname";
      // 当前表单的行数
      listRowCount = getModel().getEntryRowCount("bddatarule_entry");
      fsp.setCloseCallBack(new CloseCallBack(this, "CallBackId_bdPropKey"));
      // 显示基础属性
      fsp.setCustomParam("param_ifShowBaseDataProp", "true");
      fsp.setCustomParam("BillTypePropShow", "1");
    } else {
      return;
    }

    // 检查当前选中的节点是否是实体节点
    this.checkEntityNode(nodeId, true);

    // Scheme pickers are already fully configured and shown as they are. The other two still need
    // the existing rows gathered and excluded.
    if (!("entryentity_fps_sensitive".equals(pageType) || "entryentity_fps".equals(pageType))) {

      // 根据实体节点的ID获取实体编码
      String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
      String entityNum = nodeInfoArr[1];

      // 已选数据的集合
      Set<String> idSet = new HashSet<>();
      // 当前循环的 id 和 name
      String id = null, name = null;

      ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();

      // 处理表单现有的数据
      StringBuilder key = new StringBuilder();
      // Builds one key per existing row and skips rows whose code is null. For example, field
      // number "amount" with name "Amount" gives "amount||Amount". A base-data rule also appends
      // the base entity number, e.g. "amount||Amount||bd_customer". The builder is reset at the
      // end of each pass so it can be reused.
      for (int index = 0; index < listRowCount; index++) {
        // 获取当前行的编码
        Object obj = getModel().getValue(idField, index);
        if (null == obj) {
          continue;
        } else {
          id = (String) obj;
        }
        name = (String) getModel().getValue(nameField, index);
        key.append(id).append("||").append(name);

        if ("bddatarule_entry".equals(pageType)) {
          DynamicObject value = (DynamicObject) getModel().getValue("bdentity", index);
          String propEntity = value.getString("number");
          key.append("||").append(propEntity);
          id = key.toString();
        } else if ("fieldperm_entry".equals(pageType)) {
          // 对id进行组装 组装条件包括字段编码 字段名称
          id = key.toString();
        }

        // Existing rows go in flagged FALSE, unlike setSeleted, which flags scheme rows TRUE.
        ListSelectedRow listSelectedRow = new ListSelectedRow(key.toString(), Boolean.FALSE);

        listSelectedRow.setName(name);
        listSelectedRow.setNumber(id);

        listSelectedRowCollection.add(listSelectedRow);
        if (StringUtils.isNotEmpty(id)) {
          idSet.add(id);
        }
        key.setLength(0);
      }

      fsp.setCustomParam("paramEntityName", entityNum);
      fsp.setCustomParam("paramAllReadySelectedPropertyNameSet", idSet);
      fsp.setListSelectedRowCollection(listSelectedRowCollection);
      fsp.getOpenStyle().setShowType(ShowType.Modal);
      // The collected keys are filtered out with "fieldid not in". The filter is added only when
      // there is at least one key.
      if (!CollectionUtils.isEmpty(idSet)) {
        fsp.getListFilterParameter().getQFilters().add(new QFilter("fieldid", "not in", idSet));
      }

      fsp.setShowTitle(true);
      fsp.setHasRight(true);

      getView().showForm(fsp);
    } else {
      getView().showForm(fsp);
    }
  }

  /**
   * Builds the picker's preselected rows from the chosen scheme entry, keyed by scheme id, with
   * name and number read through the scheme reference. A null or empty entry still replaces the
   * collection with an empty one.
   */
  private void setSeleted(ListShowParameter fsp, boolean sensitive) {
    ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();

    DynamicObjectCollection doc =
        getModel().getEntryEntity(sensitive ? "entryentity_fps_sensitive" : "entryentity_fps");
    if (null != doc && !doc.isEmpty()) {
      for (DynamicObject dyn : doc) {
        if (null == dyn) {
          continue;
        }

        Long fpsId = dyn.getLong(sensitive ? "fps_sensitive_id" : "fps_id");
        String fpsName = dyn.getString(sensitive ? "fps_sensitive.name" : "fps.name");
        String fpsNumber = dyn.getString(sensitive ? "fps_sensitive.number" : "fps.number");

        // 已选中的字段权限方案行
        ListSelectedRow listSelectedRow = new ListSelectedRow(fpsId, Boolean.TRUE);

        listSelectedRow.setName(fpsName);
        listSelectedRow.setNumber(fpsNumber);

        listSelectedRowCollection.add(listSelectedRow);
      }
    }

    fsp.setListSelectedRowCollection(listSelectedRowCollection);
  }

  /**
   * Clears five trees, the right-side entries and the data-perm filter grid, then hides three
   * panels. Everything runs in one try, so the first failure skips the remaining steps and is only
   * logged as a warning.
   */
  private void clearTreeViewAndEntry() {
    try {
      // 清除树
      TreeView allFuncPermTree = (TreeView) getControl("tree_allfunctionperm");
      allFuncPermTree.deleteAllNodes();
      TreeView funcPermTree = (TreeView) getControl("tree_funcperm");
      funcPermTree.deleteAllNodes();
      TreeView fieldPermTree = (TreeView) getControl("tree_fieldperm");
      fieldPermTree.deleteAllNodes();
      TreeView dataPermTree = (TreeView) getControl("tree_dataperm");
      dataPermTree.deleteAllNodes();
      TreeView dataRuleTree = (TreeView) getControl("tree_datarule");
      dataRuleTree.deleteAllNodes();

      // 清除右侧分录
      Future<Void> submit = PermThreadPools.submit(new Callable<Void>() {
        @Override
        public Void call() throws Exception {
          getModel().deleteEntryData("fieldperm_entry");
          getModel().deleteEntryData("datarule_entry");
          getModel().deleteEntryData("bddatarule_entry");
          getModel().deleteEntryData("entryentity_fps_sensitive");
          getModel().deleteEntryData("entryentity_fps");
          return null;
        }
      }, PermTaskType.PERM_USERDIRECTASSIGNPERMMULTIPLUGIN);
      // 等待异步任务执行完成
      submit.get();

      clearDataPermFilterGrid();
      // 隐藏
      this.getView().setVisible(Boolean.FALSE, "filtergrid_dataperm", "tab_datarule", "tab_fieldperm");
    } catch (Exception e) {
      logger.warn("UserDirectAssignPermMultiPlugin.clearTreeViewAndEntry error", e);
    }
  }

  /**
   * Returns the bdpropkey of each selected base-data rule row, in selection order. A row without a
   * key contributes null.
   */
  private List<String> getDelBdDataRule() {
    EntryGrid eg = getControl("bddatarule_entry");
    int[] selectRows = eg.getSelectRows();
    List<String> data = new ArrayList<>(selectRows.length);
    for (int selectRow : selectRows) {
      String bdPropKey = (String) getModel().getValue("bdpropkey", selectRow);
      data.add(bdPropKey);
    }
    return data;
  }

  /**
   * Returns the perm item id of each selected data rule row. "emptyRow" stands in for rows without
   * an item, so the list keeps one element per selected row in the same order.
   */
  private List<String> getDelDataRule() {
    EntryGrid eg = getControl("datarule_entry");
    int[] selectRows = eg.getSelectRows();
    List<String> data = new ArrayList<>(selectRows.length);
    for (int selectRow : selectRows) {
      DynamicObject permItem = (DynamicObject) getModel().getValue("permitem", selectRow);
      if (permItem != null) {
        String permItemId = permItem.getString("id");
        data.add(permItemId);
      } else {
        // 占位使用
        data.add("emptyRow");
      }
    }
    return data;
  }

  /**
   * Generic form of getDelDataRule for the two scheme entries: the caller passes the grid key and
   * the reference field. Rows without a scheme likewise give "emptyRow".
   */
  private List<String> getDelFps(String fpsEntity, String fpsField) {
    EntryGrid eg = getControl(fpsEntity);
    int[] selectRows = eg.getSelectRows();
    List<String> data = new ArrayList<>(selectRows.length);
    for (int selectRow : selectRows) {
      DynamicObject dyn = (DynamicObject) getModel().getValue(fpsField, selectRow);
      if (dyn != null) {
        String id = dyn.getString("id");
        data.add(id);
      } else {
        data.add("emptyRow");
      }
    }
    return data;
  }

  /**
   * Returns the field number of each selected field-permission row; a row without one contributes
   * null.
   */
  private List<String> getDelFieldPerm() {
    EntryGrid eg = getControl("fieldperm_entry");
    int[] selectRows = eg.getSelectRows();
    List<String> data = new ArrayList<>(selectRows.length);
    for (int selectRow : selectRows) {
      String filedNum = (String) getModel().getValue("fieldperm_fieldnum", selectRow);
      data.add(filedNum);
    }
    return data;
  }

  /**
   * Returns the selected dimension ids as strings, the same form used as dimId in cache keys. A
   * null dimnum_id becomes "null" through String.valueOf.
   */
  private List<String> getSelectedDimEntry() {
    EntryGrid eg = getControl("dim_entry");
    int[] selectRows = eg.getSelectRows();
    List<String> data = new ArrayList<>(selectRows.length);
    for (int selectRow : selectRows) {
      Long dimId = (Long) getModel().getValue("dimnum_id", selectRow);
      data.add(String.valueOf(dimId));
    }
    return data;
  }
}
