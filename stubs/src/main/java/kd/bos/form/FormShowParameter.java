/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.OperationStatus;

/** What a form is opened with: its id, caption, style, parameters and close callback. */
public class FormShowParameter {
    private String formId;
    private String caption;
    private String pageId;
    private String parentPageId;
    private String appId;
    private OperationStatus status = OperationStatus.ADDNEW;
    private final OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new HashMap<>();
    private CloseCallBack closeCallBack;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getPageId() {
        if (pageId == null) {
            pageId = UUID.randomUUID().toString().replace("-", "");
        }
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> params) {
        customParams.putAll(params);
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }
    private String parentFormId;

    /** The form of the parent page: as set, else that of the open parent page. */
    public String getParentFormId() {
        kd.bos.form.IFormView parent = parentPageId == null ? null : kd.bos.mvc.FormRuntime.getView(parentPageId);
        return parentFormId != null || parent == null ? parentFormId : parent.getFormShowParameter().getFormId();
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    private boolean hasRight;

    /** The form opens without its own permission check. */
    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public String getServiceAppId() {
        return getAppId();
    }

    public String getCheckRightAppId() {
        return getAppId();
    }

    /** A show parameter from a map: "formId" names the form, the other entries become custom parameters. */
    public static FormShowParameter createFormShowParameter(Map<String, Object> param) {
        FormShowParameter p = new FormShowParameter();
        param.forEach((k, v) -> {
            if ("formId".equals(k)) {
                p.setFormId(String.valueOf(v));
            } else {
                p.setCustomParam(k, v);
            }
        });
        return p;
    }

    private boolean showTitle = true;

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }
}
