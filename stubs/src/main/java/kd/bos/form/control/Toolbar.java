// Stand-in for the host platform's kd.bos.form.control.Toolbar: a toolbar whose item clicks reach its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    /** Adds the listener once (a list plugin is a listener of its list's toolbars from the start). */
    public void addItemClickListener(ItemClickListener listener) {
        if (!itemClickListeners.contains(listener)) {
            itemClickListeners.add(listener);
        }
    }

    /** The user clicks the item {@code itemKey}. */
    public void itemClick(String itemKey) {
        ItemClickEvent e = new ItemClickEvent(this, itemKey);
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            l.itemClick(e);
        }
    }
}
