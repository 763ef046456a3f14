/*
 * Tests the user-group edit form bos_usrgrp on groups from UserGroupTestBase. It covers saving
 * with a picked parent and child, keeping the parent and child pickers free of cycles, refusing
 * bad saves, and refusing the page to a user who is not an administrator. Parent and child links
 * are stored as perm_usrgrp_inh rows and shown again on reopen in the parent and child entries.
 */
package kd.bos.permission.formplugin.usergroup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

class UserGroupEditTest extends UserGroupTestBase {
    @Test
    void groupSavedWithPickedParentAndChildAndReopened() {
        // Group 12 is picked as the parent and 13 as the child through the two toolbars before the
        // save.
        FormView view = act("open:bos_usrgrp", "set:number=G15", "set:name=测试组",
                "item:parenttoolbar/parentadd", "select:12", "return", "item:childtoolbar/childadd", "select:13", "return",
                "op:save");
        Object pk = view.getModel().getDataEntity().getPkValue();
        // The save fills usrgrpstd_id with 1404221671421785088, a value the test never sets.
        assertEquals(1404221671421785088L, DataStore.get().load("bos_usrgrp", pk).getLong("usrgrpstd_id"));
        // Links are looked up from either side of the new group. One row for the parent and one
        // for the child give 2.
        List<DynamicObject> inh = DataStore.get().query("perm_usrgrp_inh",
                new QFilter[]{new QFilter("parent", "=", pk).or("children", "=", pk)});
        assertEquals(2, inh.size());

        FormView again = act("close", "open:bos_usrgrp@" + pk);
        assertEquals(12L, ((DynamicObject) again.getModel().getValue("parentnum", 0)).getLong("id"));
        assertEquals(13L, ((DynamicObject) again.getModel().getValue("childnum", 0)).getLong("id"));
        assertEquals(1, again.getModel().getEntryRowCount("parententity"));
    }

    @Test
    void pickersLeaveOutGroupsThatWouldMakeACycle() {
        // Given the links in UserGroupTestBase, the parent picker for group 12 and the child
        // picker for group 11 each offer only 13.
        ListView parents = (ListView) act("open:bos_usrgrp@12", "item:parenttoolbar/parentadd");
        assertEquals(List.of(13L), ids(parents));
        ListView children = (ListView) act("close", "open:bos_usrgrp@11", "item:childtoolbar/childadd");
        assertEquals(List.of(13L), ids(children));
    }

    @Test
    void saveRefusesTakenNumberAndEmptyName() {
        FormView view = act("open:bos_usrgrp", "set:number=G11", "set:name=重复", "op:save");
        assertTrue(view.getMessages().contains("error: “编码”已存在。"));
        act("set:number=G16", "set:name=", "op:save");
        assertTrue(view.getMessages().contains("error: “名称”不能为空。"));
        // Neither refused save adds a group, so the count stays at the five present before the
        // test.
        assertEquals(5, DataStore.get().loadAll("bos_usrgrp").size());
    }

    @Test
    void openRefusedToUserWhoIsNoAdministrator() {
        // User 202 gets no view at all, and the refusal is written to the FormRuntime log.
        FormView view = act("user:202", "open:bos_usrgrp");
        assertNull(view);
        assertTrue(FormRuntime.getLog().contains("bos_usrgrp error: 对不起，您无权访问当前页面。"));
    }

    private static List<Long> ids(ListView list) {
        // Stream.toList gives an unmodifiable list, compared by equals against List.of.
        return list.getRows().stream().map(r -> r.getLong("id")).toList();
    }
}
