/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

/** Opens a base-data form. */
public class BaseShowParameter extends BillShowParameter {
}
