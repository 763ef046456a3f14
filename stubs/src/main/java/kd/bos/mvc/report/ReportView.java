/*
 * Stand-in for the form platform's report runtime, which cannot be had here: a report form whose
 * fields are its filter, its columns and its list data plug-in named in its metadata ("columns":
 * {"key": "text|basedata:entity|combo|date"}, "report": "class"), and a query the user runs that
 * reaches the form's plug-ins (verify, before query, row processing) as the platform's would.
 */
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ComboReportColumn;
import kd.bos.entity.report.DateTimeReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.metadata.FormMetadata;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportView extends FormView {
    private final ReportQueryParam queryParam = new ReportQueryParam();
    private final List<AbstractReportColumn> columns = new ArrayList<>();
    private final List<SortAndFilterEvent> sortAndFilter = new ArrayList<>();

    public ReportView(FormMetadata meta, FormShowParameter showParameter, FormView parent) {
        super(meta, showParameter, parent);
    }

    @Override
    protected void buildControls() {
        super.buildControls();
        if (!(getControl("reportlistap") instanceof ReportList)) {
            addControl("reportlistap", new ReportList());
        }
    }

    private void eachReport(java.util.function.Consumer<AbstractReportFormPlugin> event) {
        each(p -> {
            if (p instanceof AbstractReportFormPlugin) {
                event.accept((AbstractReportFormPlugin) p);
            }
        });
    }

    @Override
    protected void openData() {
        super.openData();
        Object cols = meta.getValue("columns");
        if (cols instanceof Map) {
            for (Map.Entry<?, ?> c : ((Map<?, ?>) cols).entrySet()) {
                String type = String.valueOf(c.getValue());
                ReportColumn column = type.startsWith("combo") ? new ComboReportColumn()
                        : type.startsWith("date") ? new DateTimeReportColumn() : new ReportColumn();
                column.setFieldKey(String.valueOf(c.getKey()));
                column.setFieldType(type);
                columns.add(column);
                sortAndFilter.add(new SortAndFilterEvent(String.valueOf(c.getKey())));
            }
        }
        CreateColumnEvent created = new CreateColumnEvent(this, columns);
        eachReport(p -> p.afterCreateColumn(created));
        eachReport(p -> p.setSortAndFilter(sortAndFilter));
        if (showParameter instanceof ReportShowParameter && ((ReportShowParameter) showParameter).getQueryParam() != null) {
            for (FilterItemInfo item : ((ReportShowParameter) showParameter).getQueryParam().getFilter().getFilterItems()) {
                if (model.getDataEntity().containsProperty(item.getPropName())) {
                    model.setValue(item.getPropName(), item.getValue());
                }
            }
            query();
        }
    }

    /** The report's filter: the value of each field of the form that has one, a multi-select one as the objects chosen. */
    private FilterInfo filterFromModel() {
        FilterInfo filter = new FilterInfo();
        DynamicObject data = model.getDataEntity();
        for (IDataEntityProperty p : data.getDynamicObjectType().getProperties()) {
            Object v = data.get(p.getName());
            if (p instanceof MulBasedataProp) {
                DynamicObjectCollection chosen = new DynamicObjectCollection();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    chosen.add(row.getDynamicObject("fbasedataid"));
                }
                v = chosen.isEmpty() ? null : chosen;
            }
            if (v != null && !"".equals(v) && !"id".equals(p.getName())) {
                filter.addFilterItem(p.getName(), v);
            }
        }
        filter.getHeadFilters().addAll(queryParam.getFilter().getHeadFilters());
        return filter;
    }

    /** The user runs the query: the plug-ins set its defaults, verify it and see it first, then the data plug-in gives the rows. */
    public void query() {
        queryParam.setFilter(filterFromModel());
        eachReport(p -> p.initDefaultQueryParam(queryParam));
        boolean[] ok = {true};
        eachReport(p -> ok[0] &= p.verifyQuery(queryParam));
        if (!ok[0]) {
            return;
        }
        eachReport(p -> p.beforeQuery(queryParam));
        AbstractReportListDataPlugin data = create(String.valueOf(meta.getValue("report")));
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType(), null);
        try (DataSet ds = data.query(queryParam, null)) {
            List<String> names = ds.getRowMeta() == null ? new ArrayList<>() : java.util.Arrays.asList(ds.getRowMeta().getFieldNames());
            for (Row r : ds) {
                DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
                for (AbstractReportColumn c : columns) {
                    String key = ((ReportColumn) c).getFieldKey();
                    if (names.stream().anyMatch(n -> n.equalsIgnoreCase(key))) {
                        row.set(key, r.get(key));
                    }
                }
                rows.add(row);
            }
        } catch (Throwable e) {
            throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e.getMessage(), e);
        }
        eachReport(p -> p.processRowData("reportlistap", rows, queryParam));
        ReportList list = getControl("reportlistap");
        list.setRows(rows);
        FormRuntime.log(meta.getId() + " queried: " + rows.size() + " rows");
    }

    /** The type of the report's rows: one property a column, a reference where the column shows one. */
    private DynamicObjectType rowType() {
        DynamicObjectType type = new DynamicObjectType(meta.getId() + "_row");
        for (AbstractReportColumn c : columns) {
            ReportColumn col = (ReportColumn) c;
            kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p;
            if (col.getFieldType().startsWith("basedata:")) {
                BasedataProp bp = new BasedataProp();
                bp.setBaseEntityId(col.getFieldType().substring("basedata:".length()));
                p = bp;
            } else {
                p = new kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty();
            }
            p.setName(col.getFieldKey());
            type.addProperty(p);
        }
        return type;
    }

    @Override
    public String describe() {
        StringBuilder sb = new StringBuilder(super.describe());
        ReportList list = getControl("reportlistap");
        sb.append("  report rows: ").append(list.getRows().size()).append('\n');
        for (DynamicObject row : list.getRows()) {
            sb.append("   ");
            for (AbstractReportColumn c : columns) {
                if (!c.isHide()) {
                    String key = ((ReportColumn) c).getFieldKey();
                    sb.append(' ').append(key).append('=').append(show(row.get(key)));
                }
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
