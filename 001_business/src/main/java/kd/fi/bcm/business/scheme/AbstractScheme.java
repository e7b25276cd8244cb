package kd.fi.bcm.business.scheme;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A scheme applies to the dimension combinations inside its detail scopes. Its rows (entry
 * "entryentity": dimension, member id, range) become one scope per dimension.
 */
public abstract class AbstractScheme {

    protected final DynamicObject config;
    private final Map<Dimension, DimensionScope> schemeDetails = new LinkedHashMap<>(8);

    protected AbstractScheme(DynamicObject config, Map<Long, Dimension> dimensionMap) {
        this.config = config;
        // Every scope of this scheme gets the model id as a string.
        String modelId = String.valueOf(config.getLong("model.id"));
        for (DynamicObject row : config.getDynamicObjectCollection("entryentity")) {
            Dimension dim = dimensionMap.get(row.getLong("dimension.id"));
            // Rows whose dimension is not in the map, or that have no member, are skipped.
            if (dim != null && row.getLong("membid") != 0L) {
                // Rows of one dimension join a single scope. The map keeps the order in which each
                // dimension first appears.
                schemeDetails.computeIfAbsent(dim, d -> new DimensionScope(modelId, d))
                        .addDimeMemRange(row.getLong("membid"), row.getInt("scope"));
            }
        }
    }

    public Map<Dimension, DimensionScope> getSchemeDetails() {
        return schemeDetails;
    }
}
