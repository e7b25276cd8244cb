package kd.fi.bcm.business.adjust.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An adjustment as its spread shows it: the head (id, number, model, scenario, year, period,
 * merge org, business type, currencies, linked adjustment), the dimensions shown as columns and
 * other values by key.
 */
public class AdjustModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Only modelId can be set through this class.
     */
    private Long id;
    private String number;
    private Long modelId;
    private Long scenarioId;
    private Long yearId;
    private Long periodId;
    private Long mergeId;
    private String bussnesstype;
    private String multiplecurrency;
    private Long cvtBeforeCurrencyId;
    /**
     * Primitive, so it reads 0 rather than null when no linked adjustment is set.
     */
    private long linkagelinksourceId;
    /**
     * Returned as the live list, so changes made through the getter change this model.
     */
    private final List<SpreadDimensionEntry> spreadDimensionEntries = new ArrayList<>(8);
    private final Map<String, Object> values = new HashMap<>(4);

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getScenarioId() {
        return scenarioId;
    }

    public Long getYearId() {
        return yearId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public Long getMergeId() {
        return mergeId;
    }

    public String getBussnesstype() {
        return bussnesstype;
    }

    /** "1" when the adjustment shows several currencies. */
    public String getMultiplecurrency() {
        return multiplecurrency;
    }

    public Long getCvtBeforeCurrencyId() {
        return cvtBeforeCurrencyId;
    }

    /** The adjustment linked to this one, 0 for none. */
    public long getLinkagelinksourceId() {
        return linkagelinksourceId;
    }

    public List<SpreadDimensionEntry> getSpreadDimensionEntries() {
        return spreadDimensionEntries;
    }

    /**
     * Null both for a missing key and for a key stored with a null value.
     */
    public Object get(String key) {
        return values.get(key);
    }
}
