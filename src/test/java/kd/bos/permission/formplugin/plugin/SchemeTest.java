/*
 * Edits, lists and rotates encryption schemes through the form runtime and checks the
 * t_perm_encryptionscheme and t_perm_scheme_versions tables directly. Each test saves an interval
 * limit of 2 in unit "1" and a maximum of 3 rotations, and adds admin user 1 plus non-admin user
 * 2. A rotation moves the current key to the versions table and bumps the version and the rotate
 * count. Refused or failed rotations leave the scheme row as it was.
 */
package kd.bos.permission.formplugin.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.param.ParameterWriter;
import kd.bos.permission.formplugin.FormTestBase;

/** Encryption schemes: edited and saved, listed, rotated. */
class SchemeTest extends FormTestBase {
    @BeforeEach
    void adminAndParameters() {
        data("{\"bos_user\": [{\"id\": 1, \"number\": \"admin\"}, {\"id\": 2, \"number\": \"clerk\"}],"
                + " \"perm_admingroup_user\": [{\"id\": 11, \"user\": 1}]}");
        Map<String, Object> params = new HashMap<>();
        params.put("cycle_interval_limit", 2);
        params.put("cycle_interval_limit_unit", "1");
        params.put("max_rotate_count", 3);
        ParameterWriter.saveBillParameter("perm_encryptionscheme", params);
    }

    /**
     * Submits a scheme whose number is padded with spaces and returns its primary key after
     * closing the form.
     */
    private static Object saveScheme(String number) {
        FormView view = act("open:perm_encryptionscheme", "set:number= " + number + " ", "set:name=Pay", "set:usage=0",
                "set:algorithm=AES", "op:submit");
        Object pk = view.getModel().getDataEntity().getPkValue();
        act("close");
        return pk;
    }

    /**
     * Reads the scheme's row as a column-name-to-value map with lowercase labels. It is empty when
     * no row exists, which the hosted-key test relies on.
     */
    private static Map<String, Object> row(Object pk) {
        return DB.query(DBRoute.base, "select * from t_perm_encryptionscheme where fid = ?", new Object[]{pk}, rs -> {
            Map<String, Object> values = new HashMap<>();
            if (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    values.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
            }
            return values;
        });
    }

    private static List<String> ids(ComboEdit edit) {
        return edit.getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList());
    }

    @Test
    void schemeEditedAndSavedIsListed() {
        FormView view = act("open:perm_encryptionscheme", "set:number= S-01 ", "set:name=Pay", "set:usage=0");
        // Usage 0 offers AES and SM4. Choosing AES offers lengths 128, 192 and 256, and selects
        // 128.
        assertEquals(List.of("AES", "SM4"), ids(view.getControl("algorithm")));
        act("set:algorithm=AES");
        assertEquals(List.of("128", "192", "256"), ids(view.getControl("length")));
        assertEquals("128", view.getModel().getValue("length"));
        // The next rotation date is createtime plus 2 months, matching limit 2 in unit "1".
        Calendar due = Calendar.getInstance();
        due.setTime((Date) view.getModel().getValue("createtime"));
        due.add(Calendar.MONTH, 2);
        assertEquals(due.getTime(), view.getModel().getValue("next_rotation_date"));

        act("op:submit");
        // The padded " S-01 " is stored trimmed, and the scheme is stored enabled ("1").
        Map<String, Object> stored = row(view.getModel().getDataEntity().getPkValue());
        assertEquals("S-01", stored.get("fnumber"));
        assertEquals("1", stored.get("fenable"));

        ListView list = (ListView) act("close", "open:perm_encryptionscheme_list");
        assertEquals(1, list.getRows().size());
        assertEquals("S-01", list.getRows().get(0).getString("number"));
        assertEquals("AES", list.getRows().get(0).getString("algorithm"));
    }

    /**
     * One confirmed rotation moves the scheme from 1.0 to 2.0 with rotatecount 1, a key in
     * fschemekey and an archived 1.0 row. The list shows the new version.
     */
    @Test
    void rotateDispatchesTheTaskWhichWritesTheNewKeyAndVersion() {
        Object pk = saveScheme("S-01");
        ListView list = (ListView) act("open:perm_encryptionscheme_list", "select:" + pk, "op:key_rotate", "click:btn_confirm");
        Map<String, Object> stored = row(pk);
        assertEquals("2.0", stored.get("fversion"));
        assertEquals(1, stored.get("frotatecount"));
        assertNotNull(stored.get("fschemekey"));
        assertEquals(Integer.valueOf(1), DB.<Integer>query(DBRoute.base, "select count(*) from t_perm_scheme_versions where fid = ? and fversion = '1.0'",
                new Object[]{pk}, rs -> rs.next() ? rs.getInt(1) : 0));
        assertTrue(list.getMessages().contains("success: 密钥轮换成功。"));
        assertEquals("2.0", list.getRows().get(0).getString("version"));
        // Clicking the task adds a second rotation success message to the list.
        act("taskclick");
        assertEquals(2, list.getMessages().stream().filter("success: 密钥轮换成功。"::equals).count());
    }

    @Test
    void rotationRefusedWithinSevenDaysAndAtTheMaximumCount() {
        Object pk = saveScheme("S-01");
        // A second rotation right after the first is refused by the 7-day minimum, so the version
        // stays 2.0.
        act("open:perm_encryptionscheme_list", "select:" + pk, "op:key_rotate", "click:btn_confirm",
                "op:key_rotate", "click:btn_confirm");
        assertEquals("2.0", row(pk).get("fversion"));
        assertTrue(FormRuntime.active().getMessages().contains("tip: S-01：出于安全策略限制，密钥轮换的最短间隔为7天。"));

        // Moving the archived time back 8 days clears the interval check, and a rotate count of 3
        // equals max_rotate_count 3, so the maximum-count tip appears instead.
        sql("UPDATE t_perm_scheme_versions SET ftime = DATEADD('DAY', -8, ftime); UPDATE t_perm_encryptionscheme SET frotatecount = 3;");
        act("op:key_rotate", "click:btn_confirm");
        assertTrue(FormRuntime.active().getMessages().contains("tip: S-01：已达到轮换最大次数3。"));
        assertEquals("2.0", row(pk).get("fversion"));
    }

    /**
     * With both schemes disabled and fsource "1", the failures for both schemes are gathered into
     * one opened bos_operationresult. S-02 is reported as hosted and S-01 as disabled, and S-01
     * stays at 1.0.
     */
    @Test
    void schemesFailingSeveralChecksAreShownTogetherAndNotRotated() {
        Object first = saveScheme("S-01");
        Object second = saveScheme("S-02");
        sql("UPDATE t_perm_encryptionscheme SET fenable = '0', fsource = '1'");
        act("open:perm_encryptionscheme_list", "select:" + first + "," + second, "op:key_rotate", "click:btn_confirm");
        String opened = FormRuntime.getOpened().get(FormRuntime.getOpened().size() - 1);
        assertTrue(opened.startsWith("bos_operationresult (no layout here)"), opened);
        assertTrue(opened.contains("S-02：不支持托管密钥的轮换。"), opened);
        assertTrue(opened.contains("S-01：数据已禁用，不允许密钥轮换。"), opened);
        assertEquals("1.0", row(first).get("fversion"));
    }

    /**
     * Source "1" shows trust_key. Submitting without a key gives the hosted-key tip and stores no
     * row.
     */
    @Test
    void hostedSchemeNeedsItsKeyAndOnlyAdministratorsOpenTheForms() {
        FormView view = act("open:perm_encryptionscheme", "set:number=S-01", "set:usage=0", "set:algorithm=AES",
                "set:source=1");
        assertTrue(view.isVisible("trust_key"));
        act("op:submit");
        assertEquals("tip: 加密方案启用了托管模式，请填写托管密钥。", view.getMessages().get(0));
        assertTrue(row(view.getModel().getDataEntity().getPkValue()).isEmpty());
        // Changing usage clears the algorithm and leaves no length choices.
        act("set:usage=1");
        assertNull(view.getModel().getValue("algorithm"));
        assertEquals(new ArrayList<>(), ids(view.getControl("length")));

        // Clerk (2) is not in an admin group, so both forms refuse with the admin-only error in
        // the log and nothing stays active.
        act("close", "user:2", "open:perm_encryptionscheme");
        act("open:perm_encryptionscheme_list");
        assertEquals(List.of("perm_encryptionscheme error: 该功能只有管理员才能操作。",
                "perm_encryptionscheme_list error: 该功能只有管理员才能操作。"), log().subList(log().size() - 2, log().size()));
        assertNull(FormRuntime.active());
    }

    @Test
    void failedRotationIsRolledBackShownAndLoggedAsARotation() {
        Object pk = saveScheme("S-01");
        Map<String, Object> before = row(pk);
        // A CHECK that no fseq can satisfy makes the archive insert fail. The row must match its
        // earlier snapshot, and exactly one perm_log entry records key_rotate with the failure
        // description.
        sql("ALTER TABLE t_perm_scheme_versions ADD CONSTRAINT no_archive CHECK (fseq < 0)");
        FormView list = act("open:perm_encryptionscheme_list", "select:" + pk, "op:key_rotate", "click:btn_confirm");
        assertTrue(list.getMessages().contains("error: 密钥轮换失败，详情请查看日志。"));
        assertEquals(before, row(pk));
        List<DynamicObject> logs = DataStore.get().query("perm_log", null);
        assertEquals(1, logs.size());
        assertEquals("key_rotate", logs.get(0).getString("opname"));
        assertEquals("密钥轮换失败", logs.get(0).getString("opdescription"));
    }
}
