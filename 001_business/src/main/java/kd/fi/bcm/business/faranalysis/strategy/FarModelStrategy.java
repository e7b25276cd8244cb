package kd.fi.bcm.business.faranalysis.strategy;

import kd.fi.bcm.business.disclosure.enums.DisModelTypeEnum;

/**
 * The dimension strategy for the kind of model an analysis model is built on.
 */
public class FarModelStrategy {

    public static IFarModel getStrategy(DisModelTypeEnum type) {
        if (type == DisModelTypeEnum.EB) {
            return new FarEBModel();
        }
        // EB and RPT have their own strategies; every other type, null included, gets FarCMModel.
        return type == DisModelTypeEnum.RPT ? new FarRPTModel() : new FarCMModel();
    }
}
