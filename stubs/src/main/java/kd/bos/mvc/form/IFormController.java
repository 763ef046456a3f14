/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.mvc.form;

import kd.bos.form.IFormView;

/** The controller of a page: it tells the page a child form closed. */
public interface IFormController {
    void formClosedCallBack(IFormView child);
}
