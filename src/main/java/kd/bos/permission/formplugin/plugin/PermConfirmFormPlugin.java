/*
 * Drives a configurable confirmation dialog. When the form is created it reads its opener's custom
 * parameters to set an image URL, a label colour, button captions and an HTML message, keeping the
 * form's defaults for any that are absent or blank. Either button returns "result_yes" or
 * "result_no" to the parent and then closes the view, so the opener gets the answer through its
 * close callback.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.Image;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 封装权限的个性化确认框
 */
public class PermConfirmFormPlugin extends AbstractFormPlugin {


    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_confirm", "btn_cancel");
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        initializeControl();
    }


    @Override
    public void click(final EventObject e) {
        super.click(e);
        Control ctrl = (Control)e.getSource();
        String key = ctrl.getKey();
        switch (key) {
            case "btn_confirm":
                //点击确认
                getView().returnDataToParent("result_yes");
                getView().close();
                break;
            case "btn_cancel":
                //取消
                getView().returnDataToParent("result_no");
                getView().close();
                break;
            default:
                break;
        }
    }

    private void initializeControl() {
        // Every initializer reads from the same custom-parameter map supplied by whoever opened
        // the form.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        initializeImage(customParams);
        initializeLabelColor(customParams);
        initializeBtn(customParams);
        initialMsg(customParams);
    }


    private void initializeImage(Map<String, Object> customParams) {
        String confirmImg = String.valueOf(customParams.getOrDefault("confirm_img", ""));
        if (StringUtils.isBlank(confirmImg)) {
            return;
        }
        Image image = this.getControl("image");
        image.setUrl(confirmImg);
    }

    private void initializeLabelColor(Map<String, Object> customParams) {
        // Without label_ap_color the label uses #FF991C, and the same value is applied to both the
        // fc and bc style keys.
        String labelColor = String.valueOf(customParams.getOrDefault("label_ap_color", "#FF991C"));
        Map<String, Object> styles = new HashMap<>();
        styles.put("fc", labelColor);
        styles.put("bc", labelColor);
        getView().updateControlMetadata("labelap", styles);
    }


    private void initializeBtn(Map<String, Object> customParams) {
        // The caption is expected to be a Map placed as the text metadata, and a value of any
        // other type fails this cast. A missing or empty map keeps the default caption.
        Map<String, Object> cancelName = (Map<String, Object>) customParams.getOrDefault("btn_cancel_name", null);
        if (Objects.nonNull(cancelName) && !cancelName.isEmpty()) {
            Map<String, Object> caption = new HashMap<>();
            caption.put("text", cancelName);
            getView().updateControlMetadata("btn_cancel", caption);
        }
        Map<String, Object> confirmName = (Map<String, Object>) customParams.getOrDefault("btn_confirm_name", null);
        if (Objects.nonNull(confirmName) && !confirmName.isEmpty()) {
            Map<String, Object> caption = new HashMap<>();
            caption.put("text", confirmName);
            getView().updateControlMetadata("btn_confirm", caption);
        }
    }

    private void initialMsg(Map<String, Object> customParams) {
        String confirmMsg = String.valueOf(customParams.getOrDefault("confirm_tip", ""));
        if (StringUtils.isBlank(confirmMsg)) {
            return;
        }
        Html details = this.getControl("confirm_tips");
        // The message is set as HTML content, so markup in confirm_tip is rendered rather than
        // escaped.
        details.setConent(confirmMsg);
    }
}
