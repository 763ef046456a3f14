/*
 * Adds assignment data on top of the base reset, so each assignment test starts with the same
 * users, organisations, roles and organisation control type. userRoles reads back the user-role
 * table in a fixed order, so tests can compare it with literal lists.
 */
package kd.bos.permission.formplugin.assign;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.formplugin.FormTestBase;

/** Users, organisations and roles to assign, and the rows the assignment tasks leave. */
abstract class AssignTestBase extends FormTestBase {
    @BeforeEach
    void assignData() {
        // Users 1, 101 and 102, organisations 201 (Head) and 202 (Shanghai), roles 1001 (Pay) and
        // 1002 (View), and one control type DIM_ORG whose entity and business object are both
        // bos_org.
        data("{\"bos_user\": [{\"id\": 1, \"number\": \"admin\", \"name\": \"Admin\", \"enable\": true},"
                + "{\"id\": 101, \"number\": \"zs\", \"name\": \"Zhang\", \"enable\": true},"
                + "{\"id\": 102, \"number\": \"ls\", \"name\": \"Li\", \"enable\": true}],"
                + "\"bos_org\": [{\"id\": 201, \"number\": \"HQ\", \"name\": \"Head\"}, {\"id\": 202, \"number\": \"SH\", \"name\": \"Shanghai\"}],"
                + "\"perm_role\": [{\"id\": \"1001\", \"number\": \"R_PAY\", \"name\": \"Pay\", \"enable\": \"1\"},"
                + "{\"id\": \"1002\", \"number\": \"R_VIEW\", \"name\": \"View\", \"enable\": \"1\"}],"
                + "\"perm_ctrltype\": [{\"id\": \"DIM_ORG\", \"number\": \"DIM_ORG\", \"name\": \"Org\", \"entity\": \"bos_org\","
                + " \"bizobjectid\": \"bos_org\", \"enable\": true}]}");
        // The SQL row ties the control type's business object bos_org to fsystreefilter '1'. It is
        // written straight to t_perm_ctrltype alongside the imported entity.
        sql("INSERT INTO t_perm_ctrltype (fbizobjectid, fsystreefilter) VALUES ('bos_org', '1');");
    }

    /** The user-role rows stored, each "role,user,type,member", in that order. */
    protected static List<String> userRoles() {
        // User and member ids are read as longs and the type as a string. For example, role 1001
        // given to user 101 on organisation 201 reads "1001,101,bos_org,201".
        return DB.query(DBRoute.permission, "select froleid, fuserid, fdimtype, forgid from t_perm_userrole "
                + "order by froleid, fuserid, forgid", rs -> {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                rows.add(rs.getString(1) + "," + rs.getLong(2) + "," + rs.getString(3) + "," + rs.getLong(4));
            }
            return rows;
        });
    }
}
