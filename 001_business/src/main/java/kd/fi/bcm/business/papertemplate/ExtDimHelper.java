package kd.fi.bcm.business.papertemplate;

import java.util.List;

import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.report.QueryIntrDataHelper;

/**
 * Static helpers only; never instantiated.
 */
public class ExtDimHelper {

    private ExtDimHelper() {
    }

    /** The fields of an extended model as template fields. */
    public static List<IntrField> getTmpFieldByExtModelId(long extModelId) {
        // The buyer-or-seller fields of the extended model serve as the template field list.
        return QueryIntrDataHelper.queryBuyerOrSellerFields(extModelId);
    }
}
