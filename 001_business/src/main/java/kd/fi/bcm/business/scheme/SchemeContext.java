/*
 * Loads a model's dimensions from bcm_dimension once, in the constructor, sorted by "dseq". The
 * list keeps that order. Lookups by id, number and short number scan the list and return the first
 * match or null. fieldMap indexes the dimensions that have a mapped field. removeIf removes from
 * both, so the two stay in step.
 */
package kd.fi.bcm.business.scheme;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * The dimensions of a model in their order, looked up by id, number, short number or mapped field.
 */
public class SchemeContext {

    private final Long modelId;
    private final List<Dimension> dimensions = new ArrayList<>(16);
    private final Map<String, Dimension> fieldMap = new LinkedHashMap<>(16);

    public SchemeContext(Long modelId) {
        this.modelId = modelId;
        QFilter qf = new QFilter("model", "=", modelId);
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension",
                "id,number,name,shortnumber,fieldmapped,issysdimension,membermodel,dseq", qf.toArray(), "dseq")) {
            Dimension dimension = new Dimension(dim);
            dimension.setSeq(dim.getInt("dseq"));
            dimensions.add(dimension);
            // A dimension with no mapped field appears only in the list. If two share a field, the
            // later one replaces the earlier in fieldMap.
            if (dimension.getFieldmapped() != null && !dimension.getFieldmapped().isEmpty()) {
                fieldMap.put(dimension.getFieldmapped(), dimension);
            }
        }
    }

    public Long getModelId() {
        return modelId;
    }

    public String getModelNumber() {
        // Resolved through the member reader on every call.
        return MemberReader.findModelNumberById(modelId);
    }

    public long getModel() {
        // Unboxes the id, so the model id must be non-null.
        return modelId;
    }

    /** Drops the dimensions the predicate matches. */
    public void removeIf(Predicate<Dimension> predicate) {
        dimensions.removeIf(predicate);
        // Removing from the values view also removes those entries from the map.
        fieldMap.values().removeIf(predicate);
    }

    public List<Dimension> getDimensions() {
        return dimensions;
    }

    /** Mapped field name to its dimension. */
    public Map<String, Dimension> getFieldMap() {
        return fieldMap;
    }

    public Dimension getDimensionById(Long id) {
        return dimensions.stream().filter(d -> d.getId().equals(id)).findFirst().orElse(null);
    }

    public Dimension getDimensionByNumber(String number) {
        return dimensions.stream().filter(d -> d.getNumber().equals(number)).findFirst().orElse(null);
    }

    public Dimension getDimensionByShortNum(String shortNum) {
        return dimensions.stream().filter(d -> d.getShortnum().equals(shortNum)).findFirst().orElse(null);
    }
}
