package kd.bos.permission.formplugin.task;

import static kd.bos.dataentity.serialization.SerializationUtils.toJsonString;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.permission.cache.CacheMrg;

/**
 * Giving a user function permissions directly on one organisation, saved by the old single-form
 * task: it reads what the form left (the form's plug-in is not in the first commit, so the test
 * leaves it there: the user, the organisation row, the row's permission tree in the page cache and
 * the organisation among those that may have changed) and stores the main and detail rows; with the
 * old data rules, the organisation's data permission as well.
 */
class UserDirectAssignPermTaskTest extends TaskTestBase {
    @BeforeEach
    void metadata() throws IOException {
        data(Files.readString(Path.of("examples/userdirect/assign.json")));
        sql(Files.readString(Path.of("examples/userdirect/assign.sql")));
    }

    private static final String ENTITY = "ENT_VOUCHER|gl_voucher@APP_GL#entity";
    private static final String USER = "ENT_USER|bos_user@APP_GL#entity";

    private static FormView page() {
        return page("301");
    }

    /** The form with one row, and the same permission tree, for each of the given organisations. */
    private static FormView page(String... orgs) {
        FormView page = act("open:perm_userdirectassignperm");
        IDataModel model = page.getModel();
        model.setValue("user", 101L);
        for (int i = 0; i < orgs.length; i++) {
            model.createNewEntryRow("orglist");
            model.setValue("org_id", orgs[i], i);
            model.setValue("org_number", Long.valueOf(orgs[i]), i);
            page.getPageCache().putBigObject("nodeMap$" + orgs[i], toJsonString(Map.of("root#FIRST", List.of("CLD_FI#cloud"),
                    "CLD_FI#cloud", List.of("APP_GL#app"), "APP_GL#app", List.of(ENTITY, USER), USER, List.of(),
                    ENTITY, List.of("gl_voucher|PI_VIEW@APP_GL#permItem", "gl_voucher|PI_NEW@APP_GL#permItem"),
                    "gl_voucher|PI_VIEW@APP_GL#permItem", List.of(), "gl_voucher|PI_NEW@APP_GL#permItem", List.of())));
        }
        CacheMrg.putCache(CacheMrg.getType4UserDirectFunPerm(), "directMayChangedDimId_" + page.getPageId(), toJsonString(List.of(orgs)));
        return page;
    }

    private static void save(FormView page, boolean oldDataRules) {
        act("task:kd.bos.permission.formplugin.task.UserDirectAssignPermTask/pageId=" + page.getPageId()
                + ",curCtrlType=DIM_ORG,curCtrlTypeEntNum=bos_org,curCtrlTypeName=组织,hasEnableOldDataRule=" + oldDataRules);
    }

    @Test
    void thePermissionsOfTheOrganisationsTreeAreStored() {
        save(page(), false);

        assertEquals(List.of("101,DIM_ORG,301,0"), rows("SELECT fuserid, fdimtype, forgid, fisincludesuborg FROM t_perm_userperm"));
        assertEquals(List.of("101,bos_org,301,APP_GL,gl_voucher,PI_NEW", "101,bos_org,301,APP_GL,gl_voucher,PI_VIEW"),
                rows("SELECT d.fuserid, d.fdimtype, d.fdimid, d.fbizappid, d.fentitytypeid, d.fpermitemid FROM t_perm_userpermdetail d "
                        + "JOIN t_perm_userperm m ON m.fid = d.fid ORDER BY d.fpermitemid"));
    }

    @Test
    void withTheOldDataRulesTheOrganisationsDataPermissionIsStored() {
        FormView page = page();
        String rule = "{\"filterRow\":[{\"compareType\":\"=\",\"fieldName\":\"number\",\"value\":[\"u1\"]}]}";
        page.getPageCache().put("dataPermCache", toJsonString(Map.of("301", Map.of(USER, List.of(rule, "1")))));
        save(page, true);
        assertEquals(List.of("101,301,DIM_ORG,0,APP_GL,bos_user," + rule), rows("SELECT u.fuserid, u.forgid, u.fdimtype, "
                + "u.fisincludesuborg, e.fbizappid, e.fentitytypeid, e.frule FROM t_perm_userdataperm u JOIN t_perm_datapermentry e ON e.fid = u.fdatapermid"));
    }

    private static final String RULE_U1 = "{\"filterRow\":[{\"compareType\":\"=\",\"fieldName\":\"number\",\"value\":[\"u1\"]}]}";
    private static final String RULE_U2 = "{\"filterRow\":[{\"compareType\":\"=\",\"fieldName\":\"number\",\"value\":[\"u2\"]}]}";

    /**
     * Saves with the old data rules what the form left for the user entity's rule on each organisation: {rule, status};
     * the organisations go into the cache in id order.
     */
    private static void saveDataPerms(FormView page, Map<String, List<String>> ruleByOrg) {
        Map<String, Object> cache = new TreeMap<>();
        ruleByOrg.forEach((org, rule) -> cache.put(org, Map.of(USER, rule)));
        page.getPageCache().put("dataPermCache", toJsonString(cache));
        save(page, true);
    }

    @Test
    void withTheOldDataRulesEveryOrganisationWhoseDataPermissionBecomesEmptyLosesItsLink() {
        FormView page = page("301", "302");
        saveDataPerms(page, Map.of("301", List.of(RULE_U1, "1")));
        saveDataPerms(page, Map.of("302", List.of(RULE_U1, "1")));
        saveDataPerms(page, Map.of("301", List.of(RULE_U1, "2"), "302", List.of(RULE_U1, "2")));
        assertEquals(List.of(), rows("SELECT forgid FROM t_perm_userdataperm"));
    }

    @Test
    void withTheOldDataRulesARuleChangedOnOneOrganisationIsStoredWhileAnotherGetsANewRule() {
        FormView page = page("301", "302");
        saveDataPerms(page, Map.of("302", List.of(RULE_U1, "1")));
        saveDataPerms(page, Map.of("301", List.of(RULE_U1, "1"), "302", List.of(RULE_U2, "3")));
        assertEquals(List.of("301," + RULE_U1, "302," + RULE_U2), rows("SELECT u.forgid, e.frule FROM t_perm_userdataperm u "
                + "JOIN t_perm_datapermentry e ON e.fid = u.fdatapermid ORDER BY u.forgid"));
    }
}
