package kd.fi.bcm.business.integrationnew.filter;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;

/**
 * Whether a source value matches the members of a mapped source item.
 */
public interface IFilter<T> {

    /**
     * The value may be null; the filters from FilterFactory then return false.
     */
    boolean isMatched(MappedSourceItem item, T value, IIntegrateContext ctx);
}
