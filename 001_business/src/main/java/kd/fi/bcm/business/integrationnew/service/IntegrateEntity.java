/*
 * A serializable carrier of the parameters of an integration run. It holds currency, model,
 * period, scenario and year as Long/String pairs, sets of org and scheme ids, a schedule flag, a
 * list of currency pairs, a list of pairs of pairs, and a free-form parameter map. It only stores
 * and returns values: nothing checks them or ties one field to another.
 */
package kd.fi.bcm.business.integrationnew.service;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.fi.bcm.common.Pair;

/**
 * Every field other than the parameter map starts as null except isFromSchedule, so callers must
 * set what they read.
 */
public class IntegrateEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private Pair<Long,String> currency;
    private Pair<Long,String> model;
    private Pair<Long,String> period;
    private Pair<Long,String> scene;
    private Pair<Long,String> year;

    public Pair<Long,String> getCurrency() {
        return currency;
    }

    public void setCurrency(Pair<Long,String> currency) {
        this.currency = currency;
    }

    public Pair<Long,String> getModel() {
        return model;
    }

    public void setModel(Pair<Long,String> model) {
        this.model = model;
    }

    public Pair<Long,String> getPeriod() {
        return period;
    }

    public void setPeriod(Pair<Long,String> period) {
        this.period = period;
    }

    public Pair<Long,String> getScene() {
        return scene;
    }

    public void setScene(Pair<Long,String> scene) {
        this.scene = scene;
    }

    public Pair<Long,String> getYear() {
        return year;
    }

    public void setYear(Pair<Long,String> year) {
        this.year = year;
    }

    private Set<Long> orgs;
    private Set<Long> schemes;
    /**
     * Starts as Boolean.FALSE, so a run counts as not scheduled unless set. The setter still
     * accepts null, and then the getter returns null.
     */
    private Boolean isFromSchedule = Boolean.FALSE;
    private List<Pair<Long,String>> currency4Rate;
    /**
     * Each entry pairs two Long/String pairs, nested one level deeper than the other pair fields.
     */
    private List<Pair<Pair<Long,String>,Pair<Long,String>>> orgSchemePairs;

    public Set<Long> getOrgs() {
        return orgs;
    }

    public void setOrgs(Set<Long> orgs) {
        this.orgs = orgs;
    }

    public Set<Long> getSchemes() {
        return schemes;
    }

    public void setSchemes(Set<Long> schemes) {
        this.schemes = schemes;
    }

    public Boolean getIsFromSchedule() {
        return isFromSchedule;
    }

    public void setIsFromSchedule(Boolean isFromSchedule) {
        this.isFromSchedule = isFromSchedule;
    }

    public List<Pair<Long,String>> getCurrency4Rate() {
        return currency4Rate;
    }

    public void setCurrency4Rate(List<Pair<Long,String>> currency4Rate) {
        this.currency4Rate = currency4Rate;
    }

    public List<Pair<Pair<Long,String>,Pair<Long,String>>> getOrgSchemePairs() {
        return orgSchemePairs;
    }

    public void setOrgSchemePairs(List<Pair<Pair<Long,String>,Pair<Long,String>>> orgSchemePairs) {
        this.orgSchemePairs = orgSchemePairs;
    }

    /**
     * Created once and never replaced. putCustomParam overwrites an existing key, and
     * getCustomParam returns null both for a missing key and for a stored null. Stored values must
     * themselves be serializable for the entity to serialize.
     */
    private final Map<String, Object> customParams = new HashMap<>(16);

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void putCustomParam(String key, Object value) {
        customParams.put(key, value);
    }
}
