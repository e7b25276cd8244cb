// Stand-in for the host platform's kd.bos.form.events.SetFilterListener: told before a list queries its rows.
package kd.bos.form.events;

public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
