package kd.fi.bcm.business.invest.sheet;

import java.util.Collections;
import java.util.Set;

/**
 * Template assignment lookups.
 */
public class InvTemplateDistributionService {

    private InvTemplateDistributionService() {
    }

    /** The template numbers assigned to an entity member in the given assignment entity. */
    public static Set<String> queryTemplateByEntityId(long modelId, long entityId, String assignEntity) {
        // An entity with no assigned template gets an empty set, never null; that empty set is the
        // immutable shared one, so callers must not add to it.
        return new InvTemplateDistributionServiceHelper(modelId, assignEntity)
                .queryTemplateByEntityIds(Collections.singleton(entityId))
                .getOrDefault(entityId, Collections.emptySet());
    }
}
