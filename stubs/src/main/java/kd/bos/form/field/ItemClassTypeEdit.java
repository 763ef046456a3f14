/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.field;

/** A drop-down of entity types. */
public class ItemClassTypeEdit extends ComboEdit {
}
