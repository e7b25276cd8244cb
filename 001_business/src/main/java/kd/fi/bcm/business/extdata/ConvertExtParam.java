/*
 * A mutable holder with no logic of its own: every field is read and written through a plain
 * getter and setter, and nothing is checked or copied on the way. The two maps start empty, so a
 * caller can fill them through their getters without calling a setter. The four pairs and the
 * target currency stay null until they are set.
 */
package kd.fi.bcm.business.extdata;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.common.Pair;

/**
 * What converting extended data needs: model, scenario, year and period, each organisation's
 * currency, the target currency and the numeric columns with their rate kind.
 */
public class ConvertExtParam {

    private Pair<Long, String> model;
    private Pair<Long, String> scene;
    private Pair<Long, String> fy;
    private Pair<Long, String> period;
    /**
     * Declared as HashMap rather than Map, so its getter and setter take the concrete type. A
     * setter call replaces the whole map and drops any entries added through the getter before it.
     */
    private HashMap<String, String> orgCurrencyMap = new HashMap<>();
    private String targetCurrency;
    private Map<String, String> numericcols = new HashMap<>();

    public Pair<Long, String> getModel() {
        return model;
    }

    public void setModel(Pair<Long, String> model) {
        this.model = model;
    }

    public Pair<Long, String> getScene() {
        return scene;
    }

    public void setScene(Pair<Long, String> scene) {
        this.scene = scene;
    }

    public Pair<Long, String> getFy() {
        return fy;
    }

    public void setFy(Pair<Long, String> fy) {
        this.fy = fy;
    }

    public Pair<Long, String> getPeriod() {
        return period;
    }

    public void setPeriod(Pair<Long, String> period) {
        this.period = period;
    }

    public HashMap<String, String> getOrgCurrencyMap() {
        return orgCurrencyMap;
    }

    public void setOrgCurrencyMap(HashMap<String, String> orgCurrencyMap) {
        this.orgCurrencyMap = orgCurrencyMap;
    }

    public String getTargetCurrency() {
        return targetCurrency;
    }

    public void setTargetCurrency(String targetCurrency) {
        this.targetCurrency = targetCurrency;
    }

    public Map<String, String> getNumericcols() {
        return numericcols;
    }

    public void setNumericcols(Map<String, String> numericcols) {
        this.numericcols = numericcols;
    }
}
