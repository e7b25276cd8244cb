/*
 * Picks one shared, stateless matcher from the item's scope. Each matcher tests the source value
 * against the item's number text, and a null value never matches. The context argument is accepted
 * but none of these matchers read it.
 */
package kd.fi.bcm.business.integrationnew.filter;

import java.util.Arrays;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;
import kd.fi.bcm.common.enums.integration.MapScopeEnum;

/**
 * The filter for the range type of a mapped source item: equal, range ("from,to"), in a list
 * ("a,b,c") or like (with % as wildcard).
 */
public class FilterFactory {

    private static final IFilter<String> EQUALS = (item, value, ctx) -> value != null && value.equals(item.getNumber());
    private static final IFilter<String> RANGE = (item, value, ctx) -> {
        // Needs exactly two comma-separated bounds and compares them as strings. For "1001,1099",
        // "1050" matches, and so does "10500", because it sorts between the bounds character by
        // character.
        String[] bounds = item.getNumber().split(",");
        return value != null && bounds.length == 2 && value.compareTo(bounds[0]) >= 0 && value.compareTo(bounds[1]) <= 0;
    };
    private static final IFilter<String> INCLUDE = (item, value, ctx) -> value != null && Arrays.asList(item.getNumber().split(",")).contains(value);
    /**
     * Dots are escaped, % becomes .* and _ becomes one character, and matches() needs the whole
     * value to fit. "10%" matches "1002" but not "2100".
     */
    private static final IFilter<String> LIKE = (item, value, ctx) -> value != null
            && value.matches(item.getNumber().replace(".", "\\.").replace("%", ".*").replace("_", "."));

    private FilterFactory() {
    }

    public static IFilter<String> getFilter(MappedSourceItem item, IIntegrateContext ctx) {
        MapScopeEnum scope = MapScopeEnum.getEnumByindex(item.getScope());
        if (scope == MapScopeEnum.RANGE) {
            return RANGE;
        } else if (scope == MapScopeEnum.INCLUDE) {
            return INCLUDE;
        } else if (scope == MapScopeEnum.LIKE) {
            return LIKE;
        }
        // Every scope other than range, include and like, including unknown indexes, falls back to
        // exact equality.
        return EQUALS;
    }
}
