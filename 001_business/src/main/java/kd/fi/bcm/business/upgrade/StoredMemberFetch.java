package kd.fi.bcm.business.upgrade;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Loads stored members by id, for members a tree needs that were not given to it.
 */
@FunctionalInterface
public interface StoredMemberFetch {

    /**
     * Called with one id at a time. The result is iterated directly, so it must not be null.
     */
    DynamicObject[] fetch(Collection<Long> ids);
}
