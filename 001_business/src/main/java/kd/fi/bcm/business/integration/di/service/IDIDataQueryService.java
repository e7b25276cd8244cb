package kd.fi.bcm.business.integration.di.service;

/**
 * Data query service of one data integration source.
 */
public interface IDIDataQueryService {
}
