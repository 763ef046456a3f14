/*
 * Stand-in for the form platform's database access, which cannot be had here: JDBC on one
 * in-memory H2 database per JVM, created on first use from schema.sql on the classpath. The given
 * SQL runs as written; the route is ignored.
 */
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.algo.Row;

/**
 * Database calls all pass through one shared connection while holding the class's lock, so callers
 * on other threads wait rather than interleave. The algoKey and tableName arguments are ignored,
 * and every id method draws from the same counter, which starts above 2,000,000. That counter
 * lives only in this JVM: reset does not rewind it, and it starts again on each run.
 * beginTransaction and endTransaction must come in pairs, because they count nesting depth and
 * only the outermost end commits. A false passed at any level makes that outermost end roll back.
 * Boolean parameters are sent as "1" or "0".
 */
public class DB {
    private static Connection connection;
    private static final AtomicLong IDS = new AtomicLong(2_000_000L);

    private static synchronized Connection connection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:security;DB_CLOSE_DELAY=-1");
            try (InputStream in = DB.class.getClassLoader().getResourceAsStream("schema.sql")) {
                if (in != null) {
                    runScript(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                throw new SQLException(e);
            }
        }
        return connection;
    }

    /** Empties the database: the tables are made anew from schema.sql. */
    public static synchronized void reset() {
        if (connection != null) {
            runScript("DROP ALL OBJECTS");
            try (InputStream in = DB.class.getClassLoader().getResourceAsStream("schema.sql")) {
                if (in != null) {
                    runScript(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs the statements of a script, separated by ";" at the end of a line. */
    public static synchronized void runScript(String script) {
        try (Statement st = connection().createStatement()) {
            for (String sql : script.split(";\\s*(\\r?\\n|$)")) {
                if (!sql.trim().isEmpty()) {
                    st.execute(sql);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, value(params[i]));
            }
        }
        return ps;
    }

    public static synchronized <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static synchronized boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            ps.execute();
            return true;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            List<Row> rows = new ArrayList<>();
            List<String> names = new ArrayList<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                names.add(md.getColumnLabel(i));
            }
            while (rs.next()) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    Object v = rs.getObject(i);
                    values.put(md.getColumnLabel(i), v instanceof java.sql.Clob ? rs.getString(i) : v);
                }
                rows.add(ListDataSet.row(values));
            }
            return new ListDataSet(names, rows);
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static long genLongId(String tableName) {
        return IDS.incrementAndGet();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = IDS.incrementAndGet();
        }
        return ids;
    }

    public static String genStringId(String tableName) {
        return String.valueOf(IDS.incrementAndGet());
    }

    /** Runs the statement once for each parameter array, in one batch. */
    public static synchronized int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                for (int i = 0; i < params.length; i++) {
                    ps.setObject(i + 1, value(params[i]));
                }
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSql(), sql.getParams());
    }

    public static String[] genStringIds(String tableName, int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = String.valueOf(IDS.incrementAndGet());
        }
        return ids;
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSql(), sql.getParams(), handler);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
    }

    private static int transactions;
    private static boolean rollbackOnly;

    /** A transaction begins; nested ones join the outer one. */
    public static synchronized void beginTransaction() {
        try {
            if (transactions++ == 0) {
                connection().setAutoCommit(false);
                rollbackOnly = false;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** A parameter as the platform's database takes it: a flag as "1" or "0", a character as text. */
    private static Object value(Object param) {
        if (param instanceof Boolean) {
            return (Boolean) param ? "1" : "0";
        }
        return param instanceof Character ? param.toString() : param;
    }

    /** A transaction ends: the outermost commits, or rolls back where any asked for it. */
    public static synchronized void endTransaction(boolean commit) {
        rollbackOnly |= !commit;
        try {
            if (--transactions == 0) {
                if (rollbackOnly) {
                    connection().rollback();
                } else {
                    connection().commit();
                }
                connection().setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static long[] genGlobalLongIds(int count) {
        return genLongIds(null, count);
    }
}
