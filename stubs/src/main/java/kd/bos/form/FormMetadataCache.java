/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form;

import kd.bos.metadata.FormMetadata;

/** The forms' runtime configurations, from their metadata: the model type is the form's type. */
public class FormMetadataCache {
    public static FormConfig getFormConfig(String formNum) {
        FormMetadata meta = FormMetadata.get(formNum);
        if (meta == null) {
            return null;
        }
        FormConfig config = new FormConfig();
        config.setModelType(meta.getType());
        config.setBizAppNumber((String) meta.getValue("app"));
        config.setEntityTypeId(meta.getEntityId());
        config.setCaption(new kd.bos.dataentity.entity.LocaleString(meta.getName()));
        return config;
    }

    /** The root of the form's layout, holding the controls its metadata names. */
    public static kd.bos.form.container.FormRoot getRootControl(String formNum) {
        FormMetadata meta = FormMetadata.get(formNum);
        if (meta == null) {
            return null;
        }
        kd.bos.form.container.FormRoot root = new kd.bos.form.container.FormRoot();
        root.setKey(formNum);
        meta.getControls().forEach((key, type) -> {
            kd.bos.form.control.Control c = "ReportFilter".equals(type) ? new kd.bos.report.filter.ReportFilter()
                    : "Container".equals(type) ? new kd.bos.form.container.Container() : new kd.bos.form.control.Control();
            c.setKey(key);
            root.getItems().add(c);
        });
        return root;
    }
}
