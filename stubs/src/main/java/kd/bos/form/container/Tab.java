/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

/** A tab container: its pages by key; selecting one tells the tab-select listeners. */
public class Tab extends Control {
    private final Map<String, String> pages = new LinkedHashMap<>();
    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /** Adds pages made by TabPageAp.createControl. */
    public void addControls(List<Map<String, Object>> items) {
        for (Map<String, Object> item : items) {
            pages.put(String.valueOf(item.get("key")), item.get("name") == null ? null : String.valueOf(item.get("name")));
        }
    }

    public void deleteControls(String... keys) {
        for (String key : keys) {
            pages.remove(key);
            if (key.equals(currentTab)) {
                currentTab = null;
            }
        }
    }

    /** The user (or the form) selects a page: the listeners hear it. */
    public void selectTab(String key) {
        currentTab = key;
        TabSelectEvent e = new TabSelectEvent(this, key);
        for (TabSelectListener l : new ArrayList<>(listeners)) {
            l.tabSelected(e);
        }
    }

    public void activeTab(String key) {
        currentTab = key;
    }

    /** The pages' keys and names, in order. */
    public Map<String, String> getPages() {
        return pages;
    }
}
