/*
 * Feeds the perm_choosecustomfield picker from rows built in memory, choosing a data provider by
 * the "show_page" custom parameter. The providers list user-related fields, entity operations, or
 * base-data fields of the entity named by "entityNum". Each row's id joins key and name with "|"
 * (plus the type for sync rules). Each provider pages its own rows by counting kept items against
 * start and limit. Any other show_page value leaves the default provider in place.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 筛选分录字段插件
 */
public class ChooseCustomFieldPlugin extends AbstractListPlugin implements PagerClickListener {

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        String showPage = (String) getView().getFormShowParameter().getCustomParam("show_page");
        if ("user_group_source_field".equals(showPage)) {
            // The provider classes are inner, not static, so they read the plugin's view
            // parameters when data is fetched.
            args.setListDataProvider(new ChooseCustomFieldPlugin.UserGroupSourceFieldProviderImpl());
        } else if ("event_listen".equals(showPage)) {
            args.setListDataProvider(new ChooseCustomFieldPlugin.UserGroupStandardListenConfigProviderImpl());
        }else if("user_group_sync_rule".equals(showPage)){
            args.setListDataProvider(new ChooseCustomFieldPlugin.UserGroupSyncRuleProviderImpl());
        }
    }


    @Override
    public void initialize() {
        super.initialize();
        BillList bList = this.getControl("billlistap");
        // Binding the list to perm_choosecustomfield matches its columns to the collection type
        // every provider builds.
        bList.setBillFormId("perm_choosecustomfield");
    }

    @Override
    public void pagerClick(PagerClickEvent pagerClickEvent) {

    }


    /**
     * Lists the entity's user-related fields as picker rows, keeping only field keys that contain
     * ".".
     */
    private class UserGroupSourceFieldProviderImpl extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            String entityNum = (String) ChooseCustomFieldPlugin.this.getView().getFormShowParameter().getCustomParam("entityNum");
            // Built on the picker entity type so the rows from newDynamicObject below fit it.
            DynamicObjectCollection col = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType("perm_choosecustomfield"), null);
            //包含用户的字段信息
            final Map<String, String> entityUserFieldMap = PermCommonUtil.getEntityUserFieldMap(entityNum);
            int i = 0;
            if (!CollectionUtils.isEmpty(entityUserFieldMap)) {
                for (Map.Entry<String, String> entry : entityUserFieldMap.entrySet()) {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("perm_choosecustomfield");
                    String fieldNum = entry.getKey();
                    String fieldName = entry.getValue();
                    //只保留带"."的字段
                    if (!fieldNum.contains(".")) {
                        // Skipped fields don't advance i, so paging counts only kept fields.
                        continue;
                    }
                    // The composite id carries both key and name back to the caller in the
                    // selected row.
                    dynamicObject.set("id", fieldNum + "|" + fieldName);
                    dynamicObject.set("fieldnum", fieldNum);
                    dynamicObject.set("fieldname", fieldName);
                    // i is the zero-based position among kept fields; for example, start 20 and
                    // limit 10 keep positions 20 to 29.
                    if (i >= start && i < start + limit) {
                        col.add(dynamicObject);
                    }
                    i++;
                }
            }
            // The recorded count is the number of kept fields across all pages, and getRealCount
            // and getBillDataCount both report that value.
            this.getQueryResult().setDataCount(i);
            this.getQueryResult().setCollection(col);
            return col;
        }

        @Override
        public int getRealCount() {
            return this.getQueryResult().getDataCount();
        }

        public int getBillDataCount() {
            return this.getQueryResult().getDataCount();
        }
    }

    /**
     * Lists the entity's operations as picker rows, using the operation key as field number and
     * its localized name as field name.
     */
    private class UserGroupStandardListenConfigProviderImpl extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            String entityNum = (String) ChooseCustomFieldPlugin.this.getView().getFormShowParameter().getCustomParam("entityNum");
            DynamicObjectCollection col = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType("perm_choosecustomfield"), null);
            //获取实体对象获取实体编码
            DynamicObject entity = BusinessDataServiceHelper.loadSingleFromCache("bos_entityobject", "id,number,name", new QFilter[]{new QFilter("number", "=", entityNum)});
            int i = 0;
            // An unknown entity number leaves the collection empty.
            if(entity != null){
                String sourceNum = entity.getString("number");
                //获取实体对象中所有的操作
                List<Map<String, Object>> operationList = EntityMetadataCache.getDataEntityOperate(sourceNum);
                for(Map<String,Object> operationInfo : operationList){
                    Map operationNameMap = (Map)operationInfo.get("name");
                    // The raw name map is round-tripped through JSON to turn it into a
                    // LocaleString, whose toString supplies the display name.
                    LocaleString operationLocaleName = (LocaleString) SerializationUtils.fromJsonString(SerializationUtils.toJsonString(operationNameMap),LocaleString.class);
                    String operationName = operationLocaleName.toString();
                    String operationKey = (String)operationInfo.get("key");
                    String operationType = (String)operationInfo.get("type");
                    //判断是否为实体操作
                    boolean entityOperation = OperationTypeCache.isEntityOperation(operationType);
                    // Operations that OperationTypeCache does not class as entity operations are
                    // skipped without advancing i, so paging counts only entity operations.
                    if(entityOperation){
                        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("perm_choosecustomfield");
                        String fieldNum = operationKey;
                        String fieldName = operationName;
                        dynamicObject.set("id", fieldNum + "|" + fieldName);
                        dynamicObject.set("fieldnum", fieldNum);
                        dynamicObject.set("fieldname", fieldName);
                        if (i >= start && i < start + limit) {
                            col.add(dynamicObject);
                        }
                        i++;
                    }
                }
            }
            this.getQueryResult().setDataCount(i);
            this.getQueryResult().setCollection(col);
            return col;
        }

        @Override
        public int getRealCount() {
            return this.getQueryResult().getDataCount();
        }

        public int getBillDataCount() {
            return this.getQueryResult().getDataCount();
        }
    }


    /**
     * Lists base-data fields that PermCommonUtil selects for the entity, for the user-group sync
     * rule page.
     */
    private class UserGroupSyncRuleProviderImpl extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            String entityNum = (String) ChooseCustomFieldPlugin.this.getView().getFormShowParameter().getCustomParam("entityNum");
            DynamicObjectCollection col = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType("perm_choosecustomfield"), null);
            //获取满足要求的实体基础资料字段
            List<String[]> entityBaseDataFieldInfo = PermCommonUtil.getEntityBaseDataFieldInfo(entityNum);
            int i = 0;
            if(!CollectionUtils.isEmpty(entityBaseDataFieldInfo)){
                for(String[] baseData : entityBaseDataFieldInfo){
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("perm_choosecustomfield");
                    // Each array is read as field number, field name and field type, at indexes 0
                    // to 2.
                    String fieldNum = baseData[0];
                    String fieldName = baseData[1];
                    String fieldType = baseData[2];
                    // Unlike the other providers, the id also carries the field type, so a
                    // selected row yields all three values.
                    dynamicObject.set("id",fieldNum + "|" + fieldName + "|" + fieldType);
                    dynamicObject.set("fieldnum",fieldNum);
                    dynamicObject.set("fieldname",fieldName);
                    if(i >= start && i < start + limit){
                        col.add(dynamicObject);
                    }
                    i++;
                }
            }
            this.getQueryResult().setDataCount(i);
            this.getQueryResult().setCollection(col);
            return col;
        }

        @Override
        public int getRealCount() {
            return this.getQueryResult().getDataCount();
        }

        public int getBillDataCount() {
            return this.getQueryResult().getDataCount();
        }
    }
}
