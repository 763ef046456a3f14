/*
 * Edits a rule whose group decides which entity type the main item and mutex items are picked
 * from, and which of that entity's properties show as extra entry columns. Picks go through a list
 * form opened with a close callback keyed by action id. closedCallBack then writes the chosen main
 * item or appends entry rows, and refreshes display names through SODUtils.getItemNames. On load,
 * column headers and visibility are rebuilt from the group, names are refreshed, items that no
 * longer resolve are dropped, and the reference flag is set. Changing the group once items exist
 * asks for confirmation, and one page-cache entry both remembers the old group and suppresses the
 * event raised when it is restored.
 */
package kd.bos.permission.formplugin.sod;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.utils.BaseUtils;
import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.sod.SODUtils;

/**
 * 互斥规则表单插件
 */
public class PermSodRuleFormPlugin extends AbstractFormPlugin {
    /**
     * Page-cache key and confirm callback id. While the entry is present it holds the previous
     * group id and marks the next group change event as a programmatic revert rather than a user
     * edit.
     */
    private static final String GROUP_CHANGED = "group_changed";

    @Override
    public void registerListener(EventObject e) {
        // The main item is picked through the button on the mainitemname text field, and mutex
        // rows through the btnadd item of the advcontoolbarap toolbar; both paths end in
        // showRuleEntityF7.
        TextEdit operationSelect = (TextEdit)getControl("mainitemname");
        operationSelect.addButtonClickListener(this);
        this.addItemClickListeners(new String[]{"advcontoolbarap"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        updateEntryAp();
    }

    @Override
    public void afterBindData(EventObject e) {
        updateEntryAp();
        updateItemNames(true);
        checkReference();
        // The name refresh and the checkreference write change the model during binding; clearing
        // the flag afterwards keeps a freshly opened rule from counting as modified.
        getModel().setDataChanged(false);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        if(("mainitemname").equals(key)) {
            // The main item is a single value, so its picker is single-select; the action id
            // routes the result to updateMainItemName.
            showRuleEntityF7("mainitemname", false);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if("btnadd".equals(evt.getItemKey())) {
            showRuleEntityF7("mutexitem", true);
        }
    }

    private void showRuleEntityF7(String actionId, boolean isMultiSelect) {
        DynamicObject groupObj = (DynamicObject)getModel().getValue("group");
        // Without a group there is no entity type to list, so the user is asked to choose one
        // first and no form opens.
        if(groupObj == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择“规则分类”。", "PermSodRuleFormPlugin_1",
                    "bos-permission-formplugin", new Object[0]));
            return;
        }
        String entityType = groupObj.getString("entitytype");
        ListShowParameter showParameter = ShowFormHelper.createShowListForm(entityType, isMultiSelect);
        showParameter.setCloseCallBack(new CloseCallBack(this, actionId));
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        // Only enabled records are offered, and ids already used as the main item or in the entry
        // are excluded, so the same item cannot be picked twice.
        qFilters.add(new QFilter("enable", "=", Boolean.TRUE));
        List<Object> allItemIds = getAllItemIds();
        if(!allItemIds.isEmpty()) {
            qFilters.add(new QFilter("id", "not in", getAllItemIds()));
        }
        // For the function permission query list the group's property setting is passed on, and
        // multi-select picks also pass fullname as false.
        if("perm_functionpermquery".equals(entityType)) {
            showParameter.setCustomParam("property", groupObj.getString("property"));
            if(isMultiSelect) {
                showParameter.setCustomParam("fullname", false);
            }
        }
        getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        // A null or non-collection result fails the instanceof test and is ignored, as is an empty
        // selection.
        if(returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)returnData;
            if(CollectionUtils.isEmpty(selectedRows)) {
                return;
            }
            if("mainitemname".equals(actionId)) {
                updateMainItemName(selectedRows);
            } else if("mutexitem".equals(actionId)) {
                updateMutexItemName(selectedRows);
                // New rows carry only the item id, so the property columns are filled afterwards;
                // false leaves the main item name untouched.
                updateItemNames(false);
            }
        }
    }

    private void updateMainItemName(ListSelectedRowCollection selectedRows) {
        // The picker is single-select here, so only the first row is used, storing both its id and
        // its display name.
        ListSelectedRow selectedRow = selectedRows.get(0);
        getModel().setValue("mainitem", selectedRow.getPrimaryKeyValue());
        getModel().setValue("mainitemname", selectedRow.getName());
    }

    private void updateMutexItemName(ListSelectedRowCollection selectedRows) {
        TableValueSetter vs = new TableValueSetter();
        vs.addField("mutexitem");
        // 不用复制校验，添加时已经验证过
        for (ListSelectedRow selectedRow : selectedRows) {
            Object[] values = new Object[]{selectedRow.getPrimaryKeyValue()};
            vs.addRow(values);
        }
        AbstractFormDataModel model = (AbstractFormDataModel)getModel();
        // Appends one entry row per selected record with only mutexitem set; existing rows are
        // kept.
        model.batchCreateNewEntryRow("entryentity", vs);
    }

    /**
     * 分录中互斥项目列的列数，直接从分录控件上取
     *
     * @param vs 若不为 null，则把互斥项目列的列名添加到vs中
     * @return 列数
     */
    private int getMutexCount(TableValueSetter vs) {
        int count = 0;
        EntryGrid entryGrid = (EntryGrid)getControl("entryentity");
        List<Control> items = entryGrid.getItems();
        for (Control item : items) {
            String key = item.getKey();
            if(key.startsWith("mutexitem")) {
                ++count;
                if(vs != null) {
                    vs.addField(key);
                }
            }
        }
        return count;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String propName = property.getName();
        if(("group").equals(propName)) {
            groupChanged(e);
        } else if(("mainitemname").equals(propName)) {
            // Clearing the main item text also clears the stored id, so a blank name never leaves
            // a stale item behind.
            if(StringUtils.isBlank(e.getChangeSet()[0].getNewValue())) {
                getModel().setValue("mainitem", "");
            }
        }
    }

    private void groupChanged(PropertyChangedArgs e) {
        // A cache entry here means this event came from confirmCallBack restoring the old group;
        // removing it and returning prevents a second confirmation.
        if(getPageCache().get(GROUP_CHANGED) != null) {
            getPageCache().remove(GROUP_CHANGED);
            return;
        }
        // With no main item and no entry rows nothing can be lost, so the new group applies at
        // once and only the columns are rebuilt.
        if(StringUtils.isBlank(getModel().getValue("mainitem"))
                && getModel().getEntryEntity("entryentity").isEmpty()) {
            updateEntryAp();
            return;
        }
        // The old group is saved as its id, or "0" when there was none, so a Cancel can write it
        // back with Long.valueOf.
        Object oldValue = e.getChangeSet()[0].getOldValue();
        if (oldValue instanceof DynamicObject) {
            oldValue = ((DynamicObject)oldValue).getPkValue();
        } else if (oldValue == null) {
            oldValue = "0";
        }
        getPageCache().put(GROUP_CHANGED, oldValue.toString());
        getView().showConfirm(ResManager.loadKDString("修改“规则分类”将删除当前已配置的“主项目”和“互斥项目”。确定修改吗？",
                "PermSodRuleFormPlugin_2", "bos-permission-formplugin",
                new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(GROUP_CHANGED));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        if(GROUP_CHANGED.equals(callBackId)) {
            // On Yes everything picked under the old group is cleared, because it came from that
            // group's entity type; the columns then follow the new group and the cache entry is
            // dropped.
            if(event.getResult() == MessageBoxResult.Yes) {
                getModel().setValue("mainitem", "");
                getModel().setValue("mainitemname", "");
                getModel().deleteEntryData("entryentity");
                updateEntryAp();
                getPageCache().remove(GROUP_CHANGED);
            } else {
                // On Cancel the old id is written back, and the cache entry is left in place so
                // the property change this causes is swallowed by groupChanged.
                getModel().setValue("group", Long.valueOf(getPageCache().get(GROUP_CHANGED)));
            }
        }
    }

    /**
     * 根据规则分类更新分录列标题与可见性
     */
    private void updateEntryAp() {
        DynamicObject groupObj = (DynamicObject)getModel().getValue("group");
        if(groupObj == null) {
            return;
        }
        Map<String, LocaleString> comboNames = getMutexEntityColumnNames(groupObj);
        String properties = groupObj.getString("property");
        String[] propertyArr = properties.split(",");
        Map<String, LocaleString> columnNames = new LinkedHashMap<>(propertyArr.length);
        // Properties keep the group's order, and pieces with no matching combo item, such as an
        // empty piece from the split, are dropped so the headers stay contiguous.
        for (String property : propertyArr) {
            LocaleString nameValue = comboNames.get(property);
            if(nameValue != null) {
                columnNames.put(property, nameValue);
            }
        }
        EntryGrid entryGrid = (EntryGrid)getControl("entryentity");
        Set<String> mutexItems = new HashSet<>(propertyArr.length);
        // Each kept property takes the next column: with two known properties, the first label
        // goes to mutexitem1 and the second to mutexitem2.
        for(Map.Entry<String, LocaleString> entry: columnNames.entrySet()) {
            LocaleString nameValue = entry.getValue();
            updateEntryTitle(entryGrid, nameValue, mutexItems);
        }
        List<Control> items = entryGrid.getItems();
        // A grid column whose key starts with mutexitem is shown only if it received a header
        // above; all others are hidden.
        for (Control item : items) {
            String key = item.getKey();
            if(key.startsWith("mutexitem")) {
                this.getView().setVisible(mutexItems.contains(key), key);
            }
        }
        this.getView().setVisible(mutexItems.contains("enable"), "itemenable");
    }

    /**
     * 获取“互斥项目属性”多选组合框各选项的名称
     *
     * @param groupObj 规则分类数据
     * @return 组合项目名map
     */
    private Map<String, LocaleString> getMutexEntityColumnNames(DynamicObject groupObj) {
        // The labels come from the group entity's own metadata; the cast requires property to be a
        // multi-select combo field, or a ClassCastException is thrown.
        MainEntityType ruleGroupType = (MainEntityType)groupObj.getDataEntityType();
        MulComboProp entityTypeProp = (MulComboProp)ruleGroupType.getProperty("property");
        List<ValueMapItem> comboItems = entityTypeProp.getComboItems();
        Map<String, LocaleString> comboNames = new HashMap<>(comboItems.size());
        for (ValueMapItem comboItem : comboItems) {
            comboNames.put(comboItem.getValue(), comboItem.getName());
        }
        return comboNames;
    }

    /**
     * 根据名称构建列标题
     *
     * @param entryGrid 需要更新的分录
     * @param nameValue 名称
     * @param mutexItems 返回的需要显示的互斥项目列的列名
     */
    private void updateEntryTitle(EntryGrid entryGrid, LocaleString nameValue, Set<String> mutexItems) {
        // The key is derived from the set size, so successive calls yield mutexitem1, mutexitem2
        // and so on; the set is both the counter and the list of columns to show.
        String key = "mutexitem" + (mutexItems.size() + 1);
        mutexItems.add(key);
        entryGrid.setColumnProperty(key, "header", nameValue);
    }

    /**
     * 动态更新分录和主项目
     *
     * @param includeMainItem 是否需要更新主项目
     */
    private void updateItemNames(boolean includeMainItem) {
        DynamicObject groupObj = (DynamicObject)getModel().getValue("group");
        if(groupObj == null) {
            return;
        }
        // With no configured properties or no stored ids there is nothing to look up, and the
        // model is left unchanged.
        List<String> properties = BaseUtils.getMulComboValues(groupObj.getString("property"));
        if(properties.isEmpty()) {
            return;
        }
        String mainEntity = groupObj.getString("entitytype");
        List<Object> allItemIds = getAllItemIds(mainEntity, includeMainItem);
        if(allItemIds.isEmpty()) {
            return;
        }
        // The bulk writes below are made in init mode, and the edited fields are refreshed
        // explicitly with updateView afterwards.
        getModel().beginInit();
        // perm_functionpermquery 取项目名称时需要加启用过滤
        boolean addEnableFilter = ("perm_functionpermquery").equals(mainEntity);
        // The result is keyed by item id as a string; each value maps property names, plus "name",
        // to that item's values.
        Map<String, Map<String, Object>> pkItemValueMap = SODUtils.getItemNames(mainEntity, allItemIds, properties,
                addEnableFilter);
        if(includeMainItem) {
            updateMainItemNames(pkItemValueMap);
        }
        updateMutexItemNames(pkItemValueMap, properties);
        getModel().endInit();
        if(includeMainItem) {
            this.getView().updateView("mainitemname");
        }
        this.getView().updateView("entryentity");
    }

    /**
     * 更新主项目名称，项目已被删除时名称置为空
     *
     * @param pkItemValueMap id-value
     */
    private void updateMainItemNames(Map<String, Map<String, Object>> pkItemValueMap) {
        // A missing entry means the main item no longer resolves, so its name is blanked rather
        // than left stale.
        Map<String, Object> itemValueMap = pkItemValueMap.get(getModel().getValue("mainitem"));
        if(itemValueMap == null) {
            getModel().setValue("mainitemname", "");
            return;
        }
        getModel().setValue("mainitemname", itemValueMap.get("name"));
    }

    private void updateMutexItemNames(Map<String, Map<String, Object>> pkItemValueMap, List<String> properties) {
        DynamicObjectCollection mutexCol = getModel().getEntryEntity("entryentity");
        int columnCount = getMutexCount(null);
        // Rows whose item is not found are only collected here and deleted after the loop, so the
        // collection is not changed while it is being iterated.
        List<Integer> deleteRows = new ArrayList<>(mutexCol.size());
        int index = -1;
        for (DynamicObject row : mutexCol) {
            ++index;
            Map<String, Object> itemValueMap = pkItemValueMap.get(row.get("mutexitem"));
            // 为空表示项目已被删除
            if(itemValueMap == null) {
                deleteRows.add(index);
                continue;
            }
            // getMutexCount counts every grid column starting with mutexitem. With columns
            // mutexitem, mutexitem1 and mutexitem2 it returns 3: mutexitem1 and mutexitem2 are
            // filled, and the loop stops when i reaches 3.
            int i = 1;
            for (String property : properties) {
                row.set("mutexitem" + (i++), itemValueMap.get(property));
                if(i >= columnCount) {
                    break;
                }
            }
        }
        if(!deleteRows.isEmpty()) {
            int delIndex = 0;
            int[] deleteRowArr = new int[deleteRows.size()];
            for (Integer deleteRow : deleteRows) {
                deleteRowArr[delIndex++] = deleteRow;
            }
            // All indices are passed at once, taken against the rows as they were before any
            // deletion.
            getModel().deleteEntryRows("entryentity", deleteRowArr);
        }
    }

    /**
     * 获取当前主项目和互斥项目的ID，用于列表过滤
     *
     * @return id集合
     */
    private List<Object> getAllItemIds() {
        DynamicObject groupObj = (DynamicObject)getModel().getValue("group");
        if(groupObj == null) {
            return new ArrayList<>();
        }
        return getAllItemIds(groupObj.getString("entitytype"), true);
    }

    private List<Object> getAllItemIds(String mainEntity, boolean includeMainItem) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(mainEntity);
        if(mainEntityType == null) {
            return new ArrayList<>();
        }
        // When the target entity has a long primary key, ids are converted so that the list filter
        // and the name lookup compare values of the same type.
        boolean isLongType = mainEntityType.getPrimaryKey() instanceof LongProp;
        DynamicObjectCollection mutexCol = getModel().getEntryEntity("entryentity");
        // One extra slot is reserved for the main item.
        List<Object> allItemIds = new ArrayList<>(mutexCol.size() + 1);
        if(includeMainItem) {
            addItemId(allItemIds, getModel().getValue("mainitem"), isLongType);
        }
        for (DynamicObject row : mutexCol) {
            addItemId(allItemIds, row.get("mutexitem"), isLongType);
        }
        return allItemIds;
    }

    private void addItemId(List<Object> allItemIds, Object item, boolean isLongType) {
        if(StringUtils.isBlank(item)) {
            return;
        }
        if(isLongType) {
            // A non-numeric value here makes Long.valueOf throw NumberFormatException.
            item = Long.valueOf(item.toString());
        }
        allItemIds.add(item);
    }

    private void checkReference() {
        // An id of 0 means the rule is not saved, so nothing can reference it. Otherwise, whether
        // other data references this rule is written to checkreference.
        long id = getModel().getDataEntity().getLong("id");
        if (id == 0) {
            return;
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("perm_sod_rule");
        BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
        BaseDataCheckRefrenceResult referenceResult = checker.checkRef((BasedataEntityType)entityType, id);
        getModel().setValue("checkreference", referenceResult.isRefence());
    }

}
