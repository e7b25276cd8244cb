// Stand-in for the host platform's kd.bos.dataentity.metadata.dynamicobject.DynamicProperty: one typed field of an entity,
// with its column; type is string, text, localestring, integer, long, decimal, boolean, date, basedata (ref), mulbasedata or entry.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty, java.io.Serializable {
    private final String name;
    private final String type;
    private final String column;
    private final String refEntity;
    private DynamicObjectType itemType;

    public DynamicProperty(String name, String type, String column, String refEntity) {
        this.name = name;
        this.type = type;
        this.column = column;
        this.refEntity = refEntity;
    }

    public String getName() { return name; }
    public String getType() { return type; }
    public String getColumn() { return column; }
    public String getRefEntity() { return refEntity; }
    public DynamicObjectType getItemType() { return itemType; }
    public void setItemType(DynamicObjectType itemType) { this.itemType = itemType; }
    public boolean isRef() { return "basedata".equals(type); }
    public boolean isCollection() { return itemType != null; }

    public Object defaultValue(kd.bos.dataentity.entity.DynamicObject owner) {
        if (itemType != null) return new DynamicObjectCollection(itemType, owner);
        switch (type) {
            case "string": case "text": case "combo": return "";
            case "localestring": return new LocaleString();
            case "integer": return 0;
            case "long": return 0L;
            case "decimal": return BigDecimal.ZERO;
            case "boolean": return Boolean.FALSE;
            default: return null;
        }
    }
}
