package kd.bos.permission.formplugin.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.formplugin.FormTestBase;

/** Maintenance tasks run through the stand-in scheduler; what they leave is read from the tables. */
public abstract class TaskTestBase extends FormTestBase {
    /** The rows a query gives, each as its columns joined by ",". */
    protected static List<String> rows(String sql) {
        return DB.query(DBRoute.permission, sql, rs -> {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.append(i > 1 ? "," : "").append(rs.getString(i));
                }
                rows.add(row.toString());
            }
            return rows;
        });
    }
}
