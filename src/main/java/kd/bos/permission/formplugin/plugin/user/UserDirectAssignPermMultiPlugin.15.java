/*
 * Supports a form that assigns permissions directly to users and listens for tree, tab, row-click,
 * F7, quick-add and search events. The helpers shown read the selected dimension from the
 * dim_entry grid and the dimtab tab, and turn an entity's field map from FormHelper into string
 * names. They also supply an AssignPermCacheUtil over the page cache and show a localized
 * confirmation.
 */
package kd.bos.permission.formplugin.plugin.user;

import java.util.HashMap;
import java.util.Map;
import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.formplugin.util.AssignPermCacheUtil;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class UserDirectAssignPermMultiPlugin extends AbstractFormPlugin implements IBillPlugin,
                                                                    TreeNodeQueryListener, TreeNodeClickListener, TabSelectListener,
                                                                    RowClickEventListener, BeforeF7SelectListener, BeforeQuickAddNewListener, SearchEnterListener {
  /**
   * Field holding the cache helper; in the code shown, only getAssignPermCacheUtil reads it.
   */
  private AssignPermCacheUtil assignPermCacheUtil;

  /**
   * 根据实体编码获取字段信息
   * Param [entityNum, fieldPermGetFieldName]
   * entityNum - 实体编码
   * fieldPermGetFieldName - 传给 FormHelper.getAllFieldsMultiEnt 的取字段名标志
   * Return 字段标识到字段名称的映射
   */
  private Map<String, String> getEntityFieldNameInfo(String entityNum, boolean fieldPermGetFieldName) {
    // 取子实体字段Map
    Map<String, Object> allFieldsMultiEnt = FormHelper.getAllFieldsMultiEnt(entityNum, fieldPermGetFieldName);
    // Null or empty input yields an empty map, not null, so callers can iterate without a null
    // check.
    if (null == allFieldsMultiEnt || allFieldsMultiEnt.isEmpty()) {
      return new HashMap<>(0);
    }
    Map<String, String> fieldInfoMap = new HashMap<>(allFieldsMultiEnt.size());
    for (Map.Entry<String, Object> one : allFieldsMultiEnt.entrySet()) {
      // String.valueOf turns a null name into the text "null" rather than dropping the key.
      fieldInfoMap.put(one.getKey(), String.valueOf(one.getValue()));
    }
    return fieldInfoMap;
  }

  private String[] getSelectedDimInfo() {
    EntryGrid eg = (EntryGrid) getControl("dim_entry");
    // Only the first selected row is read below, so at least one row must be selected or the index
    // lookup fails.
    int[] selectRows = eg.getSelectRows();
    Tab dimTab = (Tab) this.getControl("dimtab");
    // 页签标识以 "|" 分隔，第二段为维度类型
    String currentTab = dimTab.getCurrentTab();
    // For a tab key "a|role" this yields "role"; a key without "|" throws.
    String dimTypeName = currentTab.split("\\|")[1];
    Object dimnameObj = this.getModel().getValue("dimname", selectRows[0]);
    // A row with no dimension still returns its type, paired with an empty name.
    if (null == dimnameObj) {
      return new String[]{"", dimTypeName};
    }
    String dimName = ((DynamicObject) dimnameObj).getString("name");
    return new String[]{dimName, dimTypeName};
  }

  private AssignPermCacheUtil getAssignPermCacheUtil() {
    // While the field is null, every call returns a fresh wrapper over the same page cache.
    return null == assignPermCacheUtil ? new AssignPermCacheUtil(this.getPageCache()) : assignPermCacheUtil;
  }

  private void showConfirm_RelatedRemoveFieldPermAndDataRule() {
    String tipStr = ResManager.getKDString("UserDirectAssignPermMultiPlugin_32", "bos-permission-formplugin",
        new Object[0]);
    // The dialog offers only an OK button, so it informs the user rather than asking for a choice.
    this.getView().showConfirm(tipStr, MessageBoxOptions.OK);
  }
}
