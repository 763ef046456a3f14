/*
 * Stand-in for the form platform's list data provider, which cannot be had here: reads a page of
 * the list's rows from the store, the list's columns under their names, references as objects.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;

public class ListDataProvider {
    private String entityId;
    private String selectFields;
    private List<QFilter> filters = new ArrayList<>();
    private String orderBy;

    /** The runtime tells the provider what the list shows. */
    public void setQuery(String entityId, String selectFields, List<QFilter> filters, String orderBy) {
        this.entityId = entityId;
        this.selectFields = selectFields;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        List<QFilter> used = queryFilters != null ? queryFilters : filters;
        queryFilters = null;
        List<DynamicObject> rows = DataStore.get().queryRows(entityId, selectFields,
                used.toArray(new QFilter[0]), orderBy, -1, true);
        int end = limit < 0 ? rows.size() : Math.min(rows.size(), start + limit);
        List<DynamicObject> page = start >= end ? new ArrayList<>() : rows.subList(start, end);
        return new DynamicObjectCollection(page.isEmpty() ? null : page.get(0).getDynamicObjectType(), null, page);
    }

    private final kd.bos.entity.list.QueryResult queryResult = new kd.bos.entity.list.QueryResult();

    /** The query the list runs. */
    public QueryBuilder getQueryBuilder() {
        return new QueryBuilder(entityId, selectFields, filters, orderBy);
    }

    /** What the last read found; the count of all rows is the list's query's. */
    public kd.bos.entity.list.QueryResult getQueryResult() {
        if (entityId != null) {
            queryResult.setBillDataCount(countRows());
        }
        return queryResult;
    }

    private List<QFilter> queryFilters;

    /** The filters of the query being run, in place of the list's own. */
    public void setQFilters(List<QFilter> filters) {
        this.queryFilters = new ArrayList<>(filters);
    }

    /** The filters of the list. */
    public List<QFilter> getQFilters() {
        return filters;
    }

    /** The count of the list's rows. */
    public int getDataCount() {
        return getRealCount();
    }

    /** How many rows the list's query finds in all. */
    public int getRealCount() {
        return countRows();
    }

    public int getBillDataCount() {
        return getDataCount();
    }

    /** The list's summary rows; the plain list has none. */
    public List<kd.bos.entity.list.SummaryResult> getSummaryResults() {
        return new ArrayList<>();
    }

    /** The order the list asks for, e.g. "name desc". */
    public String getOrderByExpr() {
        return orderBy;
    }

    /** The count of the rows the list's query finds (a provider that counts its own rows does not change it). */
    private int countRows() {
        return DataStore.get().queryRows(entityId, "id", filters.toArray(new QFilter[0]), null, -1, true).size();
    }
}
