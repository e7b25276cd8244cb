/*
 * Picks the query service for a source number. DI, DIMID and DICM share DIDataQueryService, while
 * DIMIDEX and DIISCEX share DIExDataQueryService. Any other value, null included, gives null.
 */
package kd.fi.bcm.business.integration.di.service;

import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;

public class DIDataQueryFactory {

    private DIDataQueryFactory() {
    }

    public static IDIDataQueryService getDataQueryService(String src) {

        if (IntegrateProductEnum.DIProduct.getNumber().equals(src) || IntegrateProductEnum.DIMIDProduct.getNumber().equals(src) || IntegrateProductEnum.DICMProduct.getNumber().equals(src)) {
            return new DIDataQueryService();
        } else if (IntegrateProductEnum.DIMIDEXProduct.getNumber().equals(src) || IntegrateProductEnum.DIISCEXProduct.getNumber().equals(src)) {
            return new DIExDataQueryService();
        }

        return null;
    }
}
