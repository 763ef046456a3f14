/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

/** A subscriber of the business event centre. */
public interface IEventServicePlugin {
    Object handleEvent(KDBizEvent evt);
}
