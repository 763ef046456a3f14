/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.bill;
import kd.bos.form.plugin.IFormPlugin;

/** A plug-in of a bill form. */
public interface IBillPlugin {

}
