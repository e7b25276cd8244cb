// Stand-in for the host platform's kd.bos.form.control.events.SearchEnterListener: told of text entered in a search box.
package kd.bos.form.control.events;

public interface SearchEnterListener {
    void search(SearchEnterEvent event);
}
