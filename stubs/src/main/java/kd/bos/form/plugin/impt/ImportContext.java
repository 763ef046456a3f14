/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.plugin.impt;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;

/** An import run: the import form, the bill form imported into, its app, and the options the steps share. */
public class ImportContext {
    private final IFormView view;
    private final String billFormId;
    private final String appId;
    private final Map<String, Object> option = new HashMap<>();

    public ImportContext(IFormView view, String billFormId, String appId) {
        this.view = view;
        this.billFormId = billFormId;
        this.appId = appId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public String getAppId() {
        return appId;
    }

    /** The app of the form the import was started from. */
    public String getFormShowParameterAppId() {
        return view == null || view.getParentView() == null ? null
                : view.getParentView().getFormShowParameter().getAppId();
    }

    /** The app the import's permission is checked in. */
    public String getCheckRightAppId() {
        return view == null ? null : view.getFormShowParameter().getAppId();
    }

    public Map<String, Object> getOption() {
        return option;
    }

    public void addOption(String key, Object value) {
        option.put(key, value);
    }
}
