/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.filter;

import kd.bos.form.control.events.SearchClickEvent;

public interface SearchClickListener {
    void search(SearchClickEvent e);
}
