package kd.fi.bcm.business.convert.factor;

import java.util.Map;

import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.business.sql.MDResultSetMetaData;

/**
 * Lays a factor's members out in the query's column order: a dimension the factor fixes takes its
 * member, a dimension the conversion fixes takes that member, any other stays open (null).
 */
public class CvtFactorParser {

    public static void parseParamsByFactor(CvtFactor factor, MDResultSetMetaData metaData, ICvtContext ctx) {
        Map<String, String> fixed = ctx.getFixDim2MembNumber();
        // One param per query column, in the metadata's order, so params line up with the result
        // columns.
        String[] params = new String[metaData.getColumnCount()];
        for (int i = 0; i < params.length; i++) {
            String dim = metaData.getColName(i);
            // This tests containsKey, not null. A factor that maps a dimension to null keeps that
            // dimension open even when the conversion fixes it.
            params[i] = factor.getMembers().containsKey(dim) ? factor.getMembers().get(dim) : fixed.get(dim);
        }
        factor.setParams(params);
    }
}
