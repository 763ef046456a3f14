/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.plugin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The template of an entity about to be downloaded: the values of its drop-down columns by key. */
public class BeforeDownloadImportTemplateEvent {
    private final String entityId;
    private final Map<String, List<String>> baseDataDropDownValues = new LinkedHashMap<>();

    public BeforeDownloadImportTemplateEvent(String entityId) {
        this.entityId = entityId;
    }

    public Map<String, List<String>> getBaseDataDropDownValues() {
        return baseDataDropDownValues;
    }
}
