/*
 * Tests the page that clears all permission caches. The tests check who may open it and the order
 * of its effects. An administrator's click writes a permission log entry before the "all
 * permission caches" clear and then reports success. A user who is neither a super user nor an
 * administrator gets a cancelled open and an error in the log. An opener-supplied reason cancels
 * the page even for a super user.
 */
package kd.bos.permission.formplugin.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.permission.formplugin.FormTestBase;

class ClearAllPermCacheTest extends FormTestBase {
    @Test
    void adminClearsEveryCacheAfterTheLogEntry() {
        data("{\"bos_user\": [{\"id\": 7, \"number\": \"u7\"}], \"perm_admingroup_user\": [{\"id\": 1, \"user\": 7}]}");
        FormView view = act("user:7", "open:perm_clearallcache", "click:buttonap");
        List<String> log = log();
        // The log entry must be found and must come before the clearing of all permission caches,
        // so the action is recorded first.
        int logged = indexOf(log, "permission log [perm] perm_clearallcache save ok: 通过[ClearAllPermCachePlugin]清除权限缓存 / 通过[ClearAllPermCachePlugin]清除权限缓存");
        assertTrue(logged >= 0 && logged < indexOf(log, "cache cleared: all permission caches"));
        // Three more caches are cleared as well. Their relative order is not asserted.
        assertTrue(log.containsAll(List.of("cache cleared: old administrator mode flag",
                "cache cleared: local permission caches", "cache cleared: users editing permissions")));
        assertEquals(List.of("success: 权限缓存已清理。"), view.getMessages());
    }

    @Test
    void userWhoIsNeitherSuperUserNorAdminIsTurnedAway() {
        data("{\"bos_user\": [{\"id\": 8, \"number\": \"u8\"}, {\"id\": 9, \"number\": \"u9\", \"issuperuser\": true}]}");
        // Opening returns null when the page is cancelled, and the reason goes to the log.
        assertNull(act("user:8", "open:perm_clearallcache"));
        assertTrue(log().contains("perm_clearallcache error: 当前用户不是全功能用户，也不是管理员，不能使用此功能"));
        FormView opened = act("user:9", "open:perm_clearallcache");
        assertEquals("perm_clearallcache", opened.getMetadata().getId());
    }

    @Test
    void openerReasonCancelsEvenForASuperUser() {
        data("{\"bos_user\": [{\"id\": 9, \"number\": \"u9\", \"issuperuser\": true}]}");
        act("user:9");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("perm_clearallcache");
        // A reason passed by the opener under this key cancels the open and becomes the logged
        // error text.
        p.setCustomParam("formShowParm_show_unableInfo", "未启用管理员分级。");
        assertNull(FormRuntime.show(p, null));
        assertTrue(log().contains("perm_clearallcache error: 未启用管理员分级。"));
    }

    /**
     * Returns -1 when the line is absent, which makes the >= 0 check above fail.
     */
    private static int indexOf(List<String> log, String line) {
        return log.indexOf(line);
    }
}
