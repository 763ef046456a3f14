/*
 * Runs two app-entry reports over data loaded from example JSON and SQL files. The first report
 * lists entries whose menu sits in another app; the second lists published entries without their
 * own menu, filtered by cloud. Each test opens a report form, runs query, and compares the
 * reportlistap rows, flattened to slash-joined field values.
 */
package kd.bos.permission.formplugin.plugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.permission.formplugin.FormTestBase;
import kd.bos.report.ReportList;

/**
 * Ledger (gl: voucher, account) and receivables (ar: bill) in the finance cloud, staff (hr: person)
 * in the people cloud; the ledger's menus open the voucher and the receivable bill
 * (examples/report/entries, the ledger's menus in the test metadata app_APP_GL).
 */
class AppEntryReportTest extends FormTestBase {
    @BeforeEach
    void apps() throws Exception {
        // Both files are read from paths relative to the working directory, so the tests must run
        // from the directory holding examples.
        data(Files.readString(Path.of("examples/report/entries.json")));
        sql(Files.readString(Path.of("examples/report/entries.sql")));
    }

    /**
     * Joins the requested fields of each report row with slashes, in row order; a null field
     * appears as the text null.
     */
    private static List<String> rows(FormView view, String... fields) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : view.<ReportList>getControl("reportlistap").getRows()) {
            List<String> values = new ArrayList<>();
            for (String f : fields) {
                values.add(row.getString(f));
            }
            rows.add(String.join("/", values));
        }
        return rows;
    }

    @Test
    void entriesWhoseMenuSitsInAnotherAppAreListedWithThatMenu() {
        FormView view = act("open:perm_notoripublishappent_rpt", "query");
        // The only such entry is ar_bill of app ar in the FI cloud, whose menu sits in gl of the
        // same cloud.
        assertEquals(List.of("FI/ar/ar_bill/FI/gl/Receivables in the ledger"),
                rows(view, "cloudnumber", "appnumber", "entnum", "menucloudnumber", "menuappnumber", "menuname"));
    }

    @Test
    void publishedEntriesWithoutTheirOwnMenuStartInTheDefaultCloudThenFollowTheCloudChosen() {
        FormView view = act("open:perm_publishnomenuappent_rpt", "query");
        // Before any cloud is chosen, the query uses the default cloud, which here yields the ar
        // and gl entries.
        assertEquals(List.of("ar/ar_bill/ar", "gl/gl_account/gl"), rows(view, "appnumber", "entnum", "publishnomenuappnumber"));
        // Querying again without a change gives the same rows.
        act("query");
        assertEquals(List.of("ar/ar_bill/ar", "gl/gl_account/gl"), rows(view, "appnumber", "entnum", "publishnomenuappnumber"));
        // Choosing CLD_HR as the cloud filter limits the report to the hr app.
        act("set:cloudfilter=CLD_HR", "query");
        assertEquals(List.of("hr/hr_person/hr"), rows(view, "appnumber", "entnum", "publishnomenuappnumber"));
    }
}
