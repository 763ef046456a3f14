/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.mvc.form;

import kd.bos.form.IFormView;

/** The controller of a view: hands a closed child's return to the view's plug-ins. */
public interface IFormController {
    void formClosedCallBack(IFormView child);
}
