/*
 * Bundles the context of one inner-trade merge. The seven constructor values are final and cannot
 * be repointed after creation; only the model number and the smart-merge flag are set later,
 * through setters. Each Pair and the Tuple pairs a Long id with String numbers.
 * QueryIntrDataHelper.queryIntrDataByParam reads the template id and the String half of the model,
 * entity, scenario, year, period and currency.
 */
package kd.fi.bcm.business.innertrade.model;

import java.io.Serializable;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;

/**
 * What an inner-trade merge runs on: model, template, merge org (id, number, long number),
 * scenario, year, period and currency.
 */
public class IntrMergeParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Pair<Long, String> model;
    private final Long templateId;
    private final Tuple<Long, String, String> entity;
    private final Pair<Long, String> scenario;
    private final Pair<Long, String> year;
    private final Pair<Long, String> period;
    private final Pair<Long, String> currency;
    /**
     * Null until setModelNumber is called, because the constructor does not fill it.
     */
    private String modelNumber;
    /**
     * False unless setSmartMerge(true) is called.
     */
    private boolean smartMerge;

    /**
     * No argument is checked, so nulls are stored as given and come back unchanged from the
     * getters.
     */
    public IntrMergeParam(Pair<Long, String> model, Long templateId, Tuple<Long, String, String> entity, Pair<Long, String> scenario,
            Pair<Long, String> year, Pair<Long, String> period, Pair<Long, String> currency) {
        this.model = model;
        this.templateId = templateId;
        this.entity = entity;
        this.scenario = scenario;
        this.year = year;
        this.period = period;
        this.currency = currency;
    }

    public Pair<Long, String> getModel() {
        return model;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public Tuple<Long, String, String> getEntity() {
        return entity;
    }

    public Pair<Long, String> getScenario() {
        return scenario;
    }

    public Pair<Long, String> getYear() {
        return year;
    }

    public Pair<Long, String> getPeriod() {
        return period;
    }

    public Pair<Long, String> getCurrency() {
        return currency;
    }

    /** The cube number of the model. */
    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    /** Whether the merge runs inside a smart merge rather than from the report page. */
    public boolean isSmartMerge() {
        return smartMerge;
    }

    public void setSmartMerge(boolean smartMerge) {
        this.smartMerge = smartMerge;
    }
}
