/*
 * Runs the check the factory returns for each requested status kind and merges the cell maps into
 * one map kept in the order kinds are listed.
 */
package kd.fi.bcm.business.bizstatus;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.bcm.business.bizstatus.access.AbstractBizStatusAccess;
import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.StatusResult;

/**
 * Runs the status checks a query asks for and gathers the cells that have a status.
 */
public class BizStatusServer {

    public static Map<String, StatusResult> queryStatus(BizStatusContext ctx) {
        Map<String, StatusResult> result = new LinkedHashMap<>();
        for (Integer code : ctx.getQueryCommandInfo().getBizStatusQueryTypes()) {
            AbstractBizStatusAccess access = BizStatusAccessFactory.getAccess(code, ctx);
            // Kinds without a check are skipped; when two kinds report the same cell key, the
            // later kind's result replaces the earlier one.
            if (access != null) {
                result.putAll(access.queryStatus());
            }
        }
        return result;
    }
}
