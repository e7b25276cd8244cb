/*
 * Carries a report list's member choices as ids fixed at construction, along with the templates
 * shown. The loaded member objects for scenario, year, period and currency are attached afterwards
 * through setters.
 */
package kd.fi.bcm.formplugin.report.context;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The member choices of a report list (model, scheme, scenario, year, period, currency) and the
 * templates it shows.
 */
public class ReportListContext implements Serializable {

    /**
     * These ids and the template array are final. The constructor stores the array reference it is
     * given, so later changes to that array are seen here.
     */
    private final long modelId;
    private final long cslSchemeId;
    private final long scenarioId;
    private final long yearId;
    private final long periodId;
    private final long cyId;
    private final DynamicObject[] templates;
    /**
     * These stay null until their setters are called, so holders cannot assume they are present.
     */
    private DynamicObject scenarioDy;
    private DynamicObject yearDy;
    private DynamicObject periodDy;
    private DynamicObject cyDy;

    public ReportListContext(long modelId, long cslSchemeId, long scenarioId, long yearId, long periodId, long cyId, DynamicObject[] templates) {
        this.modelId = modelId;
        this.cslSchemeId = cslSchemeId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
        this.cyId = cyId;
        this.templates = templates;
    }

    public void setScenarioDy(DynamicObject scenarioDy) {
        this.scenarioDy = scenarioDy;
    }

    public void setYearDy(DynamicObject yearDy) {
        this.yearDy = yearDy;
    }

    public void setPeriodDy(DynamicObject periodDy) {
        this.periodDy = periodDy;
    }

    public void setCyDy(DynamicObject cyDy) {
        this.cyDy = cyDy;
    }
}
