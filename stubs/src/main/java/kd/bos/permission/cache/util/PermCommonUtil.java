/* Stand-in for the platform's permission service API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.mvc.FormRuntime;

/** The permission service's common helpers: the operation log. */
public class PermCommonUtil {
    private static final List<String> LOGS = new ArrayList<>();

    /** Writes an entry of the operation log: status "1" success, "0" failure. */
    public static void addLog(String opKey, String pageId, String formNum, String billNo, String status, String opBtnKey,
                              MultiLangEnumBridge opName, MultiLangEnumBridge opDescription, String[] opDescParams,
                              String oldOpDescription, String[] opNameParams, String[] oldOpNameParams, String appId) {
        String entry = appId + " " + formNum + (billNo == null ? "" : " " + billNo) + " " + opName.loadKDString() + " ["
                + status + "] " + oldOpDescription;
        synchronized (LOGS) {
            LOGS.add(entry);
        }
        FormRuntime.log("log: " + entry);
    }

    /** The operation log written so far. */
    public static List<String> getLogs() {
        synchronized (LOGS) {
            return new ArrayList<>(LOGS);
        }
    }

    /** Old-style administrators (perm_admin) are still enabled users. */
    public static boolean hasEnableOldAdmin() {
        return !kd.bos.orm.DataStore.get().query("perm_admin",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("user.enable", "=", true)}).isEmpty();
    }

    /** The user is taken to the page already open. */
    public static void redirectToExistedPage(String pageId, kd.bos.form.IFormView view) {
        kd.bos.form.IFormView page = view.getView(pageId);
        FormRuntime.log("switched to " + (page == null ? pageId : page.getFormShowParameter().getFormId()));
    }
}
