/*
 * Tags OLAP commands with the sending user and operation type, then logs each command.
 */
package kd.fi.bcm.common;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.CommandInfo;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.MetadataCommandInfo;

/** Marks OLAP commands with who sends them, for the audit of the cube. */
public class OlapEnhancementHelper {
    private static final Log LOG = LogFactory.getLog(OlapEnhancementHelper.class);
    private static final String AUDIT = "audit";

    private OlapEnhancementHelper() {
    }

    public static void enhanceOlapCommandWithAudit(String cube, String opType, CommandInfo command) {
        // For user 1001 and type "save", the tag is "1001@save".
        String audit = RequestContext.get().getUserId() + "@" + opType;
        // Metadata commands take the tag in their properties and function commands in their
        // parameters. A function command without parameters, or any other type, stays untagged but
        // is still logged.
        if (command instanceof MetadataCommandInfo) {
            ((MetadataCommandInfo) command).getProperties().set(AUDIT, audit);
        } else if (command instanceof FunctionCommandInfo && ((FunctionCommandInfo) command).getParameters() != null) {
            ((FunctionCommandInfo) command).getParameters().set(AUDIT, audit);
        }
        LOG.info("olap " + opType + " on " + cube + " by " + audit + ": " + command);
    }
}
