// Stand-in for the host platform's kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType: the type of a DynamicObject,
// its properties and, for stored entities, its table (primary key column and, for entries, the parent id column).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType implements java.io.Serializable {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private String tableName;
    private String pkColumn = "fid";
    private String parentColumn;
    private DynamicObjectType parent;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public DataEntityPropertyCollection getProperties() { return properties; }
    public String getTableName() { return tableName; }
    public String getPkColumn() { return pkColumn; }
    public String getParentColumn() { return parentColumn; }
    public DynamicObjectType getParent() { return parent; }

    public void setTable(String tableName, String pkColumn, String parentColumn, DynamicObjectType parent) {
        this.tableName = tableName;
        this.pkColumn = pkColumn;
        this.parentColumn = parentColumn;
        this.parent = parent;
    }

    public Object createInstance() {
        return new kd.bos.dataentity.entity.DynamicObject(this);
    }

    public DynamicProperty addProperty(DynamicProperty p) {
        properties.add(p);
        return p;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        for (IDataEntityProperty p : properties) {
            DynamicProperty dp = (DynamicProperty) p;
            if (!dp.isCollection()) all.put(p.getName(), p);
            else if (!"mulbasedata".equals(dp.getType())) dp.getItemType().getAllFields().forEach(all::putIfAbsent);
        }
        return all;
    }
}
