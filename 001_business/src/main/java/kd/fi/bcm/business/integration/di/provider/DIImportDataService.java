/*
 * Declares an import data service that adds no members of its own.
 */
package kd.fi.bcm.business.integration.di.provider;

public class DIImportDataService implements IDIImportDataService {
}
