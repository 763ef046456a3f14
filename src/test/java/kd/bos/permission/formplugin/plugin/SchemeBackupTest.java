/*
 * Tests backing up encryption scheme keys to a file through a local key service and restoring them
 * in another account. The key service starts once per class. Before each test the context is set
 * to tenant t1 and account 1001, an admin is added and the rotation parameters are saved; after
 * each test the default tenant and account are restored. A scheme is saved and rotated once so
 * that versions 1.0 and 2.0 exist. Recovery in account 1002 must rewrite every stored key while
 * each one still yields the same data key.
 */
package kd.bos.permission.formplugin.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.openapi.mc.KmsWorkKeyServer;
import kd.bos.param.ParameterWriter;
import kd.bos.permission.formplugin.FormTestBase;
import kd.bos.permission.service.scheme.EncryptSchemeService;

/** Encryption scheme keys backed up to a file through the key service, restored from it in another account. */
class SchemeBackupTest extends FormTestBase {
    /**
     * Temporary directory for the hand-written key files uploaded in the refusal test.
     */
    @TempDir
    Path dir;

    /**
     * Sets the same secret key and app secret that backup() later types into secret_key and key,
     * then starts the key service once for the class.
     */
    @BeforeAll
    static void keyService() throws IOException {
        System.setProperty("mc.openapi.secretKey", "sk-1");
        System.setProperty("mc.openapi.appSecret", "app-secret-1");
        KmsWorkKeyServer.serve();
    }

    /**
     * User 1 is linked through perm_admingroup_user. The parameters allow an interval limit of 1
     * in unit "1" and at most 5 rotations.
     */
    @BeforeEach
    void schemeInAccount() {
        RequestContext.get().setTenantId("t1");
        RequestContext.get().setAccountId("1001");
        data("{\"bos_user\": [{\"id\": 1, \"number\": \"admin\"}], \"perm_admingroup_user\": [{\"id\": 11, \"user\": 1}]}");
        ParameterWriter.saveBillParameter("perm_encryptionscheme",
                Map.of("cycle_interval_limit", 1, "cycle_interval_limit_unit", "1", "max_rotate_count", 5));
    }

    /**
     * Resets tenant and account from the security.* system properties, or from "tenant" and
     * "account" when those are unset, so later tests do not run under t1 or 1002.
     */
    @AfterEach
    void defaultAccount() {
        RequestContext.get().setTenantId(System.getProperty("security.tenantId", "tenant"));
        RequestContext.get().setAccountId(System.getProperty("security.accountId", "account"));
    }

    /**
     * Saves scheme S-01 (usage 0, AES), then rotates it from the list and confirms, leaving the
     * list active. Returns the scheme's primary key.
     */
    private static Object rotatedScheme() {
        FormView edit = act("open:perm_encryptionscheme", "set:number=S-01", "set:usage=0", "set:algorithm=AES", "op:save");
        Object pk = edit.getModel().getDataEntity().getPkValue();
        act("close", "open:perm_encryptionscheme_list", "select:" + pk, "op:key_rotate", "click:btn_confirm");
        return pk;
    }

    /**
     * Reads the current version's key from the scheme table and each archived version's key from
     * t_perm_scheme_versions. A TreeMap keyed by version string orders them as "1.0", "2.0".
     */
    private static Map<String, String> keys(Object pk) {
        return DB.query(DBRoute.base, "select fversion, fschemekey from t_perm_encryptionscheme where fid = ? union all "
                + "select fversion, fschemekey from t_perm_scheme_versions where fid = ?", new Object[]{pk, pk}, rs -> {
                    Map<String, String> keys = new java.util.TreeMap<>();
                    while (rs.next()) {
                        keys.put(rs.getString(1), rs.getString(2));
                    }
                    return keys;
                });
    }

    /**
     * Runs backup on the active form, answering the confirm prompt and filling both credentials.
     * Returns what FormRuntime recorded as the last download.
     */
    private static String backup() {
        act("op:key_backup", "confirm:Yes", "set:secret_key=sk-1", "set:key=app-secret-1", "click:backup");
        return FormRuntime.getLastDownload();
    }

    /**
     * After recovery in 1002, each version's stored key text differs from the backup's. Yet
     * getDataKey under 1001 with the old text and under 1002 with the new text gives the same data
     * key, and fsource becomes "2".
     */
    @Test
    void backedUpKeysAreRestoredInAnotherAccount() {
        Object pk = rotatedScheme();
        Map<String, String> before = keys(pk);
        String file = backup();
        assertNotNull(file);
        assertTrue(FormRuntime.active().getMessages().contains("success: 密钥备份成功。"));

        act("account:1002", "op:key_recovery", "confirm:Yes", "upload:attachmentpanelap");
        FormView list = FormRuntime.active();
        assertEquals("perm_encryptionscheme_list", list.getMetadata().getId());
        assertTrue(list.getMessages().contains("success: 密钥恢复成功。"));
        Map<String, String> after = keys(pk);
        assertEquals(List.of("1.0", "2.0"), List.copyOf(after.keySet()));
        for (String version : after.keySet()) {
            assertNotEquals(before.get(version), after.get(version));
            assertEquals(EncryptSchemeService.getDataKey("t1", "1001", before.get(version)),
                    EncryptSchemeService.getDataKey("t1", "1002", after.get(version)));
        }
        assertEquals("2", DB.query(DBRoute.base, "select fsource from t_perm_encryptionscheme where fid = ?",
                new Object[]{pk}, rs -> rs.next() ? rs.getString(1) : null));
    }

    @Test
    void restoreRefusesItsOwnAccountAnEmptyFileAndAForeignOne() throws IOException {
        Object pk = rotatedScheme();
        Map<String, String> before = keys(pk);
        backup();
        FormView form = act("op:key_recovery", "confirm:Yes", "upload:attachmentpanelap");
        assertEquals("error: 当前环境密钥已存在，无需恢复。", form.getMessages().get(0));

        Path empty = Files.writeString(dir.resolve("empty.key"), "");
        Path foreign = Files.writeString(dir.resolve("foreign.key"),
                Base64.encodeBase64String("{\"tenant\": \"t1\"}".getBytes(StandardCharsets.UTF_8)));
        act("account:1002", "upload:attachmentpanelap=" + empty, "upload:attachmentpanelap=" + foreign);
        assertEquals(List.of("error: 当前环境密钥已存在，无需恢复。", "error: 文件内容为空，密钥恢复失败。", "error: 密钥文件的内容不正确。"),
                form.getMessages());
        assertEquals(before, keys(pk));
    }

    /**
     * The list is opened without selecting the saved scheme, so backup reports the scheme-info
     * error and leaves the last download unchanged. The list shows no success message.
     */
    @Test
    void backupWithNoSchemeSelectedMakesNoFileAndReportsNoSuccess() {
        FormView list = act("open:perm_encryptionscheme", "set:number=S-01", "set:usage=0", "set:algorithm=AES", "op:save",
                "close", "open:perm_encryptionscheme_list");
        String lastFile = FormRuntime.getLastDownload();
        assertEquals(lastFile, backup());
        FormView form = FormRuntime.active();
        assertEquals(List.of("error: 获取加密方案信息异常。"), form.getMessages());
        assertFalse(list.getMessages().contains("success: 密钥备份成功。"));
    }

    /**
     * Three clicks give three messages in turn: both credentials missing, then only the key
     * missing, then the wrong key rejected by the service. The backup form stays active
     * throughout.
     */
    @Test
    void backupNeedsBothCredentialsAndTheKeyServiceRefusesWrongOnes() {
        rotatedScheme();
        FormView form = act("op:key_backup", "confirm:Yes", "click:backup", "set:secret_key=sk-1", "click:backup",
                "set:key=wrong", "click:backup");
        assertEquals(List.of("tip: 请填写“Secret Key”和“认证密钥”字段。", "tip: 请填写“认证密钥”字段。", "error: 认证信息不正确，认证不通过。"),
                form.getMessages());
        assertEquals(form, FormRuntime.active());
    }
}
