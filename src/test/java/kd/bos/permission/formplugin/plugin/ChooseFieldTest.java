/*
 * Tests two field pickers opened as lookup lists from perm_confirm with user_handover as the
 * target entity. perm_choosefieldpage lists the entity's fields with ids of the form
 * "key||caption||referenced entity". perm_choosecustomfield chooses what to list by the show_page
 * parameter: subfields of a user reference, the entity's operations, or its references. Both pages
 * follow the security.listPageSize property, which the tests set and the after-each hook clears so
 * the next test gets the default size.
 */
package kd.bos.permission.formplugin.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.formplugin.FormTestBase;

class ChooseFieldTest extends FormTestBase {
    @AfterEach
    void pageSize() {
        // Clearing the page size here keeps one test's setting from shaping the next test's pages.
        System.clearProperty("security.listPageSize");
    }

    /**
     * Both paramEntityName and entityNum point at user_handover. An optional QFilter is put on the
     * list filter to exclude ids.
     */
    private static ListView picker(String entity, String showPage, QFilter filter) {
        FormView opener = act("open:perm_confirm");
        ListShowParameter lsp = new ListShowParameter();
        lsp.setBillFormId(entity);
        lsp.setLookUp(true);
        lsp.setCustomParam("paramEntityName", "user_handover");
        lsp.setCustomParam("entityNum", "user_handover");
        lsp.setCustomParam("show_page", showPage);
        if (filter != null) {
            lsp.getListFilterParameter().setFilter(filter);
        }
        // Showing the list with perm_confirm as its parent lets the picked rows be returned to an
        // opener.
        return (ListView) FormRuntime.show(lsp, (FormView) opener);
    }

    private static List<Object> ids(ListView list) {
        return list.getRows().stream().map(r -> r.get("id")).collect(Collectors.toList());
    }

    @Test
    void fieldsOfTheEntityPagedAndTheChosenReturnedToTheOpener() {
        System.setProperty("security.listPageSize", "3");
        ListView list = picker("perm_choosefieldpage", null, null);
        // With a page size of 3, the first page holds three of the four fields. A field that
        // references no entity, like createtime, has only two parts.
        assertEquals(List.of("bd_from||交接人||bos_user", "bd_to||被交接人||bos_user", "creatorid||创建人||bos_user"), ids(list));
        assertEquals(4, list.getTotalCount());

        // Page 1 is the second page, since pages count from 0. It holds the remaining fourth
        // field.
        act("page:1");
        assertEquals(List.of("createtime||创建时间"), ids(list));
        act("select:createtime||创建时间", "return");
        assertEquals(List.of("createtime||创建时间"),
                List.of(((ListSelectedRowCollection) list.getReturnData()).getPrimaryKeyValues()));
    }

    @Test
    void fieldsAlreadyChosenAreLeftOut() {
        // The not-in filter drops the two ids already chosen, leaving the other two fields on a
        // single page.
        ListView list = picker("perm_choosefieldpage", null,
                new QFilter("id", "not in", new Object[]{"bd_from||交接人||bos_user", "bd_to||被交接人||bos_user"}));
        assertEquals(List.of("creatorid||创建人||bos_user", "createtime||创建时间"), ids(list));
    }

    @Test
    void customFieldsOfUsersOperationsAndReferencesPagedByShowPage() {
        System.setProperty("security.listPageSize", "2");
        ListView users = picker("perm_choosecustomfield", "user_group_source_field", null);
        // For user_group_source_field the rows are subfields of bd_from, as "path|caption path".
        // At page size 2 the first page holds number and name.
        assertEquals(List.of("bd_from.number|交接人.number", "bd_from.name|交接人.name"), ids(users));
        act("page:1");
        assertEquals(List.of("bd_from.username|交接人.username", "bd_from.enable|交接人.enable"), ids(users));
        act("select:bd_from.username|交接人.username", "return");
        assertEquals("bd_from.username|交接人.username",
                ((ListSelectedRowCollection) users.getReturnData()).get(0).getPrimaryKeyValue());

        // Registers user_handover as an entity object before the operations of that entity are
        // listed.
        data("{\"bos_entityobject\": [{\"id\": 1, \"number\": \"user_handover\", \"name\": \"用户交接\"}]}");
        ListView ops = picker("perm_choosecustomfield", "event_listen", null);
        assertEquals(List.of("save|保存", "delete|删除"), ids(ops));

        // The page size is raised to 20 so every reference field fits on one page.
        System.setProperty("security.listPageSize", "20");
        ListView refs = picker("perm_choosecustomfield", "user_group_sync_rule", null);
        assertEquals(List.of("bd_from|交接人|bos_user", "bd_to|被交接人|bos_user", "creatorid|创建人|bos_user"), ids(refs));
    }
}
