/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/** A list plug-in: the list's own events besides the form's. */
public abstract class AbstractListPlugin extends AbstractFormPlugin {
    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public void setFilter(SetFilterEvent e) {
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    public void billListGetEntityType(GetEntityTypeEventArgs args) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    /** The list is about to open a bill of its entity. */
    public void beforeShowBill(kd.bos.list.events.BeforeShowBillFormEvent e) {
    }
}
