/*
 * Holds a task record's id, model id and fixed members as raw id pairs, read once from a loaded
 * record. Member numbers and names are resolved only when getFilterMemberInfo is called, through
 * MemberReader.
 */
package kd.fi.bcm.business.taskmanage.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * A task record (bcm_taskrecord) with the members it is fixed on (entry filtermemberentry:
 * dimension, member).
 */
public class TaskRecordModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;
    private final Long modelId;
    private final List<Long[]> filterMembers = new ArrayList<>(4);

    private TaskRecordModel(DynamicObject record) {
        this.id = record.getLong("id");
        Object model = record.get("model");
        // The model field is read whether it holds a loaded object or a bare id, giving the same
        // id in both cases.
        this.modelId = model instanceof DynamicObject ? ((DynamicObject) model).getLong("id") : record.getLong("model");
        DynamicObjectCollection rows = record.getDynamicObjectCollection("filtermemberentry");
        // When the entry collection is null, the model holds no fixed members.
        if (rows != null) {
            // Each pair is {dimension id, member id}, and getFilterMemberInfo reads them by those
            // positions.
            rows.forEach(row -> filterMembers.add(new Long[]{row.getLong("dimension.id"), row.getLong("member")}));
        }
    }

    public static TaskRecordModel dynObjToTaskRecordModel(DynamicObject record) {
        return new TaskRecordModel(record);
    }

    public static List<TaskRecordModel> dynObjToTaskRecordModel(DynamicObject[] records) {
        List<TaskRecordModel> result = new ArrayList<>(records.length);
        for (DynamicObject record : records) {
            result.add(new TaskRecordModel(record));
        }
        return result;
    }

    public Long getId() {
        return id;
    }

    public Long getModelId() {
        return modelId;
    }

    /**
     * Dimension number (or short number) to (member id, number, name) of the fixed members.
     */
    public Map<String, Tuple<Long, String, String>> getFilterMemberInfo(boolean byShortNumber) {
        Map<String, Tuple<Long, String, String>> result = new LinkedHashMap<>(8);
        for (Long[] fm : filterMembers) {
            DynamicObject dim = MemberReader.getDimensionDynById(fm[0]);
            // The dimension's membermodel value tells MemberReader where to look up the member id
            // within the model.
            IDNumberTreeNode node = MemberReader.findMemberById(modelId, dim.getString("membermodel"), fm[1]);
            // Keys are dimension numbers, so two entries on one dimension keep only the last;
            // order follows the entry rows.
            result.put(dim.getString(byShortNumber ? "shortnumber" : "number"), Tuple.create(fm[1], node.getNumber(), node.getName()));
        }
        return result;
    }
}
