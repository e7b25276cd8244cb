package kd.fi.bcm.business.exchangeRate;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The beginning-of-year rate columns of a model's rate rows ("beginyear" and the "boy..." ones),
 * which copies and recalculations leave alone unless rates are to be updated.
 */
public class ExchangeRateCopyServiceHelper {

    private static final String[] BEGIN_RATE_COLUMNS = {"beginyear", "boyaveragerate", "boyuserdefinedrate"};

    private ExchangeRateCopyServiceHelper() {
    }

    /** The model's rate columns that hold beginning-of-year rates. */
    public static List<String> getBeginRateCols(Long modelId) {
        // Only "beginyear" and the "boy..." columns pass the filter, whatever else the share-scene
        // helper returns.
        return ExchangeRateShareSceneHelper.getAllrateColumns(modelId, BEGIN_RATE_COLUMNS).stream()
                .filter(c -> "beginyear".equals(c) || c.startsWith("boy")).collect(Collectors.toList());
    }

    /** Clears the beginning-of-year rates of a computed row. */
    public static void resetBeginRateCols(Long modelId, DynamicObject row) {
        for (String col : getBeginRateCols(modelId)) {
            // A column the row's entity type lacks is skipped, so set is never called with an
            // unknown property.
            if (row.getDataEntityType().getProperty(col) != null) {
                row.set(col, BigDecimal.ZERO);
            }
        }
    }
}
