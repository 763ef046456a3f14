/*
 * Shows the function-permission query list, limited by the app and entity sets that
 * FuncPermQueryTreeListPlugin writes into the shared page cache. It also swaps the display name of
 * selected rows for a name looked up by primary key. Row clicks and closing the page both go
 * through formatSelectedName, and the close path uses the caller's "property" custom parameter to
 * choose which fields build the name. A Refresh operation first calls SODUtils.permItemUpgrade.
 */
package kd.bos.permission.formplugin.permitem;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.utils.BaseUtils;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.sod.SODUtils;

/**
 * 功能权限查询
 *
 */
public class FuncPermQueryListPlugin extends AbstractListPlugin implements ListRowClickListener {

    @Override
    public void registerListener(EventObject e) {
        // Registering here is what lets listRowClick receive clicks on the billlistap grid.
        BillList billList = (BillList) this.getControl("billlistap");
        billList.addListRowClickListener(this);

    }


    @Override
    public void setFilter(SetFilterEvent e) {
        // The tree plugin writes these cache entries while building its tree. If the app set is
        // absent, no app or entity restriction is added, even when the entity set exists.
        String appNumberCache = this.getPageCache().get(FuncPermQueryTreeListPlugin.CACHE_APPNUMBERS);
        if (appNumberCache != null) {
            QFilter filter = new QFilter("app", "in", SerializationUtils.fromJsonString(appNumberCache, Set.class));
            String entityNumberCache = this.getPageCache().get(FuncPermQueryTreeListPlugin.CACHE_ENTITYNUMBERS);
            if (entityNumberCache != null) {
                // OR, not AND: a row passes if its app is in the app set or its entity type is an
                // appended entity, so entity rows from excluded apps still appear.
                filter = filter.or(new QFilter("entitytype", "in", SerializationUtils.fromJsonString(entityNumberCache, Set.class)));
            }

            e.getQFilters().add(filter);
        }
        // Sorting by cloud number, then app, then entity type keeps rows grouped by cloud and then
        // by app.
        e.setOrderBy("app.bizcloud.number,app,entitytype");
    }


    @Override
    public void listRowClick(ListRowClickEvent evt) {
        // Passing null makes formatSelectedName fall back to its default name properties.
        formatSelectedName(evt.getListSelectedRowCollection(), null);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        if (source instanceof Refresh) {
            SODUtils.permItemUpgrade(true);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // A caller opts out by passing fullname=false; a missing parameter counts as true.
        if (!(Boolean) getView().getFormShowParameter().getCustomParams().getOrDefault("fullname", true)) {
            return;
        }
        BillList billList = (BillList) this.getControl("billlistap");
        String nameProperties = (String) this.getView().getFormShowParameter().getCustomParam("property");
        formatSelectedName(billList.getSelectedRows(), nameProperties);
    }

    private void formatSelectedName(ListSelectedRowCollection selectedRows, String nameProperties) {
        if (CollectionUtils.isEmpty(selectedRows)) {
            return;
        }
        List<String> properties = BaseUtils.getMulComboValues(nameProperties);
        // An empty property list, as with null nameProperties, falls back to cloud, app, entity
        // and permission item names, in that order.
        if (properties.isEmpty()) {
            properties.add("app.bizcloud.name");
            properties.add("app.name");
            properties.add("entitytype.name");
            properties.add("permitem.name");
        }

        // One batched lookup covers every selected key. Results are keyed by the primary key's
        // string form, so each row's key is converted with toString below.
        Map<String, Map<String, Object>> pkItemValueMap = SODUtils.getItemNames("perm_functionpermquery", Arrays.asList(selectedRows.getPrimaryKeyValues()), properties, false);

        for (ListSelectedRow selectedRow : selectedRows) {
            Map<String, Object> itemValueMap = pkItemValueMap.get(selectedRow.getPrimaryKeyValue().toString());
            // Rows missing from the result, or without a "name" entry, keep their current name.
            if (itemValueMap != null) {
                Object name = itemValueMap.get("name");
                if (name != null) {
                    selectedRow.setName(name.toString());
                }
            }
        }
    }


}
