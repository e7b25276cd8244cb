package kd.fi.bcm.formplugin.dimension.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Dimension member lookups for the report lists.
 */
public class DimensionUtil {

    /**
     * The currency member of each given organisation of the model, by organisation id;
     * organisations without a currency are left out.
     */
    public static Map<Long, DynamicObject> getCurrencyDynasByModelId(long modelId, Set<Long> orgIds, long yearId, long periodId) {
        Map<Long, Long> orgCurrency = new HashMap<>(orgIds.size());
        QueryServiceHelper.query("bcm_entitymembertree", "id,currency", new QFilter("model", "=", modelId)
                .and(new QFilter("id", "in", orgIds)).toArray())
                .forEach(row -> orgCurrency.put(row.getLong("id"), row.getLong("currency")));
        // All currencies are loaded in one cached call, keyed by currency id.
        Map<Object, DynamicObject> currencies = BusinessDataServiceHelper.loadFromCache(orgCurrency.values().toArray(), "bcm_currencymembertree");
        Map<Long, DynamicObject> result = new HashMap<>(orgCurrency.size());
        orgCurrency.forEach((org, currency) -> {
            // A currency not found in the currency tree, 0 included, leaves its organisation out,
            // so the result may be smaller than orgIds.
            if (currencies.containsKey(currency)) {
                result.put(org, currencies.get(currency));
            }
        });
        return result;
    }
}
