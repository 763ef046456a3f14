/*
 * Seeds the data that each separation-of-duties test in a subclass starts from, and offers
 * saveRule for tests that need a saved rule. The JSON gives three users, three enabled roles and
 * two rule groups over perm_role. The SQL grants the admin user permission items on perm_sod_plan
 * and perm_sod_report, and assigns roles to users 101 and 102.
 */
package kd.bos.permission.formplugin.sod;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.permission.formplugin.FormTestBase;

/** Users, roles and rule groups; user 101 holds roles 1001 and 1002, user 102 holds 1001. */
abstract class SodTestBase extends FormTestBase {
    @BeforeEach
    void sodData() {
        // Roles carry enable as the string "1" while users carry a boolean. Group properties are
        // comma-wrapped lists: ",number,name," for group 11 and ",number," for group 12.
        data("{\"bos_user\": [{\"id\": 1, \"number\": \"admin\", \"name\": \"Admin\", \"enable\": true},"
                + " {\"id\": 101, \"number\": \"u101\", \"name\": \"Zhang\", \"enable\": true},"
                + " {\"id\": 102, \"number\": \"u102\", \"name\": \"Li\", \"enable\": true}],"
                + "\"perm_role\": [{\"id\": 1001, \"number\": \"R_PAY\", \"name\": \"Pay\", \"enable\": \"1\"},"
                + " {\"id\": 1002, \"number\": \"R_AUDIT\", \"name\": \"Audit\", \"enable\": \"1\"},"
                + " {\"id\": 1003, \"number\": \"R_VIEW\", \"name\": \"View\", \"enable\": \"1\"}],"
                + "\"perm_sod_rulegroup\": [{\"id\": 11, \"number\": \"G1\", \"name\": \"Roles\","
                + " \"entitytype\": \"perm_role\", \"property\": \",number,name,\"},"
                + " {\"id\": 12, \"number\": \"G2\", \"name\": \"Unused\", \"entitytype\": \"perm_role\", \"property\": \",number,\"}]}");
        // User 1 gets pi_new, pi_view and a third item on perm_sod_plan, plus pi_view on
        // perm_sod_report, all under app secm. The user-role rows store role ids as strings.
        sql("INSERT INTO t_perm_permitem (fid, fnumber) VALUES ('pi_new', 'new'), ('pi_view', 'view'), ('55QPEC3/FKPB', 'scan');"
                + "\nINSERT INTO t_perm_userpermdetail (fid, fuserid, fbizappid, fentitytypeid, fpermitemid) VALUES"
                + " (1, 1, 'secm', 'perm_sod_plan', 'pi_new'), (2, 1, 'secm', 'perm_sod_plan', 'pi_view'),"
                + " (3, 1, 'secm', 'perm_sod_report', 'pi_view'), (4, 1, 'secm', 'perm_sod_plan', '55QPEC3/FKPB');"
                + "\nINSERT INTO t_perm_userrole (fid, fuserid, froleid) VALUES ('a', 101, '1001'), ('b', 101, '1002'), ('c', 102, '1001');");
    }

    /** A rule of group 11 with main item 1001 and mutex item 1002, saved through its form; its key. */
    protected static Object saveRule(String number) {
        // The group is set before the main-item picker is clicked, because that picker refuses to
        // open without one. The key is read from the data entity after op:save.
        return act("open:perm_sod_rule", "set:group=11", "click:mainitemname", "select:1001", "return",
                "item:advcontoolbarap/btnadd", "select:1002", "return", "set:number=" + number, "set:name=Rule " + number,
                "op:save").getModel().getDataEntity().getPkValue();
    }
}
