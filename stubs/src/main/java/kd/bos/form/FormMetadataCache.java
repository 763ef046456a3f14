/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form;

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
import kd.bos.metadata.FormMetadata;
import kd.bos.report.filter.ReportFilter;

/** Forms' configuration and layout, from their metadata. */
public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        FormMetadata meta = FormMetadata.get(formId);
        return meta == null ? null : new FormConfig(meta.getType());
    }

    /**
     * The layout's root. A report's filter panel holds, in its first container, an edit of each
     * field its metadata names under "filters".
     */
    public static FormRoot getRootControl(String formId) {
        FormMetadata meta = FormMetadata.get(formId);
        if (meta == null) {
            return null;
        }
        FormRoot root = new FormRoot();
        root.setKey(formId);
        if ("report".equals(meta.getType())) {
            MainEntityType type = meta.getDataType();
            ReportFilter filter = new ReportFilter();
            filter.setKey("reportfilterap");
            Container fields = new Container();
            for (String key : meta.getFilters()) {
                IDataEntityProperty p = type.getProperty(key);
                Control edit = p instanceof MulBasedataProp ? new MulBasedataEdit() : p instanceof BasedataProp ? new BasedataEdit() : new FieldEdit();
                edit.setKey(key);
                fields.getItems().add(edit);
            }
            filter.getItems().add(fields);
            root.getItems().add(filter);
        }
        return root;
    }
}
