/*
 * Reads a cross-year carry setting from its config object. The superclass turns the detail rows
 * into scopes using an id map of the context's dimensions. The entity and scenario scopes are each
 * built from one member field and one range field. The "afterentry" rows map a dimension to its
 * target member. Every lookup goes through the SchemeContext, so a dimension removed from the
 * context is ignored here.
 */
package kd.fi.bcm.business.scheme;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A cross-year carry setting: the orgs and scenarios it applies to, the dimension scopes of the
 * rows it takes, and per dimension the member the carried rows get ("afterentry": dimension,
 * member).
 */
public class LossCarryScheme extends AbstractScheme {

    private final DimensionScope applyEntityScope;
    private final DimensionScope applySceneScope;
    private final Map<Dimension, DynamicObject> afterDimenSopeInfo = new LinkedHashMap<>(8);

    public LossCarryScheme(DynamicObject config, SchemeContext sctx) {
        // toIdMap is static because the superclass constructor must run before any instance field
        // exists.
        super(config, toIdMap(sctx));
        String modelId = String.valueOf(sctx.getModelId());
        // The scope is null when the model has no "Entity" dimension or the config has no entity
        // member. The same holds for "Scenario".
        applyEntityScope = buildScope(modelId, sctx.getDimensionByNumber("Entity"), "entity", "entityscope");
        applySceneScope = buildScope(modelId, sctx.getDimensionByNumber("Scenario"), "scenario", "scenarioscope");
        for (DynamicObject row : config.getDynamicObjectCollection("afterentry")) {
            Dimension dim = sctx.getDimensionById(row.getLong("dimension.id"));
            if (dim != null) {
                // Rows whose dimension is not in the context are skipped. A later row for the same
                // dimension replaces an earlier one. The member may be null.
                afterDimenSopeInfo.put(dim, row.getDynamicObject("member"));
            }
        }
    }

    private static Map<Long, Dimension> toIdMap(SchemeContext sctx) {
        Map<Long, Dimension> map = new LinkedHashMap<>(16);
        // The map keeps the context's order, and a repeated id keeps the last dimension.
        sctx.getDimensions().forEach(d -> map.put(d.getId(), d));
        return map;
    }

    private DimensionScope buildScope(String modelId, Dimension dim, String memberField, String scopeField) {
        DynamicObject member = config.getDynamicObject(memberField);
        if (dim == null || member == null) {
            return null;
        }
        DimensionScope scope = new DimensionScope(modelId, dim);
        // A scope built here always holds exactly one member.
        scope.addDimeMemRange(member.getLong("id"), config.getInt(scopeField));
        return scope;
    }

    /** The dimensions of cross-year carrying: those of the model. */
    public static SchemeContext getLossCarryDimCtx(Long modelId) {
        // Every dimension of the model is loaded, none removed.
        return new SchemeContext(modelId);
    }

    public boolean isOpen() {
        return config.getBoolean("isopen");
    }

    public DimensionScope getApplyEntityScope() {
        return applyEntityScope;
    }

    public DimensionScope getApplySceneScope() {
        return applySceneScope;
    }

    public Map<Dimension, DynamicObject> getAfterDimenSopeInfo() {
        return afterDimenSopeInfo;
    }
}
