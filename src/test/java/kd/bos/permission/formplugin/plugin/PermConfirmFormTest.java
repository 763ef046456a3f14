/*
 * Opens the perm_confirm dialog with and without custom parameters. The first test checks that the
 * opener's tip HTML, image URL and confirm-button caption reach their controls, that labelap is
 * coloured, and that the cancel button gets no metadata. Each button click closes the dialog and
 * returns result_yes or result_no to the opener.
 */
package kd.bos.permission.formplugin.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Html;
import kd.bos.form.control.Image;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.permission.formplugin.FormTestBase;

class PermConfirmFormTest extends FormTestBase {
    @Test
    void opensWithTheOpenersTextsAndAnswersYes() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("perm_confirm");
        // The tip goes in as a StringBuilder and is expected back in the Html control as the same
        // text.
        p.setCustomParam("confirm_tip", new StringBuilder("<p>Rotate keys?</p>"));
        p.setCustomParam("confirm_img", "/img/warn.png");
        // The caption is a map keyed by locale. It becomes the text metadata of btn_confirm
        // unchanged, while btn_cancel keeps empty metadata.
        p.setCustomParam("btn_confirm_name", Map.of("zh_CN", "轮换"));
        FormView view = FormRuntime.show(p, null);
        assertEquals("<p>Rotate keys?</p>", ((Html) view.getControl("confirm_tips")).getContent());
        assertEquals("/img/warn.png", ((Image) view.getControl("image")).getUrl());
        assertEquals(Map.of("fc", "#FF991C", "bc", "#FF991C"), view.getControlMetadata("labelap"));
        assertEquals(Map.of("text", Map.of("zh_CN", "轮换")), view.getControlMetadata("btn_confirm"));
        assertTrue(view.getControlMetadata("btn_cancel").isEmpty());

        act("click:btn_confirm");
        assertEquals("result_yes", view.getReturnData());
        assertTrue(view.isClosed());
    }

    @Test
    void cancelAnswersNoAndKeepsTheDefaults() {
        // With no custom parameters, the tips and image stay null, and the cancel path still
        // returns its result and closes.
        FormView view = act("open:perm_confirm");
        assertNull(((Html) view.getControl("confirm_tips")).getContent());
        assertNull(((Image) view.getControl("image")).getUrl());
        act("click:btn_cancel");
        assertEquals("result_no", view.getReturnData());
        assertTrue(view.isClosed());
    }
}
