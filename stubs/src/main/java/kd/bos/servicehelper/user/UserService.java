/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

/** The current user for filters. */
public class UserService {
}
