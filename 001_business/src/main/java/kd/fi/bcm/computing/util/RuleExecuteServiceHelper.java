package kd.fi.bcm.computing.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.olap.dataSources.OlapConnection;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.computing.ComputingContext;
import kd.fi.bcm.computing.ComputingEngine;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.datasource.Outline;

/** Opens cube connections and runs rule scripts, one run per parameter, reporting failures per rule. */
public class RuleExecuteServiceHelper {

    public static OlapConnection getOlapConnection(String cubeNum) {
        return getOlapConnection(cubeNum, false);
    }

    /** A connection on the cube of the model; isNew asks for a fresh one, which every call gives here. */
    public static OlapConnection getOlapConnection(String cubeNum, boolean isNew) {
        // Every call builds a new connection. excuteScript4ReportParams opens and closes its own.
        return new OlapConnection("Catalog=" + cubeNum);
    }

    public static Map<Long, String> excuteScript4ReportParams(String cube, List<BizRuleExecParam> paramList,
            ApplicationTypeEnum app) {
        return excuteScript4ReportParams(cube, paramList, app, false);
    }

    /**
     * Runs each rule's script with the parameter's context members; the result maps the id of every
     * rule that failed to the reason (with isDebug, the script is added to it).
     */
    public static Map<Long, String> excuteScript4ReportParams(String cube, List<BizRuleExecParam> paramList,
            ApplicationTypeEnum app, boolean isDebug) {
        Map<Long, String> failures = new LinkedHashMap<>();
        // One connection serves all parameters. It is closed in finally, even when a run throws
        // something other than a RuntimeException.
        OlapConnection conn = getOlapConnection(cube);
        conn.Open();
        try {
            for (BizRuleExecParam param : paramList) {
                // A fresh outline per parameter keeps one rule's builtin arguments and context out
                // of the next.
                IOutline outline = new Outline(conn);
                Map<String, Object> params = new HashMap<>(4);
                params.put("outline", outline);
                params.put("ctx", ComputingContext.create(conn, outline, param.getCommonParam()));
                try {
                    new ComputingEngine(conn, outline).execute(param.getScript(), params);
                } catch (RuntimeException e) {
                    // Some exceptions have no message; toString then gives at least the class
                    // name.
                    String reason = e.getMessage() == null ? e.toString() : e.getMessage();
                    // Keyed by rule id, so a later failure with the same id replaces the earlier
                    // reason.
                    failures.put(param.getRuleId(), isDebug ? reason + System.lineSeparator() + param.getScript() : reason);
                }
            }
        } finally {
            conn.Close();
        }
        return failures;
    }
}
