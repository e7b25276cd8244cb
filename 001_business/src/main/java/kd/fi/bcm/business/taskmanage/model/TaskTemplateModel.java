/*
 * The constructor reads a loaded template once and keeps its id, model id and distributed entity,
 * plus one TaskTemplateDisdimEntry per row of disdimentry in row order. TypeEnum holds the stored
 * codes of the template types.
 */
package kd.fi.bcm.business.taskmanage.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A task template (bcm_tasktemplate): model, type, the member entity tasks are distributed over and
 * the distribution range (entry disdimentry: dimension, member, property value, range).
 */
public class TaskTemplateModel implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum TypeEnum {
        /**
         * NORMAL is stored as "1" and MERGE as "2".
         */
        NORMAL("1"), MERGE("2");

        private final String code;

        TypeEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    private final Long comeFrom;
    private final Long modelId;
    private final String disdimensionentity;
    /**
     * getTaskTemplateDisdim returns this list itself, so a caller that changes it changes the
     * model.
     */
    private final List<TaskTemplateDisdimEntry> taskTemplateDisdim = new ArrayList<>(4);

    public TaskTemplateModel(DynamicObject template) {
        this.comeFrom = template.getLong("id");
        this.modelId = template.getLong("model.id");
        this.disdimensionentity = template.getString("disdimensionentity");
        // Reference fields are read by their ids (disdimension.id, propertyvalue.id), so rows must
        // be loaded with those references.
        for (DynamicObject row : template.getDynamicObjectCollection("disdimentry")) {
            taskTemplateDisdim.add(new TaskTemplateDisdimEntry(row.getLong("disdimension.id"), row.getLong("memberid"),
                    row.getLong("propertyvalue.id"), row.getInt("range")));
        }
    }

    /** The template the model was read from. */
    public Long getComeFrom() {
        return comeFrom;
    }

    public Long getModelId() {
        return modelId;
    }

    public String getDisdimensionentity() {
        return disdimensionentity;
    }

    public List<TaskTemplateDisdimEntry> getTaskTemplateDisdim() {
        return taskTemplateDisdim;
    }
}
