package kd.fi.bcm.business.papertemplate.filterchain;

import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;

/**
 * What every filter of a chain shares: the model, the template type and whether an empty id set
 * stands for all templates of that type.
 */
public class PaperFilterParam {

    private final Long modelId;
    private final PaperTemplateTypeEnum type;
    /**
     * When true, an empty id set stands for every template of the type.
     */
    private final boolean tmpIdsEmptyToAll;

    public PaperFilterParam(Long modelId, PaperTemplateTypeEnum type) {
        // This form treats an empty id set as no templates, not all.
        this(modelId, type, false);
    }

    public PaperFilterParam(Long modelId, PaperTemplateTypeEnum type, boolean tmpIdsEmptyToAll) {
        this.modelId = modelId;
        this.type = type;
        this.tmpIdsEmptyToAll = tmpIdsEmptyToAll;
    }

    public Long getModelId() {
        return modelId;
    }

    public PaperTemplateTypeEnum getType() {
        return type;
    }

    public boolean isTmpIdsEmptyToAll() {
        return tmpIdsEmptyToAll;
    }
}
