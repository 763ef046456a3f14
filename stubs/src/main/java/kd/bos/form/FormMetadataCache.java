/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form;

import kd.bos.metadata.FormMetadata;
import java.util.Map;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.report.filter.ReportFilter;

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

    /**
     * The root of the form's layout, holding the controls its metadata names. A report's filter
     * panel (its ReportFilter control, "reportfilterap" where the metadata names none) holds, in its
     * first container, an edit of each field its metadata names under "filters".
     */
    public static FormRoot getRootControl(String formId) {
        FormMetadata meta = FormMetadata.get(formId);
        if (meta == null) {
            return null;
        }
        FormRoot root = new FormRoot();
        root.setKey(formId);
        ReportFilter filter = null;
        for (Map.Entry<String, String> c : meta.getControls().entrySet()) {
            Control control = "ReportFilter".equals(c.getValue()) ? new ReportFilter()
                    : "Container".equals(c.getValue()) ? new Container() : new Control();
            control.setKey(c.getKey());
            root.getItems().add(control);
            if (filter == null && control instanceof ReportFilter) {
                filter = (ReportFilter) control;
            }
        }
        if ("report".equals(meta.getType())) {
            MainEntityType type = meta.getDataType();
            if (filter == null) {
                filter = new ReportFilter();
                filter.setKey("reportfilterap");
                root.getItems().add(filter);
            }
            Container fields = new Container();
            for (String key : meta.getFilters()) {
                IDataEntityProperty p = type.getProperty(key);
                Control edit = p instanceof MulBasedataProp ? new MulBasedataEdit() : p instanceof BasedataProp ? new BasedataEdit() : new FieldEdit();
                edit.setKey(key);
                fields.getItems().add(edit);
            }
            filter.getItems().add(0, fields);
        }
        return root;
    }
}
