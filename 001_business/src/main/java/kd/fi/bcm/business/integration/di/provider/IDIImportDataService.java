package kd.fi.bcm.business.integration.di.provider;

/**
 * Data import service of one data integration source.
 */
public interface IDIImportDataService {
}
