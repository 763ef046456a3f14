/*
 * Stand-in for the form platform's list runtime, which cannot be had here: a list form over an
 * entity, its filters from the plug-ins and the opener, its rows from a list data provider, the
 * rows the user selects, and the list's own events.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.metadata.FormMetadata;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.list.IListView;
import kd.bos.base.IBasedataController;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.list.ListColumn;

public class ListView extends AbstractListView implements kd.bos.list.ITreeListView {
    private final String entityId;
    private final List<QFilter> filters = new ArrayList<>();
    private ListDataProvider provider;
    private String orderBy;
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private final ListSelectedRowCollection selection = new ListSelectedRowCollection();
    private ListSelectedRow currentRow;

    public ListView(FormMetadata meta, String entityId, FormShowParameter showParameter, FormView parent) {
        super(meta, showParameter, parent);
        this.entityId = entityId;
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    protected void buildControls() {
        super.buildControls();
        if (!controls.containsKey("billlistap")) {
            addControl("billlistap", new BillList());
        }
    }

    private void eachList(java.util.function.Consumer<AbstractListPlugin> event) {
        each(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    @Override
    protected void openData() {
        // the list's plug-ins hear the items of its toolbars
        for (kd.bos.form.control.Control c : controls.values()) {
            if (c instanceof kd.bos.form.control.Toolbar) {
                eachList(c::addItemClickListener);
            }
        }
        openTree();
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(type);
        eachList(p -> p.billListGetEntityType(typeArgs));
        List<FilterColumn> columns = new ArrayList<>();
        for (String field : meta.getFilters()) {
            columns.add(new FilterColumn(field));
        }
        FilterContainerInitArgs filterArgs = new FilterContainerInitArgs(columns);
        eachList(p -> p.filterContainerInit(filterArgs));
        for (FilterColumn c : columns) {
            if (!c.getDefaultValues().isEmpty()) {
                String field = c.getFieldName().endsWith(".name")
                        ? c.getFieldName().substring(0, c.getFieldName().length() - 5) : c.getFieldName();
                filters.add(new QFilter(field, "in", c.getDefaultValues()));
                controlFilters.addFilter(c.getFieldName(), new ArrayList<>(c.getDefaultValues()));
            }
        }
        if (showParameter instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) showParameter).getListFilterParameter().getQFilters());
            filters.addAll(controllerFilters((ListShowParameter) showParameter));
        }
        baseFilters.addAll(filters);
        SetFilterEvent setFilter = new SetFilterEvent(this);
        eachList(p -> p.setFilter(setFilter));
        filters.addAll(setFilter.getQFilters());
        orderBy = setFilter.getOrderBy();
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        eachList(p -> p.beforeCreateListDataProvider(providerArgs));
        provider = providerArgs.getListDataProvider() == null ? new ListDataProvider() : providerArgs.getListDataProvider();
        provider.setQuery(entityId, String.join(",", columns(type)), filters, orderBy);
        super.openData();
        refresh();
        if (showParameter instanceof ListShowParameter) {
            select(((ListShowParameter) showParameter).getListSelectedRowCollection().getPrimaryKeyValues());
        }
    }

    /** The list's columns: those its layout names, else the entity's header fields. */
    private List<String> columns(MainEntityType type) {
        List<String> columns = new ArrayList<>(meta.getColumns());
        if (columns.isEmpty()) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (!(p instanceof EntryProp)) {
                    columns.add(p.getName());
                }
            }
        }
        List<ListColumn> listColumns = new ArrayList<>();
        for (String c : columns) {
            listColumns.add(new ListColumn(c));
        }
        BeforeCreateListColumnsArgs columnArgs = new BeforeCreateListColumnsArgs(this, listColumns);
        eachList(p -> p.beforeCreateListColumns(columnArgs));
        listColumns.stream().filter(c -> !c.isVisible()).forEach(c -> columns.remove(c.getKey()));
        if (!columns.contains("id")) {
            columns.add(0, "id");
        }
        return columns;
    }

    public void refresh() {
        BillList billList = getControl("billlistap");
        if (billList != null && billList.getFilterParameter() != null) {
            List<QFilter> given = new ArrayList<>(filters);
            given.addAll(billList.getFilterParameter().getQFilters());
            provider.setQFilters(given);
        }
        rows = provider.getData(pageIndex * pageSize, pageSize);
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    public void clearSelection() {
        selection.clear();
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selection);
        return copy;
    }

    public ListSelectedRow getCurrentRow() {
        return currentRow;
    }

    private ListSelectedRow rowOf(int index) {
        DynamicObject row = rows.get(index);
        String number = row.containsProperty("number") ? row.getString("number") : null;
        String name = row.containsProperty("name") ? row.getString("name") : null;
        return new ListSelectedRow(row.get("id"), number, name, index);
    }

    /** The user selects the rows of these keys; the last becomes the current row. */
    public void select(Object... pks) {
        for (Object pk : pks) {
            for (int i = 0; i < rows.size(); i++) {
                if (String.valueOf(rows.get(i).get("id")).equals(String.valueOf(pk))) {
                    currentRow = rowOf(i);
                    selection.add(currentRow);
                    break;
                }
            }
        }
        kd.bos.list.events.ListRowClickEvent click = new kd.bos.list.events.ListRowClickEvent(this, getSelectedRows(), currentRow);
        BillList billList = getControl("billlistap");
        billList.fireListRowClick(click);
    }

    /** The user clicks the hyperlink of a field in a row. */
    public void hyperLinkClick(String fieldName, int rowIndex) {
        currentRow = rowOf(rowIndex);
        HyperLinkClickArgs args = new HyperLinkClickArgs(
                new BillListHyperLinkClickEvent(getControl("billlistap"), fieldName, rowIndex, currentRow));
        eachList(p -> p.billListHyperLinkClick(args));
    }

    /** A lookup list hands the selected rows to its opener and closes. */
    public void returnSelected() {
        returnDataToParent(getSelectedRows());
        close();
    }

    @Override
    protected ListSelectedRowCollection getOperationRows() {
        return getSelectedRows();
    }

    @Override
    protected DynamicObject[] getOperationData(String type) {
        List<DynamicObject> data = new ArrayList<>();
        for (Object pk : selection.getPrimaryKeyValues()) {
            DynamicObject obj = DataStore.get().load(entityId, pk);
            if (obj != null) {
                data.add(obj);
            }
        }
        return data.toArray(new DynamicObject[0]);
    }

    @Override
    protected void afterOperation(String type, OperationResult result) {
        if (result.isSuccess() && "new".equals(type)) {
            showBill();
        }
        if (result.isSuccess() && !"donothing".equals(type)) {
            refresh();
        }
    }

    @Override
    public String describe() {
        StringBuilder sb = new StringBuilder(super.describe());
        sb.append("  rows of ").append(entityId).append(": ").append(rows.size()).append('\n');
        for (DynamicObject row : rows) {
            sb.append("   ");
            for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
                sb.append(' ').append(p.getName()).append('=').append(show(row.get(p.getName())));
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    private final ControlFilters controlFilters = new ControlFilters();

    /** The values the filter columns hold, by field: those they started with, else those the user set in the filter container. */
    @Override
    public ControlFilters getControlFilters() {
        ControlFilters current = new ControlFilters();
        controlFilters.getFiltersListMap().forEach((field, list) -> current.getFiltersListMap().put(field, new ArrayList<>(list)));
        if (getControl("filtercontainerap") instanceof kd.bos.filter.FilterContainer) {
            kd.bos.filter.FilterContainer container = getControl("filtercontainerap");
            container.getFilterValues().forEach((field, values) -> current.getFiltersListMap()
                    .put(field, new ArrayList<>(List.of(new kd.bos.entity.filter.ControlFilter(field, values)))));
        }
        return current;
    }

    /** The conditions of the entity's base-data controllers (its metadata's "controllers"). */
    private List<QFilter> controllerFilters(ListShowParameter p) {
        FormMetadata entityMeta = FormMetadata.get(entityId);
        entityMeta = entityMeta == null ? null : FormMetadata.get(entityMeta.getEntityId());
        BaseDataCustomControllerEvent e = new BaseDataCustomControllerEvent(p);
        Object controllers = entityMeta == null ? null : entityMeta.getValue("controllers");
        if (controllers instanceof List) {
            for (Object className : (List<?>) controllers) {
                IBasedataController controller = create(String.valueOf(className));
                controller.buildBaseDataCoreFilter(e);
            }
        }
        return e.getQfilters();
    }

    private final List<QFilter> baseFilters = new ArrayList<>();
    /** The conditions of the user's last search, which the list keeps until the next. */
    private final List<QFilter> searchFilters = new ArrayList<>();

    /** The user searches: the list is read again with the conditions, through the plug-ins' setFilter, in the tree list's group where one is chosen. */
    public void search(List<QFilter> conditions) {
        filters.clear();
        filters.addAll(baseFilters);
        searchFilters.clear();
        searchFilters.addAll(conditions);
        SetFilterEvent setFilter = new SetFilterEvent(this);
        setFilter.getQFilters().addAll(conditions);
        eachList(p -> p.setFilter(setFilter));
        filters.addAll(setFilter.getQFilters());
        if (groupFilter != null) {
            filters.add(groupFilter);
        }
        orderBy = setFilter.getOrderBy();
        provider.setQuery(entityId, String.join(",", columns(EntityMetadataCache.getDataEntityType(entityId))), filters, orderBy);
        clearSelection();
        refresh();
    }

    /** The bill form (layout) whose data the list shows. */
    @Override
    public String getBillFormId() {
        return entityId;
    }

    @Override
    public kd.bos.entity.datamodel.IListModel getListModel() {
        return () -> EntityMetadataCache.getDataEntityType(entityId);
    }

    private TreeListModel treeModel;
    private QFilter groupFilter;

    public TreeListModel getTreeModel() {
        return treeModel;
    }

    /**
     * A tree list's tree ("tree": {"entity": group entity, "field": the rows' group field,
     * "control": tree control}): its nodes are the stored groups, and a node click shows the rows
     * of that group and the groups under it.
     */
    private void openTree() {
        Object tree = meta.getValue("tree");
        if (!(tree instanceof java.util.Map)) {
            return;
        }
        java.util.Map<?, ?> t = (java.util.Map<?, ?>) tree;
        treeModel = new TreeListModel(t.get("entity") == null ? null : String.valueOf(t.get("entity")));
        kd.bos.form.control.TreeView view = getTreeView();
        String field = String.valueOf(t.get("field"));
        view.addTreeNodeClickListener(new kd.bos.form.control.events.TreeNodeClickListener() {
            @Override
            public void treeNodeClick(kd.bos.form.control.events.TreeNodeEvent e) {
                filters.remove(groupFilter);
                groupFilter = null;
                treeModel.setCurrentNodeId(e.getNodeId());
                kd.bos.entity.tree.TreeNode node = view.find(String.valueOf(e.getNodeId()));
                kd.bos.list.events.BuildTreeListFilterEvent build = new kd.bos.list.events.BuildTreeListFilterEvent(ListView.this, e.getNodeId());
                eachList(p -> {
                    if (p instanceof kd.bos.list.plugin.StandardTreeListPlugin) {
                        ((kd.bos.list.plugin.StandardTreeListPlugin) p).buildTreeListFilter(build);
                    }
                });
                if (!build.getQFilters().isEmpty()) {
                    groupFilter = build.getQFilters().get(0);
                    for (QFilter f : build.getQFilters().subList(1, build.getQFilters().size())) {
                        groupFilter = groupFilter.and(f);
                    }
                } else if (treeModel.getRoot() == null && node != null) {
                    List<Object> ids = new ArrayList<>();
                    collectIds(node, ids);
                    groupFilter = new QFilter(field, "in", ids);
                }
                if (groupFilter != null) {
                    filters.add(groupFilter);
                }
                refresh();
            }
        });
        eachList(p -> {
            if (p instanceof kd.bos.list.plugin.StandardTreeListPlugin) {
                ((kd.bos.list.plugin.StandardTreeListPlugin) p).initializeTree(new EventObject(this));
            }
        });
        if (treeModel.getRoot() != null) {
            view.addNode(treeModel.getRoot());
        } else {
            refreshTree();
        }
    }

    /** The tree control of a tree list ("control" of its "tree"). */
    @Override
    public kd.bos.form.control.TreeView getTreeView() {
        Object tree = meta.getValue("tree");
        return tree instanceof java.util.Map ? getControl(String.valueOf(((java.util.Map<?, ?>) tree).get("control"))) : null;
    }

    private static void collectIds(kd.bos.entity.tree.TreeNode node, List<Object> ids) {
        if (node == null) {
            return;
        }
        ids.add(node.getId());
        if (node.getChildren() != null) {
            for (kd.bos.entity.tree.TreeNode child : node.getChildren()) {
                collectIds(child, ids);
            }
        }
    }

    /** The tree's nodes are read again: the plug-ins hear refreshNode, then the groups are read through the model. */
    public void refreshTree() {
        treeModel.reset();
        kd.bos.form.control.events.RefreshNodeEvent e = new kd.bos.form.control.events.RefreshNodeEvent(this, null);
        eachList(p -> {
            if (p instanceof kd.bos.list.plugin.AbstractTreeListPlugin) {
                ((kd.bos.list.plugin.AbstractTreeListPlugin) p).refreshNode(e);
            }
        });
        kd.bos.form.control.TreeView view = getTreeView();
        view.deleteAllNodes();
        List<kd.bos.entity.tree.TreeNode> nodes = new ArrayList<>();
        for (DynamicObject g : treeModel.queryGroups()) {
            Object parent = g.get("parent");
            nodes.add(new kd.bos.entity.tree.TreeNode(parent == null ? null : String.valueOf(parent), g.getString("id"), g.getString("name")));
        }
        view.addNodes(nodes);
    }

    /** The user opens a row (double click): the bill of its key, after the plug-ins' beforeShowBill. */
    public void showBill(Object pk) {
        kd.bos.bill.BillShowParameter p = new kd.bos.bill.BillShowParameter();
        p.setFormId(entityId);
        p.setPkId(pk);
        p.setBillStatus(kd.bos.bill.BillOperationStatus.EDIT);
        kd.bos.list.events.BeforeShowBillFormEvent e = new kd.bos.list.events.BeforeShowBillFormEvent(this, p);
        eachList(l -> l.beforeShowBill(e));
        showForm(p);
    }

    /**
     * An operation on the rows (delete, enable, disable, submit, audit) with none selected is not done
     * (once the plug-ins have heard beforeDoOperation): the list says so.
     */
    @Override
    protected boolean canExecute(String type) {
        if (selection.isEmpty() && java.util.Set.of("delete", "enable", "disable", "submit", "audit").contains(type)) {
            showErrorNotification(kd.bos.dataentity.resource.ResManager.loadKDString("请选择要执行的数据。", "ListView_0", "bos-list"));
            return false;
        }
        return true;
    }

    /** The common filter columns of the list's filter container. */
    public List<String> getCommonFilterFields() {
        return meta.getFilters();
    }

    private final int pageSize = Integer.getInteger("security.listPageSize", 20);
    private int pageIndex;

    /** The user turns to a page of the list (0 the first): the page listeners hear it, the rows are read. */
    public void showPage(int index) {
        pageIndex = index;
        kd.bos.form.events.PagerClickEvent e = new kd.bos.form.events.PagerClickEvent(getControl("billlistap"), index);
        each(p -> {
            if (p instanceof kd.bos.form.events.PagerClickListener) {
                ((kd.bos.form.events.PagerClickListener) p).pagerClick(e);
            }
        });
        refresh();
    }

    /** The number of rows over all pages, as the list's data provider counts them. */
    public int getTotalCount() {
        return provider.getDataCount();
    }

    /** The list asks its plug-ins for its filter again (as after a click in its tree) and reads its rows, with the last search's conditions, in the tree list's group where one is chosen. */
    public void refilter() {
        filters.clear();
        filters.addAll(baseFilters);
        SetFilterEvent setFilter = new SetFilterEvent(this);
        setFilter.getQFilters().addAll(searchFilters);
        eachList(p -> p.setFilter(setFilter));
        filters.addAll(setFilter.getQFilters());
        if (groupFilter != null) {
            filters.add(groupFilter);
        }
        pageIndex = 0;
        refresh();
    }

    /** A new bill of the list's entity opens, after the plug-ins' beforeShowBill. */
    private void showBill() {
        kd.bos.bill.BillShowParameter p = new kd.bos.bill.BillShowParameter();
        p.setFormId(entityId);
        kd.bos.list.events.BeforeShowBillFormEvent e = new kd.bos.list.events.BeforeShowBillFormEvent(this, p);
        eachList(pl -> pl.beforeShowBill(e));
        if (!e.isCancel()) {
            showForm(p);
        }
    }
}
