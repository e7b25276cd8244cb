package kd.fi.bcm.business.integration.di.service;

/**
 * Data handling of one data integration source: prepares the import and compare tables of a
 * scheme for a year and period.
 */
public interface IDIDataHandleService {

    /**
     * Takes ids, whereas table routes are keyed by year and period numbers.
     */
    void createPlan(long schemeId, long yearId, long periodId);
}
