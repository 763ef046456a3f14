/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

/** A control of a form, with the listeners plug-ins add to it. */
public class Control {
    private String key;
    private IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    /** The user clicks the control. */
    public void click() {
        kd.bos.form.control.events.BeforeClickEvent before = new kd.bos.form.control.events.BeforeClickEvent(this);
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.beforeClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.click(new EventObject(this));
        }
    }

    /** The user clicks an item of the control (a toolbar's button, a menu's entry); false where a listener cancelled it. */
    public boolean itemClick(String itemKey, String operationKey) {
        kd.bos.form.control.events.BeforeItemClickEvent before = new kd.bos.form.control.events.BeforeItemClickEvent(this, itemKey, operationKey);
        java.util.Set<ItemClickListener> listeners = getItemClickListeners(itemKey);
        for (ItemClickListener l : listeners) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return false;
        }
        for (ItemClickListener l : listeners) {
            l.itemClick(new ItemClickEvent(this, itemKey, operationKey));
        }
        return true;
    }

    /** Who hears a click on the item: the control's listeners and those added to the item itself, each once. */
    public java.util.Set<ItemClickListener> getItemClickListeners(String itemKey) {
        java.util.Set<ItemClickListener> listeners = new java.util.LinkedHashSet<>(itemClickListeners);
        Control item = view == null ? null : view.getControl(itemKey);
        if (item != null && item != this) {
            listeners.addAll(item.itemClickListeners);
        }
        return listeners;
    }
}
