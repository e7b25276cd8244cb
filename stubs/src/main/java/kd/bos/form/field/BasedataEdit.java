// Stand-in for the host platform's kd.bos.form.field.BasedataEdit: a reference (F7) field; its lookup asks the
// before-F7 listeners, then lists the referenced entity through the filter set on it.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends Control {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
    private QFilter qFilter;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    public void setQFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    /**
     * Opens the lookup of {@code refEntity} for the field {@code property}: listeners may narrow it; returns the list
     * parameters it opens with.
     */
    public ListShowParameter beforeF7Select(IDataEntityProperty property, String refEntity) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId(refEntity);
        p.getOpenStyle().setShowType(ShowType.Modal);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, property, p);
        for (BeforeF7SelectListener l : new ArrayList<>(f7Listeners)) {
            l.beforeF7Select(e);
        }
        if (qFilter != null) {
            p.getListFilterParameter().getQFilters().add(qFilter);
        }
        return p;
    }
}
