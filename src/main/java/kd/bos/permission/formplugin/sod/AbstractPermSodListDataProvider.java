/*
 * Fills in the display names of the main and mutex items on SOD conflict list rows after the base
 * provider has loaded a page. Subclasses walk the page rows and call the protected loadItemNames
 * for each row. That call collects, per group row id, the item primary keys to look up and the
 * rows waiting for each key. The private overloads then query the names for each group's entity
 * type in one batch and write them into the waiting rows. getMutexItemProp tells the code which
 * row property holds the mutex item and receives its name.
 */
package kd.bos.permission.formplugin.sod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.utils.BaseUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.entity.property.LongProp;
import kd.bos.krpc.common.utils.StringUtils;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.sod.SODUtils;

/**
 * 权限SOD冲突列表插件
 *
 */
public abstract class AbstractPermSodListDataProvider extends ListDataProvider {
	
	@Override
	public final DynamicObjectCollection getData(int start, int limit) {
		// The page is read first and then changed in place; the returned collection is the same
		// object, with the name fields filled in.
		DynamicObjectCollection data = super.getData(start, limit);
		if(CollectionUtils.isEmpty(data)) {
			return data;
		}
		Map<Long,Map<String,Object>> groupMap = new HashMap<>(data.size());
		// Subclasses must fill groupMap through the protected loadItemNames(int, ...) before the
		// batch name lookup on the next line runs; otherwise no names are set.
		this.loadItemNames(data, groupMap);
		this.loadItemNames(groupMap);
		return data;
	}
	
	/**
	 * Implementations walk the page rows and register each row with its group row.
	 */
	protected abstract void loadItemNames(DynamicObjectCollection rows,Map<Long,Map<String,Object>> groupMap);
	
	/**
	 * 获得互斥项目属性标识，用于设置互斥项目的最终名称
	 */
	protected abstract String getMutexItemProp();

	
	/**
	 * 加载实体的名称
	 * 
	 * @param count 分录行的数量
	 * @param row 分录行
	 * @param groupObj 分组行
	 * @param groupMap key：分组行ID，value：{"id":Set,"property","entitytype","key"}
	 * @param propertyNames 需要加载名称的属性
	 */
	protected void loadItemNames(int count,DynamicObject row,DynamicObject groupObj,Map<Long,Map<String,Object>> groupMap,Set<String> propertyNames) {
		// Rows without a group, or whose group has no entity type, are skipped, so their item
		// fields keep the stored primary key strings.
		if(groupObj == null) {
			return;
		}
		String mainEntity = groupObj.getString("entitytype");
		if(StringUtils.isBlank(mainEntity)) {
			return;
		}
		Long groupPkValue = groupObj.getLong("id");
		Map<String,Object> dataMap = groupMap.get(groupPkValue);
		ISimpleProperty pkProp;
		// The first row seen for a group creates its map: the group's property list, its entity
		// type and that entity's primary key property. Later rows of the same group reuse the
		// cached key property instead of calling SODUtils again.
		if(dataMap == null) {
			dataMap = new HashMap<>(16);
			groupMap.put(groupPkValue, dataMap);
			dataMap.put("property", BaseUtils.getMulComboValues(groupObj.getString("property")));
			dataMap.put("entitytype", mainEntity);
			pkProp = SODUtils.getPrimaryKeyProp(mainEntity);
			dataMap.put("key", pkProp);
		}else {
			pkProp = (ISimpleProperty)dataMap.get("key");
		}
		// The id set collects the keys to query, converted to the primary key type. The row maps
		// are keyed by the raw string, so many rows with the same item share one list.
		Set<Object> itemPks = (Set<Object>)dataMap.computeIfAbsent("id", v -> new HashSet<>(count));
		
		if(propertyNames.contains("mainitem")) {
			String mainItemPk = row.getString("mainitem");
			itemPks.add(this.getQueryPk(mainItemPk, pkProp));
			Map<String,List<DynamicObject>> mainItemRowMap = 
					(Map<String,List<DynamicObject>>)dataMap.computeIfAbsent("mainitem", v -> new HashMap<>(count));
			mainItemRowMap.computeIfAbsent(mainItemPk, v -> new ArrayList<>(count)).add(row);
		}
		// Mutex rows are stored under the fixed key mutexitem whatever the subclass's property
		// name is; setItemNames later writes to the property named by getMutexItemProp.
		String mutexItemProp = this.getMutexItemProp();
		if(propertyNames.contains(mutexItemProp)) {
			String mutexItemPk = row.getString(mutexItemProp);
			itemPks.add(this.getQueryPk(mutexItemPk, pkProp));
			Map<String,List<DynamicObject>> mutexItemRowMap = 
					(Map<String,List<DynamicObject>>)dataMap.computeIfAbsent("mutexitem", v -> new HashMap<>(count));
			mutexItemRowMap.computeIfAbsent(mutexItemPk, v -> new ArrayList<>(count)).add(row);
		}
	}
	
	private Object getQueryPk(Object pk,ISimpleProperty pkProp) {
		// For long primary keys the string is parsed. A value that cannot be parsed, including a
		// null turned into the text null, becomes 0L rather than failing the page.
		if(pkProp instanceof LongProp) {
			try {
				return Long.parseLong(String.valueOf(pk));
			}catch(Exception e) {
				return 0L;
			}
		}
		return pk;
	}
	
	/**
	 * One name query is made per group, with the entity type, the collected ids and the group's
	 * properties. Groups with no collected ids are skipped.
	 */
	private void loadItemNames(Map<Long,Map<String,Object>> groupMap) {
		if(groupMap.isEmpty()) {
			return;
		}
		for(Map.Entry<Long,Map<String,Object>> entry : groupMap.entrySet()) {
			Map<String,Object> itemMap = entry.getValue();
			Set<Object> ids = (Set<Object>)itemMap.get("id");
			if(CollectionUtils.isEmpty(ids)) {
				continue;
			}
			String entityNumber = (String)itemMap.get("entitytype");
			List<String> properties = (List<String>)itemMap.get("property");
			Map<String,Map<String,Object>> pkItemValueMap = 
					SODUtils.getItemNames(entityNumber, ids, properties, false);
			// Results come back keyed by primary key string and are matched against the string
			// keys of the row maps. Entries without a name leave their rows unchanged.
			for(Map.Entry<String,Map<String,Object>> objEntry : pkItemValueMap.entrySet()) {
				Map<String,Object> itemValueMap = objEntry.getValue();
				Object name = itemValueMap.get("name");
				if(name == null) {
					continue;
				}
				this.loadItemNames(objEntry.getKey(), name.toString(), itemMap);
			}
		}
	}
	
	/**
	 * A primary key can appear as both a main and a mutex item, in which case rows in both maps
	 * receive the same name.
	 */
	private void loadItemNames(String id,String name,Map<String,Object> itemMap) {
		Map<String,List<DynamicObject>> mainItemRowMap = 
				(Map<String,List<DynamicObject>>)itemMap.get("mainitem");
		if(mainItemRowMap != null) {
			this.setItemNames("mainitem", name, mainItemRowMap.get(id));
		}
		Map<String,List<DynamicObject>> mutexItemRowMap = 
				(Map<String,List<DynamicObject>>)itemMap.get("mutexitem");
		if(mutexItemRowMap != null) {
			this.setItemNames(this.getMutexItemProp(), name, mutexItemRowMap.get(id));
		}
	}
	
	private void setItemNames(String prop,String name,List<DynamicObject> rowList) {
		if(CollectionUtils.isEmpty(rowList)) {
			return;
		}
		for(DynamicObject row : rowList) {
			row.set(prop, name);
		}
	}
	
}
