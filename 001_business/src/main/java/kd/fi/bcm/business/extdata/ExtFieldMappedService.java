/*
 * Both methods take numbers and return a map from each number to its column. A number that is not
 * found gets no entry, so the caller's get returns null for it. Extended fields are resolved
 * through ExtDimensionHelper for the model and group given at construction. Dimensions are read
 * straight from bcm_dimension by model alone.
 */
package kd.fi.bcm.business.extdata;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.ExtDimensionHelper;

/**
 * The data-table column each extended field or dimension of a model is stored in.
 */
public class ExtFieldMappedService {

    private final Long modelId;
    private final String groupNumber;

    public ExtFieldMappedService(Long modelId, String groupNumber) {
        this.modelId = modelId;
        this.groupNumber = groupNumber;
    }

    /** Field number to column (textextN, numextN, dateextN ...). */
    public Map<String, String> getColsFieldMapped(String[] numbers) {
        Map<String, String> map = new HashMap<>(numbers.length);
        ExtDimensionHelper.getExtMemberByNumbers(modelId, groupNumber, Arrays.asList(numbers))
                .forEach((number, member) -> map.put(number, member.getString("fieldmapped")));
        return map;
    }

    /** Dimension number to column. */
    public Map<String, String> getDimsFieldMapped(String[] dims) {
        Map<String, String> map = new HashMap<>(dims.length);
        // The group plays no part here; the filter is on the model and the numbers only.
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number,fieldmapped",
                new QFilter[]{new QFilter("model", "=", modelId).and("number", "in", dims)})) {
            map.put(dim.getString("number"), dim.getString("fieldmapped"));
        }
        return map;
    }
}
