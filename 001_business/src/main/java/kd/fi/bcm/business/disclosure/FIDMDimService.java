package kd.fi.bcm.business.disclosure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Dimensions and extended models of the model a disclosure dataset reads.
 */
public class FIDMDimService {

    /** The source model's id, number and its dimensions by short number. */
    public Tuple<Long, String, Map<String, String>> getShortNumbers(String modelSourceType, String dataSrcType, Long modelId, String extModelNumber) {
        String number = MemberReader.findModelNumberById(modelId);
        // This is a new map, so a caller can change it without touching the map MemberReader
        // returns.
        Map<String, String> dims = new HashMap<>(MemberReader.getDimensionShortNumber2NumberMap(number));
        return Tuple.create(modelId, number, dims);
    }

    /** The extended models of the source model: number, name and id. */
    public List<Tuple<String, String, String>> getExtendsModel(String dataSrcType, Long modelId) {
        List<Tuple<String, String, String>> list = new ArrayList<>();
        // The tuple order is number, name, id, with the id as a string.
        for (DynamicObject m : QueryServiceHelper.query("bcm_extendsmodel", "id,number,name", new QFilter[]{new QFilter("model", "=", modelId)})) {
            list.add(Tuple.create(m.getString("number"), m.getString("name"), m.getString("id")));
        }
        return list;
    }

    /** The fields of an extended model, number to name; a non-empty data type keeps only the fields of that type. */
    public Map<String, String> getExtendsFields(String dataSrcType, Long modelId, Long extModelId, String dataType) {
        QFilter filter = new QFilter("extmodelid", "=", extModelId);
        // A null or empty data type keeps every field of the extended model.
        if (dataType != null && !dataType.isEmpty()) {
            filter.and(new QFilter("extfield.datatype", "=", dataType));
        }
        // The linked map keeps query order. A field number seen twice keeps the last name.
        Map<String, String> fields = new LinkedHashMap<>();
        for (DynamicObject f : QueryServiceHelper.query("bcm_extmodelfield", "extfield.number,extfield.name", new QFilter[]{filter})) {
            fields.put(f.getString("extfield.number"), f.getString("extfield.name"));
        }
        return fields;
    }
}
