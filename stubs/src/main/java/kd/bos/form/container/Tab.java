/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.container;

import kd.bos.form.control.Control;

/** A tab container. */
public class Tab extends Control {
    private String currentTab;

    public void selectTab(String tabKey) {
        currentTab = tabKey;
        kd.bos.form.control.events.TabSelectEvent e = new kd.bos.form.control.events.TabSelectEvent(this, tabKey);
        for (kd.bos.form.control.events.TabSelectListener l : new java.util.ArrayList<>(tabSelectListeners)) {
            l.tabSelected(e);
        }
    }

    public void activeTab(String tabKey) {
        currentTab = tabKey;
    }

    public String getCurrentTab() {
        return currentTab;
    }

    private final java.util.Map<String, String> pages = new java.util.LinkedHashMap<>();
    private final java.util.List<kd.bos.form.control.events.TabSelectListener> tabSelectListeners = new java.util.ArrayList<>();

    public void addTabSelectListener(kd.bos.form.control.events.TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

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

    /** The pages' keys and names, in order. */
    public java.util.Map<String, String> getPages() {
        return pages;
    }
}
