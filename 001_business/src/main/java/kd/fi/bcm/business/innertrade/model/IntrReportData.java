/*
 * Gathers everything needed to save one inner-trade report into an immutable holder: each field is
 * final and set once by the constructor, and only getters follow. The context mirrors
 * IntrMergeParam (template, model, org tuple, scenario, year, period and currency). It adds the
 * acting user, the sheet as spreadJson and spreadManager, and the IntrTable. The table and the
 * pairs are held by reference, so later changes to them, such as IntrTable.setRows, show through
 * the getters.
 */
package kd.fi.bcm.business.innertrade.model;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;

/**
 * An inner-trade report to save: who saves it, where it belongs, its sheet (spread JSON and data)
 * and its table.
 */
public class IntrReportData {

    private final Long actionUserId;
    private final Long templateId;
    private final Pair<Long, String> model;
    private final Tuple<Long, String, String> entity;
    private final Pair<Long, String> scenario;
    private final Pair<Long, String> year;
    private final Pair<Long, String> period;
    private final Pair<Long, String> currency;
    /**
     * Sheet JSON text, held as a separate string from spreadManager.
     */
    private final String spreadJson;
    private final String spreadManager;
    private final IntrTable table;

    /**
     * No argument is checked, so any null is stored and returned as given.
     */
    public IntrReportData(Long actionUserId, Long templateId, Pair<Long, String> model, Tuple<Long, String, String> entity,
            Pair<Long, String> scenario, Pair<Long, String> year, Pair<Long, String> period, Pair<Long, String> currency,
            String spreadJson, String spreadManager, IntrTable table) {
        this.actionUserId = actionUserId;
        this.templateId = templateId;
        this.model = model;
        this.entity = entity;
        this.scenario = scenario;
        this.year = year;
        this.period = period;
        this.currency = currency;
        this.spreadJson = spreadJson;
        this.spreadManager = spreadManager;
        this.table = table;
    }

    public Long getActionUserId() {
        return actionUserId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public Pair<Long, String> getModel() {
        return model;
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

    public String getSpreadJson() {
        return spreadJson;
    }

    /** The serialized sheet data. */
    public String getSpreadManager() {
        return spreadManager;
    }

    public IntrTable getTable() {
        return table;
    }
}
