/*
 * Loads a model's cross-year carry schemes through one shared instance. getLossCarrySchemes builds
 * one dimension context for the model, then wraps each bcm_losscarryset row of that model, with
 * that context, into a LossCarryScheme.
 */
package kd.fi.bcm.business.adjust.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.scheme.LossCarryScheme;
import kd.fi.bcm.business.scheme.SchemeContext;

/**
 * Settings of adjustment entries: the cross-year carry schemes of a model (bcm_losscarryset).
 */
public class AdjustEntryConfig {

    private static final AdjustEntryConfig INSTANCE = new AdjustEntryConfig();

    public static AdjustEntryConfig get() {
        return INSTANCE;
    }

    /** A new list of the model's carry schemes, read now. */
    public List<LossCarryScheme> getLossCarrySchemes(long modelId) {
        // The context is built once before the loop, and every scheme of the call shares it.
        SchemeContext sctx = LossCarryScheme.getLossCarryDimCtx(modelId);
        List<LossCarryScheme> schemes = new ArrayList<>();
        // Only the listed fields are loaded, including the afterentry dimension and member
        // columns; a model without settings yields an empty list.
        for (DynamicObject config : BusinessDataServiceHelper.load("bcm_losscarryset",
                "id,number,isopen,entity,entityscope,scenario,scenarioscope,afterentry.dimension,afterentry.member",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            schemes.add(new LossCarryScheme(config, sctx));
        }
        return schemes;
    }
}
