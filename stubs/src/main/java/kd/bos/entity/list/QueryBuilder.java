/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity.list;

import java.util.List;

import kd.bos.orm.query.QFilter;

/** The query a list runs: its entity, columns, filters and order. */
public class QueryBuilder {
    private final String entityName;
    private final String selectFields;
    private final List<QFilter> filters;
    private final String orderBy;

    public QueryBuilder(String entityName, String selectFields, List<QFilter> filters, String orderBy) {
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    public QFilter[] getFilters() {
        return filters.toArray(new QFilter[0]);
    }
}
