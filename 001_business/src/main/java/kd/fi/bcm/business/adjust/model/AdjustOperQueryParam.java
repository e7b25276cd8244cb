package kd.fi.bcm.business.adjust.model;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * How an adjustment operation reads its vouchers: in batches or all at once, and either whole
 * objects (load type 0) or only the listed voucher and entry fields (any other load type).
 */
public class AdjustOperQueryParam {

    /**
     * Fixed at construction. Only the load type can change later.
     */
    private final boolean forceBatch;
    private int loadType;
    private Long modelId;
    /**
     * Insertion-ordered and free of duplicates: adding "id", "number", "id" yields "id,number".
     */
    private final Set<String> adjustFields = new LinkedHashSet<>();
    private final Set<String> entryFields = new LinkedHashSet<>();

    public AdjustOperQueryParam(boolean forceBatch, int loadType) {
        this.forceBatch = forceBatch;
        this.loadType = loadType;
    }

    public boolean isForceBatch() {
        return forceBatch;
    }

    public int getLoadType() {
        return loadType;
    }

    public void setLoadType(int loadType) {
        this.loadType = loadType;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public void addAdjustField(String field) {
        adjustFields.add(field);
    }

    public void addEntryField(String field) {
        entryFields.add(field);
    }

    public boolean hasAdjustField() {
        return !adjustFields.isEmpty();
    }

    public boolean hasEntryField() {
        return !entryFields.isEmpty();
    }

    /**
     * Empty string when no field was added, so check hasAdjustField first.
     */
    public String getAdjustFields() {
        return String.join(",", adjustFields);
    }

    public String getEntryFields() {
        return String.join(",", entryFields);
    }
}
