/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Collection;
import java.util.Collections;

/** Builds a statement from pieces, with its parameters. */
public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text) {
        sql.append(text);
        return this;
    }

    /** "text IN (?, ...)" with the values as parameters. */
    public SqlBuilder appendIn(String text, Object[] values) {
        sql.append(text).append(" IN (").append(String.join(", ", Collections.nCopies(Math.max(values.length, 1), "?")))
                .append(") ");
        params.addAll(values.length == 0 ? Collections.singletonList(null) : Arrays.asList(values));
        return this;
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        params.addAll(Arrays.asList(values));
        return this;
    }

    public SqlBuilder appendIn(String text, Collection<?> values) {
        return appendIn(text, values.toArray());
    }
}
