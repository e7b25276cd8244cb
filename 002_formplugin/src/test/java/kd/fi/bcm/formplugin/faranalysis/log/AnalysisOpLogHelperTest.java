/*
 * Checks that operation log entries reach the log output by capturing System.err while one single
 * entry, one unsupported entry and a batch of two are written. The assertions then read the
 * captured text for the expected formatted lines and a count of entry markers.
 */
package kd.fi.bcm.formplugin.faranalysis.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;

/** The operation log of the analysis screens: entries of the defined operations reach the log service, others are skipped. */
class AnalysisOpLogHelperTest {

    @Test
    void definedOperationsAreLoggedAndUnsupportedOnesSkipped() throws Exception {
        RequestContext rc = RequestContext.create(true);
        rc.setUserId("27");
        // Standard error is swapped for a UTF-8 buffer, so the Chinese messages can be read back,
        // and it is restored in the finally block even when a write throws.
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true, "UTF-8"));
        try {
            AnalysisOpLogHelper.writeOperationLog(new AnalysisOpLogParam().buildOpCategory(OperationCategory.MODEL).buildOpName(OperationName.CREATE_MODEL)
                    .buildOpResult(OperationResult.SUCCESS).buildAppId("fidm").buildFormNumber("fidm_model").buildFormatParams("DM27", "Group model"));
            AnalysisOpLogHelper.writeOperationLog(new AnalysisOpLogParam().buildOpCategory(OperationCategory.MODEL).buildOpName(OperationName.UNSUPPORTED)
                    .buildOpResult(OperationResult.SUCCESS).buildFormatParams("X", "Y"));
            AnalysisOpLogHelper.batchWriteOperationLog(new AnalysisOpLogParam().buildOpCategory(OperationCategory.GLOBAL_VAR).buildOpName(OperationName.DELETE)
                    .buildOpResult(OperationResult.SUCCESS).buildAppId("fidm").buildFormNumber("fidm_disc_variable")
                    .buildFormatParamsList(Arrays.asList(new Object[]{"DM27", "Group model", "V01", "Revenue"}, new Object[]{"DM27", "Group model", "V02", "Cost"})));
        } finally {
            System.setErr(err);
        }
        String log = out.toString("UTF-8");
        // The user id 27 comes from the request context set above, and the two format parameters
        // fill the model part of the message.
        assertTrue(log.contains("user=27 org=0 app=fidm obj=fidm_model op=新增体系: DM27 Group model，新增成功。"), log);
        // Only the second batch entry is checked by text; the first batch entry is covered by the
        // count below.
        assertTrue(log.contains("obj=fidm_disc_variable op=删除: DM27 Group model，全局变量V02 Cost删除成功。"), log);
        // Three markers are expected: one for the create and two for the batch, with none for
        // UNSUPPORTED. The limit -1 keeps trailing empty parts, so a marker at the very end still
        // counts.
        assertEquals(3, log.split("operation log:", -1).length - 1, log);
    }
}
