/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

/** The refresh operation of a form or list. */
public class Refresh extends FormOperate {
}
