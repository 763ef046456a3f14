/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

/** A report column of a field with items to choose from. */
public class ComboReportColumn extends ReportColumn {
    private List<ValueMapItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }
}
