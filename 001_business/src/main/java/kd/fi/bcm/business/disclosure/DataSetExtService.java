package kd.fi.bcm.business.disclosure;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.ExtDimensionHelper;

/**
 * Extended data of disclosure datasets: user defined dimensions and the types of extended fields.
 */
public class DataSetExtService {

    /**
     * This maps an extended-data kind to its column prefix. A kind that is not listed here has no
     * columns.
     */
    private static final Map<String, String> TYPE_PREFIX = new HashMap<>(4);

    static {
        TYPE_PREFIX.put("cal", "numext");
        TYPE_PREFIX.put("text", "textext");
        TYPE_PREFIX.put("date", "dateext");
    }

    /** Numbers of the model's user defined dimensions. */
    public Set<String> getUserDimNumbers(Long modelId) {
        Set<String> numbers = new HashSet<>();
        // Only dimensions that are not system dimensions are counted. Duplicate numbers collapse
        // in the set.
        for (DynamicObject d : QueryServiceHelper.query("bcm_dimension", "number", new QFilter[]{new QFilter("model", "=", modelId).and("issysdimension", "=", false)})) {
            numbers.add(d.getString("number"));
        }
        return numbers;
    }

    /** Data type of each extended field. */
    public Map<String, String> getColsTypeMapped(String[] cols, Long modelId, String groupNumber) {
        return ExtDimensionHelper.getExtMemberDataType(modelId, groupNumber, java.util.Arrays.asList(cols));
    }

    /**
     * The fields stored in the columns of a kind: "cal" numeric, "text" text, "date" date (by
     * column prefix), with their columns.
     */
    public Map<String, String> getFieldsByType(Map<String, String> fieldMappedForCols, Map<String, String> fieldMappedForTypes, String type) {
        // An unknown type gives a null prefix, so the result is empty rather than holding every
        // field.
        String prefix = TYPE_PREFIX.get(type);
        Map<String, String> result = new HashMap<>();
        fieldMappedForCols.forEach((field, col) -> {
            // Fields with a null column are skipped. For example, type "text" keeps a field mapped
            // to column "textext1" and drops one mapped to "numext1".
            if (prefix != null && col != null && col.startsWith(prefix)) {
                result.put(field, col);
            }
        });
        return result;
    }
}
