/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.control.events.filter;

import java.util.ArrayList;
import java.util.List;

/** A saved filter scheme: its rows. */
public class FilterSchemeDto {
    private List<FilterSchemeRow> filterSchemeRows = new ArrayList<>();

    public List<FilterSchemeRow> getFilterSchemeRows() {
        return filterSchemeRows;
    }
}
