/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

/** The save operation. */
public class Save extends FormOperate {
}
