/*
 * Runs each permission import end to end. Before every test, master data is loaded: users, groups,
 * orgs, roles, business roles, apps, items and entities. Each test writes rows to a JSON file,
 * optionally opens the list form, and runs the import action. It then compares the printed lines
 * (a stored-count summary followed by per-row errors) and reads the stored entities back from
 * DataStore. Rows are counted from 1, a failing row does not stop the others, and one row can
 * report several errors. Narrower admin scopes are tested by giving user 7 a limited scope and
 * switching to that user.
 */
package kd.bos.permission.formplugin.plugin.impexp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.permission.formplugin.FormTestBase;

/** Each permission import, from a file with one bad row, through the list it is started from. */
class PermImportTest extends FormTestBase {
    /**
     * JUnit gives each test method its own temporary directory, so import files of different tests
     * never collide.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void masterData() {
        // There are two of each user, group, org and business role, so one row can succeed while
        // another names a missing number. R1 is a role on dimension bos_org. fi_bill belongs to
        // app fi (id 71) and carries only the item view (81), so save and the hr app do not match
        // it.
        data("{\"bos_user\": [{\"id\": 101, \"number\": \"u101\", \"enable\": true}, {\"id\": 102, \"number\": \"u102\", \"enable\": true}],"
                + " \"bos_usrgrp\": [{\"id\": 201, \"number\": \"g1\"}, {\"id\": 202, \"number\": \"g2\"}],"
                + " \"bos_org\": [{\"id\": 301, \"number\": \"o1\"}, {\"id\": 302, \"number\": \"o2\"}],"
                + " \"perm_ctrltype\": [{\"number\": \"DIM_ORG\", \"bizobjectid\": \"bos_org\", \"enable\": true}],"
                + " \"perm_role\": [{\"id\": 501, \"number\": \"R1\", \"enable\": \"1\", \"dimtype\": \"bos_org\"}],"
                + " \"perm_busirole\": [{\"id\": 401, \"number\": \"B1\", \"enable\": true}, {\"id\": 402, \"number\": \"B2\", \"enable\": true}],"
                + " \"bos_perm_adminscope\": [{\"user\": 1, \"alluser\": true}],"
                + " \"bos_devportal_bizapp\": [{\"id\": \"71\", \"number\": \"fi\"}, {\"id\": \"72\", \"number\": \"hr\"}],"
                + " \"perm_permitem\": [{\"id\": \"81\", \"number\": \"view\"}, {\"id\": \"82\", \"number\": \"save\"}],"
                + " \"bos_entityobject\": [{\"number\": \"fi_bill\", \"bizappid\": \"71\", \"permitems\": \"81\","
                + "   \"controlfunction\": true, \"dimension\": \"DIM_ORG\"}]}");
    }

    /** Imports the rows into the entity from the list (if any), and returns what the import printed. */
    private List<String> importRows(String list, String entity, String rows) throws IOException {
        // The file is named after the entity, so a second import of the same entity in one test
        // overwrites the first file.
        Path file = dir.resolve(entity + ".json");
        Files.writeString(file, "{\"importtype\": \"new\", \"rows\": [" + rows + "]}");
        // Remembering the log size first lets the method return only the lines of this call, even
        // after earlier imports in the same test.
        int before = log().size();
        // With a null list the import starts straight from the entity, without opening a list
        // form.
        if (list != null) {
            act("open:" + list);
        }
        act("import:" + entity + "/" + file);
        // Only lines starting with "import " are kept, which drops any other output the open or
        // import actions log.
        return log().subList(before, log().size()).stream().filter(l -> l.startsWith("import "))
                .collect(Collectors.toList());
    }

    @Test
    void userGroupBusinessRolesAreStoredAndAnUnknownGroupIsReported() throws IOException {
        // Three rows where the middle one names group g9, which is absent from the master data.
        List<String> printed = importRows("perm_usrgrpbizrole_list", "perm_usrgrpbusirole",
                "{\"usergroup\": \"g1\", \"bizrole\": \"B1\"}, {\"usergroup\": \"g9\", \"bizrole\": \"B1\"},"
                        + " {\"usergroup\": \"g2\", \"bizrole\": \"B2\"}");
        // The summary comes first, then one line per failing row with its 1-based position in the
        // file.
        assertEquals(List.of("import perm_usrgrpbusirole: 2 of 3 rows stored",
                "import perm_usrgrpbusirole row 2: 用户组“g9”不存在。"), printed);
        // Stored rows are mapped back to group and business-role numbers, showing the numbers in
        // the file were resolved to the master objects.
        List<String> stored = DataStore.get().loadAll("perm_usrgrpbusirole").stream()
                .map(o -> o.getDynamicObject("usergroup").getString("number") + "/" + o.getDynamicObject("bizrole").getString("number"))
                .collect(Collectors.toList());
        assertEquals(List.of("g1/B1", "g2/B2"), stored);
    }

    @Test
    void aUserGroupBusinessRoleAlreadyAssignedOrRepeatedIsRefused() throws IOException {
        // Pre-assigns g1 (id 201) to B1 (id 401), so the first imported row collides with stored
        // data.
        data("{\"perm_usrgrpbusirole\": [{\"usergroup\": 201, \"bizrole\": 401}]}");
        // Row 1 already exists, row 3 repeats row 2 within the file, and row 4 has no business
        // role, so only row 2 is stored.
        List<String> printed = importRows("perm_usrgrpbizrole_list", "perm_usrgrpbusirole",
                "{\"usergroup\": \"g1\", \"bizrole\": \"B1\"}, {\"usergroup\": \"g2\", \"bizrole\": \"B2\"},"
                        + " {\"usergroup\": \"g2\", \"bizrole\": \"B2\"}, {\"usergroup\": \"g2\"}");
        assertEquals(List.of("import perm_usrgrpbusirole: 1 of 4 rows stored",
                "import perm_usrgrpbusirole row 1: 用户组“g1”已分配业务角色“B1”。",
                "import perm_usrgrpbusirole row 3: 与第2行重复。",
                "import perm_usrgrpbusirole row 4: “业务角色”不能为空。"), printed);
        // Two in total: the pre-assigned pair plus row 2.
        assertEquals(2, DataStore.get().loadAll("perm_usrgrpbusirole").size());
    }

    @Test
    void userGroupRolesAreStoredInTheirDimensionAndAnUnknownDimensionIsReported() throws IOException {
        // import_dimtype names the dimension by control-type number; only row 1 sets includesub.
        List<String> printed = importRows("perm_usrgrprole_list", "perm_usrgrprole",
                "{\"usrgrpid\": \"g1\", \"role\": \"R1\", \"import_dimtype\": \"DIM_ORG\", \"dimid\": \"o1\", \"includesub\": \"1\"},"
                        + " {\"usrgrpid\": \"g2\", \"role\": \"R1\", \"import_dimtype\": \"DIM_ORG\", \"dimid\": \"o9\"},"
                        + " {\"usrgrpid\": \"g2\", \"role\": \"R1\", \"import_dimtype\": \"DIM_ORG\", \"dimid\": \"o2\"}");
        assertEquals(List.of("import perm_usrgrprole: 2 of 3 rows stored", "import perm_usrgrprole row 2: 维度“o9”不存在。"), printed);
        List<String> stored = DataStore.get().loadAll("perm_usrgrprole").stream().map(o -> o.getDynamicObject("usrgrpid")
                .getString("number") + "/" + o.getString("dimtype") + "/" + o.getDynamicObject("dimid").getString("number")
                + "/" + o.getBoolean("includesub")).collect(Collectors.toList());
        // DIM_ORG is stored as its bizobjectid bos_org, and a row without includesub is stored as
        // false.
        assertEquals(List.of("g1/bos_org/o1/true", "g2/bos_org/o2/false"), stored);
    }

    @Test
    void userGroupRoleRowsOutOfChargeWithABadFlagOrTimeAreRefused() throws IOException {
        // Limits user 7 to org o1 (id 301); this only applies once the test switches to user 7
        // below.
        data("{\"bos_perm_adminscope\": [{\"user\": 7, \"dims\": [{\"dimtype\": \"bos_org\", \"dimid\": 301}]}]}");
        // Still as the starting user: includesub x is not an accepted value, and the start time
        // cannot be parsed, so both rows are refused.
        List<String> printed = importRows("perm_usrgrprole_list", "perm_usrgrprole",
                "{\"usrgrpid\": \"g1\", \"role\": \"R1\", \"import_dimtype\": \"DIM_ORG\", \"dimid\": \"o1\", \"includesub\": \"x\"},"
                        + " {\"usrgrpid\": \"g1\", \"role\": \"R1\", \"import_dimtype\": \"DIM_ORG\", \"dimid\": \"o2\", \"starttime\": \"2026-13\"}");
        assertEquals(List.of("import perm_usrgrprole: 0 of 2 rows stored", "import perm_usrgrprole row 1: 分配组织及下级“x”不存在。",
                "import perm_usrgrprole row 2: “生效时间”格式错误。"), printed);
        // From here imports run as user 7, whose scope covers o1 but not o2.
        act("user:7");
        printed = importRows("perm_usrgrprole_list", "perm_usrgrprole",
                "{\"usrgrpid\": \"g1\", \"role\": \"R1\", \"import_dimtype\": \"DIM_ORG\", \"dimid\": \"o2\"},"
                        + " {\"usrgrpid\": \"g1\", \"role\": \"R1\", \"import_dimtype\": \"DIM_ORG\", \"dimid\": \"o1\"}");
        assertEquals(List.of("import perm_usrgrprole: 1 of 2 rows stored",
                "import perm_usrgrprole row 1: 维度“o2”不在当前管理员的管辖范围内。"), printed);
    }

    /**
     * Builds a direct-permission row on DIM_ORG without subordinates for fi_bill in app fi; only
     * the user, org and item vary.
     */
    private static String funcRow(String user, String dim, String item) {
        return "{\"user\": \"" + user + "\", \"import_dimtype\": \"DIM_ORG\", \"dimid\": \"" + dim + "\", \"includesub\": \"0\","
                + " \"bizapp\": \"fi\", \"entitytype\": \"fi_bill\", \"permitem\": \"" + item + "\"}";
    }

    @Test
    void userDirectPermissionsAreStoredAndAnUnknownItemIsReported() throws IOException {
        // audit is not a permission item in the master data, so row 2 fails while the other two
        // are stored.
        List<String> printed = importRows(null, "perm_userpermdetail",
                funcRow("u101", "o1", "view") + ", " + funcRow("u101", "o1", "audit") + ", " + funcRow("u102", "o2", "view"));
        assertEquals(List.of("import perm_userpermdetail: 2 of 3 rows stored",
                "import perm_userpermdetail row 2: 权限项“audit”不存在。"), printed);
        List<String> stored = DataStore.get().loadAll("perm_userpermdetail").stream().map(o -> o.getDynamicObject("user")
                .getString("number") + "/" + o.getDynamicObject("dimid").getString("number") + "/" + o.getString("dimtype") + "/"
                + o.getDynamicObject("permitem").getString("number")).collect(Collectors.toList());
        // The dimension type is stored as bos_org, the bizobjectid of DIM_ORG.
        assertEquals(List.of("u101/o1/bos_org/view", "u102/o2/bos_org/view"), stored);
    }

    @Test
    void userFunctionRowsOfAnotherObjectOrOutOfChargeOrAlreadyHeldAreRefused() throws IOException {
        // Stores u101/o1/view as the starting user, so it already exists when user 7 imports it
        // again.
        importRows(null, "perm_userpermdetail", funcRow("u101", "o1", "view"));
        // User 7 may manage only user 101 and org o1.
        data("{\"bos_perm_adminscope\": [{\"user\": 7, \"users\": [101], \"dims\": [{\"dimtype\": \"bos_org\", \"dimid\": 301}]}]}");
        act("user:7");
        // Four rows: an exact repeat of the stored permission, an item fi_bill does not carry, a
        // user out of scope, and the first row with its app switched to hr.
        List<String> printed = importRows(null, "perm_userpermdetail", funcRow("u101", "o1", "view") + ", "
                + funcRow("u101", "o1", "save") + ", " + funcRow("u102", "o1", "view") + ", "
                + funcRow("u101", "o1", "view").replace("\"fi\"", "\"hr\""));
        // Row 4 gets three errors, so checks continue after a row's first failure; it still counts
        // as already assigned and as a repeat of row 1 although its app differs.
        assertEquals(List.of("import perm_userpermdetail: 0 of 4 rows stored",
                "import perm_userpermdetail row 1: 该权限已分配，不能重复导入。",
                "import perm_userpermdetail row 2: 权限项“save”不属于业务对象“fi_bill”。",
                "import perm_userpermdetail row 3: 用户“u102”不在当前管理员的管辖范围内。",
                "import perm_userpermdetail row 4: 业务对象“fi_bill”不属于应用“hr”。",
                "import perm_userpermdetail row 4: 该权限已分配，不能重复导入。",
                "import perm_userpermdetail row 4: 与第1行重复。"), printed);
    }

    @Test
    void userDisabledPermissionsAreStoredLoggedAndAnUnknownUserIsReported() throws IOException {
        // Turns the permission log on and names the log business type of this import, so the
        // import writes a perm_log entry.
        data("{\"bos_perm_param\": [{\"enablepermlog\": true}],"
                + " \"bos_perm_logbusitype\": [{\"number\": \"userdirect_disfunlist_import\", \"name\": \"禁用权引入\"}]}");
        List<String> printed = importRows(null, "perm_direct_disperm",
                funcRow("u101", "o1", "view") + ", " + funcRow("u404", "o1", "view") + ", " + funcRow("u102", "o2", "view"));
        assertEquals(List.of("import perm_direct_disperm: 2 of 3 rows stored",
                "import perm_direct_disperm row 2: 用户“u404”不存在。"), printed);
        List<DynamicObject> stored = DataStore.get().loadAll("perm_direct_disperm");
        assertEquals(List.of("u101", "u102"), stored.stream().map(o -> o.getDynamicObject("user").getString("number"))
                .collect(Collectors.toList()));
        // The log entry's description is the business type name followed by the ids of the stored
        // rows, in the order loadAll returns them.
        DynamicObject permLog = DataStore.get().loadAll("perm_log").get(0);
        assertEquals("禁用权引入 [" + stored.get(0).getPkValue() + ", " + stored.get(1).getPkValue() + "]",
                permLog.getString("opdescription"));
    }

    /**
     * Admin group Fin lists user 1 and HR lists user 7; one role group and one user type with id 1
     * complete the data the role tests share.
     */
    private static final String ROLE_MASTER = "{\"perm_admingroup\": [{\"id\": 61, \"number\": \"AG1\", \"name\": \"Fin\", \"users\": [1]},"
            + " {\"id\": 62, \"number\": \"AG2\", \"name\": \"HR\", \"users\": [7]}],"
            + " \"perm_rolegroup\": [{\"id\": \"65\", \"number\": \"RG1\"}], \"bos_usertype\": [{\"id\": 1, \"name\": \"职员\"}]}";

    @Test
    void rolesWithTheirFunctionPermissionsAreStoredAndATakenNumberIsReported() throws IOException {
        data(ROLE_MASTER);
        // R10 fills every reference by number or name, R1 collides with the stored role, and R11
        // assigns admin group AG2 through its entry.
        List<String> printed = importRows(null, "perm_role",
                "{\"number\": \"R10\", \"name\": {\"zh_CN\": \"Cashier\"}, \"roletype\": \"职员\", \"createadmingrp\": {\"name\": \"Fin\"},"
                        + " \"usescope\": \"2\", \"enable\": \"1\", \"group\": \"RG1\", \"dimtypeid\": \"DIM_ORG\","
                        + " \"import_entry_funcperm\": [{\"import_app\": \"fi\", \"import_ent\": \"fi_bill\", \"import_permitem\": \"view\"}]},"
                        + " {\"number\": \"R1\", \"name\": {\"zh_CN\": \"Clerk\"}, \"usescope\": \"2\", \"enable\": \"1\"},"
                        + " {\"number\": \"R11\", \"name\": {\"zh_CN\": \"Auditor\"}, \"usescope\": \"1\", \"enable\": \"1\","
                        + " \"entry_assign_admingrp\": [{\"admingrp\": \"AG2\", \"rolemodifiable\": \"1\"}]}");
        assertEquals(List.of("import perm_role: 2 of 3 rows stored", "import perm_role row 2: 编码“R1”已存在。"), printed);
        DynamicObject cashier = DataStore.get().query("perm_role",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("number", "=", "R10")}).get(0);
        // The localized name given as a zh_CN map reads back as that text.
        assertEquals("Cashier", cashier.getString("name"));
        assertEquals("Fin", cashier.getDynamicObject("createadmingrp").getString("name"));
        assertEquals("RG1", cashier.getDynamicObject("group").getString("number"));
        // The user type given by name is stored as its id, 1.
        assertEquals("1", cashier.getString("roletype"));
        DynamicObject perm = cashier.getDynamicObjectCollection("import_entry_funcperm").get(0);
        assertEquals("fi_bill/view", perm.getDynamicObject("import_ent").getString("number") + "/"
                + perm.getDynamicObject("import_permitem").getString("number"));
        DynamicObject auditor = DataStore.get().query("perm_role",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("number", "=", "R11")}).get(0);
        assertEquals("AG2", auditor.getDynamicObjectCollection("entry_assign_admingrp").get(0)
                .getDynamicObject("admingrp").getString("number"));
    }

    @Test
    void roleRowsWithAForeignGroupUnknownTypeBadEntryOrPermissionAreRefused() throws IOException {
        data(ROLE_MASTER);
        // R20 names admin group HR, which lists only user 7; R21 has an unknown user type and use
        // scope 9; R22 has an invalid rolemodifiable flag; R23 has an item fi_bill does not carry.
        List<String> printed = importRows(null, "perm_role",
                "{\"number\": \"R20\", \"name\": {\"zh_CN\": \"A\"}, \"createadmingrp\": {\"name\": \"HR\"}, \"usescope\": \"1\", \"enable\": \"1\"},"
                        + " {\"number\": \"R21\", \"name\": {\"zh_CN\": \"B\"}, \"roletype\": \"外部\", \"usescope\": \"9\", \"enable\": \"1\"},"
                        + " {\"number\": \"R22\", \"name\": {\"zh_CN\": \"C\"}, \"usescope\": \"2\", \"enable\": \"1\","
                        + " \"entry_assign_admingrp\": [{\"admingrp\": \"AG1\", \"rolemodifiable\": \"x\"}]},"
                        + " {\"number\": \"R23\", \"name\": {\"zh_CN\": \"D\"}, \"usescope\": \"1\", \"enable\": \"1\","
                        + " \"import_entry_funcperm\": [{\"import_app\": \"fi\", \"import_ent\": \"fi_bill\", \"import_permitem\": \"save\"}]}");
        // Row 2 reports both of its faults, so a role row is checked in full before it is refused.
        assertEquals(List.of("import perm_role: 0 of 4 rows stored",
                "import perm_role row 1: 所属管理员组“HR”不是当前用户所在的管理员组。",
                "import perm_role row 2: 用户类型“外部”不存在。",
                "import perm_role row 2: 使用范围“9”不存在。",
                "import perm_role row 3: 允许修改通用角色“x”不存在。",
                "import perm_role row 4: 权限项“save”不属于业务对象“fi_bill”。"), printed);
    }

    @Test
    void aRoleSpansTheLinesOfItsFunctionPermissionsSoAnErrorStaysOnItsOwnLine() throws IOException {
        data(ROLE_MASTER);
        List<String> printed = importRows(null, "perm_role",
                "{\"number\": \"R30\", \"name\": {\"zh_CN\": \"E\"}, \"usescope\": \"1\", \"enable\": \"1\", \"import_entry_funcperm\": ["
                        + "{\"import_app\": \"fi\", \"import_ent\": \"fi_bill\", \"import_permitem\": \"view\"},"
                        + " {\"import_app\": \"fi\", \"import_ent\": \"fi_bill\", \"import_permitem\": \"save\"}]},"
                        + " {\"number\": \"R31\", \"name\": {\"zh_CN\": \"F\"}, \"usescope\": \"1\", \"enable\": \"1\"}");
        assertEquals("import perm_role row 2: 权限项“save”不属于业务对象“fi_bill”。", printed.get(1));
        assertEquals(1, DataStore.get().query("perm_role",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("number", "=", "R31")}).size());
        // The summary counts roles, not lines: R30 is refused as a whole and R31 is stored.
        assertEquals("import perm_role: 1 of 2 rows stored", printed.get(0));
        assertEquals(0, DataStore.get().query("perm_role",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("number", "=", "R30")}).size());
    }

    @Test
    void aRoleTypeOfAnIdAndATextIsReportedOnItsRowWhileTheOtherRolesImport() throws IOException {
        data(ROLE_MASTER);
        // roletype is split on the comma and each part is looked up by name; 1 is the type's id,
        // not its name, so both parts fail while R41 imports.
        List<String> printed = importRows(null, "perm_role",
                "{\"number\": \"R40\", \"name\": {\"zh_CN\": \"G\"}, \"roletype\": \"1,x\", \"usescope\": \"1\", \"enable\": \"1\"},"
                        + " {\"number\": \"R41\", \"name\": {\"zh_CN\": \"H\"}, \"usescope\": \"1\", \"enable\": \"1\"}");
        assertEquals(List.of("import perm_role: 1 of 2 rows stored", "import perm_role row 1: 用户类型“1”不存在。",
                "import perm_role row 1: 用户类型“x”不存在。"), printed);
    }
}
