package kd.fi.bcm.business.dimension.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Queries over a model's dimensions.
 */
public class QueryDimensionServiceHelper {

    public static String getModelNumber(long modelId) {
        return MemberReader.findModelNumberById(modelId);
    }

    /** Numbers of the model's dimensions. */
    public static List<String> getDimensionNums(long modelId) {
        List<String> list = new ArrayList<>();
        // Ordered by dseq.
        QueryServiceHelper.query("bcm_dimension", "number", new QFilter[]{new QFilter("model", "=", modelId)}, "dseq").forEach(d -> list.add(d.getString("number")));
        return list;
    }

    /** The model's user defined dimensions (id, number, shortnumber). */
    public static List<DynamicObject> getUserDefineDim(Long modelId) {
        // Only non-system dimensions. The rows are copied into an ArrayList, so callers may change
        // the list.
        return new ArrayList<>(QueryServiceHelper.query("bcm_dimension", "id,number,shortnumber",
                new QFilter[]{new QFilter("model", "=", modelId).and("issysdimension", "=", false)}));
    }

    /** The dimension of a number in a model (disclosure or consolidation dimension entity). */
    public static DynamicObject getDMDimByNumber(String dimNumber, Long modelId, String entityName) {
        // Entity names starting with "epm" read epm_dimension. All others, null included, read
        // bcm_dimension.
        String entity = entityName != null && entityName.startsWith("epm") ? "epm_dimension" : "bcm_dimension";
        return QueryServiceHelper.queryOne(entity, "id,number,shortnumber,membermodel", new QFilter[]{new QFilter("model", "=", modelId).and("number", "=", dimNumber)});
    }

    /** The largest sequence among the children of a member. */
    public static int getMaxDSeq(long parentId, String entity) {
        // 0 when the parent has no children, so max + 1 gives 1 for a first child.
        return QueryServiceHelper.query(entity, "dseq", new QFilter[]{new QFilter("parent", "=", parentId)}).stream().mapToInt(d -> d.getInt("dseq")).max().orElse(0);
    }

    /** Whether a row of the entity in the model has the value in the field. */
    public static boolean checkInfoInModel(String selectField, String field, Object value, String entity, String modelId) {
        // modelId must be a numeric string, or Long.valueOf throws NumberFormatException.
        return QueryServiceHelper.exists(entity, new QFilter[]{new QFilter("model", "=", Long.valueOf(modelId)).and(field, "=", value)});
    }

    /**
     * Dimensions whose default member is hidden on entry forms: dimension id to (hidden, default
     * member id).
     */
    public static Map<Long, Pair<Boolean, String>> getDimensionHideDefaultItem(long modelId) {
        Map<Long, Pair<Boolean, String>> map = new HashMap<>();
        for (DynamicObject d : QueryServiceHelper.query("bcm_dimension", "id,ishidedefault,defaultmember",
                new QFilter[]{new QFilter("model", "=", modelId).and("ishidedefault", "=", true)})) {
            // The flag is always true, because only hidden rows are read. The default member id is
            // passed on as a string.
            map.put(d.getLong("id"), Pair.onePair(true, String.valueOf(d.getLong("defaultmember"))));
        }
        return map;
    }

    /**
     * The default members a user set for a form (dimension number, defaultvalueid), for the
     * permission class when one is given.
     */
    public static List<DynamicObject> getDefaultValue(long modelId, String formId, String permClassId, long userId) {
        QFilter filter = new QFilter("model", "=", modelId).and("formid", "=", formId).and("user", "=", userId);
        // With no permission class, rows of every class match. When one is given, it must be a
        // numeric string.
        if (permClassId != null) {
            filter.and("permclass", "=", Long.valueOf(permClassId));
        }
        return new ArrayList<>(QueryServiceHelper.query("bcm_dimdefaultvalue", "dimension,defaultvalueid", new QFilter[]{filter}));
    }
}
