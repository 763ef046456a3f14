/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Builds a statement from pieces, with its parameters. */
public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text) {
        sql.append(text);
        return this;
    }

    /** Appends "field IN (?, ...)" with one parameter for each value. */
    public SqlBuilder appendIn(String field, Object[] values) {
        sql.append(field).append(" IN (");
        for (int i = 0; i < values.length; i++) {
            sql.append(i > 0 ? ", ?" : "?");
        }
        sql.append(") ");
        params.addAll(Arrays.asList(values));
        return this;
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    /** Appends text with its parameters. */
    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        params.addAll(Arrays.asList(values));
        return this;
    }

    public SqlBuilder appendIn(String field, java.util.Collection<?> values) {
        return appendIn(field, values.toArray());
    }
}
