// Stand-in for the host platform's form data model: one data entity of the form's entity type, in memory; a changed
// value is told to the view's plugins (propertyChanged).
package kd.bos.mvc.form;

import java.util.Objects;
import java.util.function.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormDataModel implements IDataModel {
    private final MainEntityType type;
    private final Consumer<PropertyChangedArgs> changeListener;
    private DynamicObject dataEntity;

    public FormDataModel(MainEntityType type, Consumer<PropertyChangedArgs> changeListener) {
        this.type = type;
        this.changeListener = changeListener;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    public void createNewData() {
        dataEntity = new DynamicObject(type);
    }

    /** Reads the stored record {@code pk} as the data entity. */
    public void load(Object pk) {
        dataEntity = BusinessDataServiceHelper.loadSingle(pk, type);
        if (dataEntity == null) {
            throw new IllegalStateException("no " + type.getName() + " record " + pk);
        }
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        Object old = dataEntity.get(key);
        dataEntity.set(key, value);
        Object now = dataEntity.get(key);
        if (!Objects.equals(old, now)) {
            changeListener.accept(new PropertyChangedArgs(this, type.getProperty(key), new ChangeData[]{new ChangeData(old, now)}));
        }
    }
}
