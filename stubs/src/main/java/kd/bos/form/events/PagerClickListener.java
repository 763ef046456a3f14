/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.events;

/** Hears a list's pager. */
public interface PagerClickListener {
    void pagerClick(PagerClickEvent event);
}
