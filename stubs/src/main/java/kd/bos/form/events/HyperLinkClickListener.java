// Stand-in for the host platform's kd.bos.form.events.HyperLinkClickListener: told when a list's link cell is clicked.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent evt);
}
