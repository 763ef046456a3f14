/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.plugin;

/** A plug-in of an entity's import template, heard while the template is made for download. */
public interface ImportTemplateListener {
    default void beforeSetBaseData(BeforeDownloadImportTemplateEvent evt) {
    }
}
