package kd.fi.bcm.business.invest.elimination.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * One holding relation (or change-type relation) that elimination templates apply to, with the
 * templates dispensed to it and extra facts of the relation kept by key.
 */
public class RelaModel implements Serializable {

    /**
     * Serializable, so a change to the fields kept here can break reading instances written
     * earlier unless this id changes too.
     */
    private static final long serialVersionUID = 1L;

    public boolean isUsedInvAdjElimTmpl;
    public long holdCompanyId;
    public String holdCompanyNum;
    public String holdCompanyName;
    public long invCompanyId;
    public String invCompanyNum;
    public String invCompanyName;
    /** templates assigned to this relation; empty means every matching template applies */
    public final Set<Long> dispenseTmplIds = new HashSet<>(4);
    /**
     * Facts keyed by caller-chosen strings; get returns null for a key never put, and putting a
     * key again replaces its value.
     */
    private final Map<String, Object> props = new HashMap<>(4);
    private String relationType;
    private String categorized;

    public void put(String key, Object value) {
        props.put(key, value);
    }

    public Object get(String key) {
        return props.get(key);
    }

    public String getHoldCompanyNum() {
        return holdCompanyNum;
    }

    public String getInvCompanyNum() {
        return invCompanyNum;
    }

    public String getRelationType() {
        return relationType;
    }

    public void setRelationType(String relationType) {
        this.relationType = relationType;
    }

    public String getCategorized() {
        return categorized;
    }

    public void setCategorized(String categorized) {
        this.categorized = categorized;
    }

    @Override
    public String toString() {
        // Example: categorized "1", relationType "3", holder "C01", investee "C02" gives
        // "1_3:C01->C02"; an unset field prints as "null".
        return categorized + "_" + relationType + ":" + holdCompanyNum + "->" + invCompanyNum;
    }
}
