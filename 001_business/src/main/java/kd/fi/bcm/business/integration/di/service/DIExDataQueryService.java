/*
 * Declares a data query service that adds no members of its own.
 */
package kd.fi.bcm.business.integration.di.service;

public class DIExDataQueryService implements IDIDataQueryService {
}
