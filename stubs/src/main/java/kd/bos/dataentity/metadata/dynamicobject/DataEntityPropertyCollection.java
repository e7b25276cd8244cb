// Stand-in for the host platform's kd.bos.dataentity.metadata.dynamicobject.DataEntityPropertyCollection: the properties of a type, in order and by name.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty p : this) {
            if (p.getName().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }
}
