package kd.fi.bcm.business.convert.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.query.BaseConvertFormula;

/**
 * Conversion schemes.
 */
public class ConvertSchemeServiceHelper {

    /** The base conversion formula of a model for a scenario (0 for the model's own). */
    public static BaseConvertFormula getBaseConvertFormula(long modelId, long scenarioId) {
        // queryOne returns one row or null. When no row exists, the formula is built with a null
        // audit trail.
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_basecvtformula", "audittrail.number",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("scenario", "=", scenarioId)});
        return new BaseConvertFormula(dy == null ? null : dy.getString("audittrail.number"));
    }
}
