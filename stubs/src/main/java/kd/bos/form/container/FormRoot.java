/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.container;

/** The root control of a form's layout. */
public class FormRoot extends Container {
}
