/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.service;

import java.util.Date;

/** The current time for filters. */
public class TimeService {
}
