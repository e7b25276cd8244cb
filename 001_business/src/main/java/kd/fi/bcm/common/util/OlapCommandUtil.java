package kd.fi.bcm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;

/**
 * The source mark of saves to cubes of models that keep a source measure (bcm_model.issourcemeasure),
 * and the read-only switch of measures (read-only where the lock measure marks a cell locked).
 */
public class OlapCommandUtil {
    private static final String SOURCE_TYPE = "sourceType";

    private OlapCommandUtil() {
    }

    private static boolean keepsSource(String modelNum) {
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "issourcemeasure",
                new QFilter[]{new QFilter("number", "=", modelNum)});
        return model != null && model.getBoolean("issourcemeasure");
    }

    public static void addSourceMeasure(String modelNum, SaveCommandInfo info, OlapSourceEnum source) {
        addSourceMeasure(modelNum, info, source.getType());
    }

    /** Marks the save with the source of its data, when the model keeps sources. */
    public static void addSourceMeasure(String modelNum, SaveCommandInfo info, String source) {
        if (keepsSource(modelNum)) {
            info.getProperties().set(SOURCE_TYPE, source);
        }
    }

    /** A save to a model that keeps sources and names none is marked as typed in (M1). */
    public static void checkIsSetSource(String modelNum, SaveCommandInfo info) {
        if (keepsSource(modelNum) && !info.getProperties().contains(SOURCE_TYPE)) {
            info.getProperties().set(SOURCE_TYPE, OlapSourceEnum.M1.getType());
        }
    }

    /** Makes the measure read-only in the cells whose lock measure is set (locked data), or writable again. */
    public static void setReadonlyExpression(MetadataCommandInfo command, boolean readonly) {
        command.getProperties().set("readonlyExpression", readonly ? FacTabFieldDefEnum.FIELD_LOCK.getField() + "=1" : "");
    }
}
