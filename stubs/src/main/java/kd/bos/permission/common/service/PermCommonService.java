/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.common.service;

import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.form.control.FilterGrid;

/** The permission service's common form work. */
public class PermCommonService {
    /**
     * Adds the permission module's own compare types to a filter grid; the stand-in's filter
     * grids offer the platform's compare types only, so there are none to add.
     */
    public void addCustomCompareType(FilterGrid filterGrid, GetFilterFieldsParameter parameter) {
    }
}
