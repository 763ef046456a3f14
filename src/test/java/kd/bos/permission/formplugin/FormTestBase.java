package kd.bos.permission.formplugin;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.launcher.Launcher;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.schedule.form.JobForm;

/** Each test starts on empty data, as the administrator, and works through the launcher's actions. */
public abstract class FormTestBase {
    @BeforeEach
    void resetPlatform() {
        DataStore.get().clear();
        DB.reset();
        FormRuntime.reset();
        JobForm.reset();
        RequestContext.get().setUserId("1");
    }

    protected static void data(String json) {
        DataStore.get().importJson(json);
    }

    protected static void sql(String script) {
        DB.runScript(script);
    }

    /** Does the user's actions in order, as the launcher does them. */
    protected static FormView act(String... actions) {
        for (String action : actions) {
            Launcher.act(action);
        }
        return FormRuntime.active();
    }

    protected static List<String> log() {
        return FormRuntime.getLog();
    }
}
