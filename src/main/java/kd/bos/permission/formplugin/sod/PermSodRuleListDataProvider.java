/*
 * Supplies the rule-specific parts of a list data provider: the per-page item-name loading is fed
 * each row's group, and the entry path of the mutex item is given. The field names present in the
 * list data are collected once from the first row and passed along with the row count.
 */
package kd.bos.permission.formplugin.sod;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * 互斥规则列表数据提供
 */
public class PermSodRuleListDataProvider extends AbstractPermSodListDataProvider {
    @Override
    protected void loadItemNames(DynamicObjectCollection data, Map<Long, Map<String, Object>> groupMap) {
        int count = data.size();
        Set<String> propertyNames = null;
        for (DynamicObject row : data) {
            // 首行时收集列表数据中包含的字段名
            if(propertyNames == null) {
                // All rows of one collection share a dynamic type, so the field names are read
                // from the first row only.
                DataEntityPropertyCollection propertyCol = row.getDynamicObjectType().getProperties();
                propertyNames = new HashSet<>(propertyCol.size());
                for (IDataEntityProperty property : propertyCol) {
                    propertyNames.add(property.getName());
                }
                // 分类字段不存在时无法加载各个项目的值
                if(!propertyNames.contains("group")) {
                    // Returning here stops processing of every row, not just the first, because
                    // without group no row can be resolved.
                    return;
                }
            }
            DynamicObject groupObj = (DynamicObject)row.getDynamicObject("group");
            // Calls the inherited overload once per row with the same count, groupMap and
            // field-name set.
            loadItemNames(count, row, groupObj, groupMap, propertyNames);
        }
    }

    @Override
    protected String getMutexItemProp() {
        // Path to the mutex item id inside the rule's entry, used by the inherited loading logic.
        return "entryentity.mutexitem";
    }
}
