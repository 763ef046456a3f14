/*
 * Supplies the item names for rows of the report detail list by resolving each row's rule group.
 * loadItemNames first reads the row type's property names once and returns without loading
 * anything if there is no "rule" property. Otherwise it gathers the distinct group keys referenced
 * by the rules and loads those perm_sod_rulegroup objects in one cached batch. It then passes each
 * row, with its fully loaded group, the row count and the property names, to the inherited per-row
 * loadItemNames overload.
 */
package kd.bos.permission.formplugin.sod;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 权限风险分析报告详情列表数据提供插件类
 *
 */
public class PermSodReportDetailListDataProvider extends AbstractPermSodListDataProvider {

    @Override
    protected void loadItemNames(DynamicObjectCollection data, Map<Long, Map<String, Object>> groupMap) {
        int count = data.size();
        Set<Object> groupIds = new HashSet<>(count);
        Set<String> propertyNames = null;
        for (DynamicObject row : data) {
            // Property names are read from the first row only, since every row of the collection
            // shares one type.
            if (propertyNames == null) {
                DataEntityPropertyCollection propertyCol = row.getDynamicObjectType().getProperties();
                propertyNames = new HashSet<>(propertyCol.size());
                for (IDataEntityProperty property : propertyCol) {
                    propertyNames.add(property.getName());
                }
                if (!propertyNames.contains("rule")) {
                    return;
                }
            }
            DynamicObject ruleObj = row.getDynamicObject("rule");
            if (ruleObj == null) {
                continue;
            }
            DynamicObject groupObj = ruleObj.getDynamicObject("group");
            if (groupObj != null) {
                groupIds.add(groupObj.getPkValue());
            }
        }
        // One batch load replaces a lookup per row. A group key not found in the cache yields null
        // from the map.
        Map<Object, DynamicObject> groupObjMap = BusinessDataServiceHelper.loadFromCache(groupIds.toArray(),
            "perm_sod_rulegroup");
        for (DynamicObject row : data) {
            DynamicObject ruleObj = row.getDynamicObject("rule");
            if (ruleObj == null) {
                continue;
            }
            DynamicObject groupObj = ruleObj.getDynamicObject("group");
            if (groupObj != null) {
                groupObj = groupObjMap.get(groupObj.getPkValue());
            }
            // Rows without a rule are skipped here just as in the first pass, so they never reach
            // the per-row overload.
            loadItemNames(count, row, groupObj, groupMap, propertyNames);
        }
    }

    /**
     * 获取互斥项
     * @return String 互斥项
     */
    @Override
    protected String getMutexItemProp() {
        return "mutexitem";
    }
}
