/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

/** A tab strip: its current tab and the listeners of a tab being selected. */
public class Tab extends Control {
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    public String getCurrentTab() {
        return currentTab;
    }

    public void selectTab(String tabKey) {
        tabSelect(tabKey);
    }

    public void activeTab(String tabKey) {
        currentTab = tabKey;
    }

    /** The user selects a tab: it becomes the current one and the listeners hear it. */
    public void tabSelect(String tabKey) {
        currentTab = tabKey;
        for (TabSelectListener l : new ArrayList<>(tabSelectListeners)) {
            l.tabSelected(new TabSelectEvent(this, tabKey));
        }
    }

    private List<String> tabs = new ArrayList<>();

    public List<String> getTabs() {
        return tabs;
    }

    public void setTabs(List<String> tabs) {
        this.tabs = new ArrayList<>(tabs);
    }

    private final java.util.Map<String, String> pages = new java.util.LinkedHashMap<>();

    /** Adds pages made by TabPageAp.createControl. */
    public void addControls(java.util.List<java.util.Map<String, Object>> items) {
        for (java.util.Map<String, Object> item : items) {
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
}
