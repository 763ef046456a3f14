/*
 * Drives the bos_bizpartneruser form with act command scripts over partner data loaded before each
 * test, then checks the form model, its messages and the rows DataStore holds. Tests that call act
 * several times keep asserting on the view returned by the first call, so later calls continue
 * that same form and the order of commands matters.
 */
package kd.bos.permission.formplugin.bizpartner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.formplugin.FormTestBase;

/** Partner 500 has admin 900; user 100 is a partner-type user, user 101 the native administrator. */
class BizPartnerUserEditTest extends FormTestBase {
    /**
     * The fixture path is relative to the working directory. The row-count assertions below assume
     * the store then holds only admin row 900 for bos_bizpartneruser.
     */
    @BeforeEach
    void partnerData() throws IOException {
        data(Files.readString(Path.of("examples/bizpartner/data.json")));
    }

    @Test
    void phoneLinksUserAndNewAdminReplacesTheOldOne() {
        // Setting only the phone is enough for the form to resolve user 100 and fill its number
        // and full name.
        FormView view = act("open:bos_bizpartneruser", "set:bizpartner=500", "set:phone=13800000001");
        assertEquals(100L, ((DynamicObject) view.getModel().getValue("user")).getLong("id"));
        assertEquals("U100", view.getModel().getValue("number"));
        assertEquals("zhangsan", view.getModel().getValue("userfullname"));

        // Saving with isadmin while partner 500 already has an admin stops at a confirmation. The
        // count of one row shows nothing is written before the answer.
        act("set:isadmin=true", "op:save");
        assertTrue(view.getMessages().contains("confirm: 此商务伙伴已存在管理员，是否要替换。"));
        assertEquals(1, DataStore.get().loadAll("bos_bizpartneruser").size());

        // Answering Yes saves and closes the form. The new row for user 100 gets the admin flag
        // and row 900 loses it.
        act("confirm:Yes");
        assertTrue(view.isClosed());
        DynamicObject saved = DataStore.get().query("bos_bizpartneruser",
                new QFilter[]{new QFilter("user", "=", 100L)}).get(0);
        assertTrue(saved.getBoolean("isadmin"));
        assertFalse(DataStore.get().load("bos_bizpartneruser", 900L).getBoolean("isadmin"));
    }

    @Test
    void adminCancelledKeepsTheOldAdmin() {
        // Cancel leaves the form open, keeps row 900 as admin and adds no row. The full name
        // derived from the typed username stays in the model.
        FormView view = act("open:bos_bizpartneruser", "set:bizpartner=500", "set:username=王五", "set:isadmin=true",
                "op:save", "confirm:Cancel");
        assertFalse(view.isClosed());
        assertTrue(DataStore.get().load("bos_bizpartneruser", 900L).getBoolean("isadmin"));
        assertEquals(1, DataStore.get().loadAll("bos_bizpartneruser").size());
        assertEquals("wangwu", view.getModel().getValue("userfullname"));
    }

    @Test
    void nativeAdministratorRefusedAndNextSaveStopped() {
        FormView view = act("open:bos_bizpartneruser", "set:bizpartner=500", "set:phone=13800000002");
        // The phone of user 101 is refused with a tip, and both user and phone are cleared.
        assertEquals("tip: 管理员不可添加为商务伙伴用户。", view.getMessages().get(0));
        assertEquals(null, view.getModel().getValue("user"));
        assertEquals("", view.getModel().getValue("phone"));

        // The first save after the refusal writes nothing and the second one adds a row, so the
        // refusal blocks just the next save.
        act("op:save");
        assertEquals(1, DataStore.get().loadAll("bos_bizpartneruser").size());
        act("op:save");
        assertEquals(2, DataStore.get().loadAll("bos_bizpartneruser").size());
    }

    @Test
    void typeOffersVisiblePartnerTypesOnly() {
        FormView view = act("open:bos_bizpartneruser");
        // The type combo is filtered to a single item, value "3".
        kd.bos.form.field.ComboEdit type = view.getControl("type");
        assertEquals(1, type.getComboItems().size());
        assertEquals("3", type.getComboItems().get(0).getValue());
    }
}
