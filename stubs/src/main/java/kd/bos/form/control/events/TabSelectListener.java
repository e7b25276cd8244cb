// Stand-in for the host platform's kd.bos.form.control.events.TabSelectListener: told when a tab is selected.
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(TabSelectEvent evt);
}
