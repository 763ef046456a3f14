/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.FormMetadata;

/** Forms' configurations, read from their metadata. */
public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        FormMetadata meta = FormMetadata.get(formId);
        if (meta == null) {
            throw new IllegalArgumentException("The form " + formId + " does not exist.");
        }
        return new FormConfig(meta.getEntityId(), new LocaleString(meta.getName()));
    }
}
