/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.base;

import kd.bos.form.plugin.AbstractFormPlugin;

/** A plug-in of a base data form. */
public class AbstractBasePlugIn extends AbstractFormPlugin {

}
