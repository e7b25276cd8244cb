package kd.fi.bcm.business.integration.di.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.Tuple;

/**
 * Source fields of a scheme whose source is a table of the extended model it names: the model's
 * dimensions and extended fields.
 */
public class DIExtendDim4SchemeService {

    private final DynamicObject scheme;

    public DIExtendDim4SchemeService(DynamicObject scheme) {
        this.scheme = scheme;
    }

    /**
     * 0 when the scheme names no extended model. The queries then filter on extmodelid 0.
     */
    private long getExtModelId() {
        DynamicObject extModel = scheme.getDynamicObject("extendsmodel");
        return extModel == null ? 0L : extModel.getLong("id");
    }

    /**
     * Extended field number to (name, data type, id) of the scheme's extended model.
     */
    public Map<String, Tuple<String, String, Long>> getFieldNumber2Name_DT_ID() {
        // Keeps query order. A repeated number keeps its first position but takes the values of
        // the last row.
        Map<String, Tuple<String, String, Long>> result = new LinkedHashMap<>(16);
        QFilter qf = new QFilter("extmodelid", "=", getExtModelId());
        for (DynamicObject row : QueryServiceHelper.query("bcm_extmodelfield", "extfield.id,extfield.number,extfield.name,extfield.datatype", qf.toArray())) {
            result.put(row.getString("extfield.number"), Tuple.create(row.getString("extfield.name"), row.getString("extfield.datatype"), row.getLong("extfield.id")));
        }
        return result;
    }

    /**
     * Saves the model's dimensions and extended fields as the scheme's source fields; false when the
     * extended model has none, so the caller lists the table columns instead.
     */
    public boolean excute() {
        // Dimensions come before extended fields, both in query order.
        QFilter qf = new QFilter("extmodelid", "=", getExtModelId());
        List<DynamicObject> list = new ArrayList<>(16);
        for (DynamicObject dim : QueryServiceHelper.query("bcm_extmodeldim", "dimension.number,dimension.name", qf.toArray())) {
            list.add(newBaseEnt(dim.getString("dimension.number"), dim.getString("dimension.name")));
        }
        getFieldNumber2Name_DT_ID().forEach((number, info) -> list.add(newBaseEnt(number, info.p1)));
        // Nothing is saved when the model has neither dimensions nor fields.
        if (list.isEmpty()) {
            return false;
        }
        SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
        return true;
    }

    private DynamicObject newBaseEnt(String number, String name) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_isbaseentlist");
        // Numbers are stored lower case, in the same form getImportColumns turns into column
        // names.
        dy.set("number", number.toLowerCase(Locale.ENGLISH));
        dy.set("name", name);
        dy.set("scheme", scheme.getLong("id"));
        dy.set("issys", true);
        dy.set("creator", RequestContext.get().getCurrUserId());
        dy.set("createtime", new Date());
        return dy;
    }
}
