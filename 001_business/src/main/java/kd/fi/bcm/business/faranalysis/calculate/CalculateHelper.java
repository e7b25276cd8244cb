package kd.fi.bcm.business.faranalysis.calculate;

import java.util.Objects;

import kd.fi.bcm.business.faranalysis.enums.VariableTypeEnum;
import kd.fi.bcm.business.faranalysis.model.ParamData;

/**
 * Helpers of the analysis calculations.
 */
public class CalculateHelper {

    /** A query dimension: a dimension-typed variable not bound to a dimension. */
    public static boolean isDimQueryConfig(ParamData param) {
        // Objects.equals lets a null value type simply not match, without throwing.
        return Objects.equals(param.getValuetype(), VariableTypeEnum.DIM.getCode()) && param.getDimid() == null;
    }
}
