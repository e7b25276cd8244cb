// Stand-in for the host platform's kd.bos.dataentity.entity.DynamicObjectCollection: a list of DynamicObjects of one type
// (an entry of its parent object, or the rows of a query).
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final DynamicObjectType type;

    public DynamicObjectCollection() {
        this(null, null);
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent, Collection<? extends DynamicObject> items) {
        this(type, parent);
        addAll(items);
    }

    public DynamicObjectType getDynamicObjectType() { return type; }

    public DynamicObject addNew() {
        DynamicObject o = new DynamicObject(type);
        add(o);
        return o;
    }

    @Override
    public boolean add(DynamicObject o) {
        if (o.containsProperty("seq") && o.getInt("seq") == 0) o.set("seq", size() + 1);
        return super.add(o);
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> c) {
        for (DynamicObject o : c) add(o);
        return !c.isEmpty();
    }
}
