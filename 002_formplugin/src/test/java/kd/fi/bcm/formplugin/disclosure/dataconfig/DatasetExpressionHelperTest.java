/*
 * Initialises the store as user 1, loads the sample consolidation model 9100 when it is missing,
 * then saves a disclosure model linked to it with a model-scoped variable ORG whose default is
 * E01. The test checks that $ORG$ is replaced by that default and that an expression mixing the
 * variable, a relative year and a member list passes the model check. It also checks that a
 * dimension Q the model does not know raises a KDBizException with the exact message.
 */
package kd.fi.bcm.formplugin.disclosure.dataconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.Store;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.starter.Start;
import kd.fi.bcm.formplugin.disclosure.web.DisclosureFixture;

/** Dataset expressions of a disclosure model on the sample consolidation model: variables resolved, dimensions checked. */
class DatasetExpressionHelperTest {

    @Test
    void variablesAreResolvedAndTheExpressionIsCheckedAgainstTheModel() throws Exception {
        Store.init();
        RequestContext.create(true).setUserId("1");
        // Loading is skipped when model 9100 already exists, so a store that already holds the
        // sample is not loaded twice.
        if (!QueryServiceHelper.exists("bcm_model", new QFilter("id", "=", 9100L).toArray())) {
            Start.loadData("samples/model.json");
        }
        long dm = DisclosureFixture.save("fidm_model", "number", "DM24", "modeltype", "1", "model", 9100L, "modelsourcetype", "1");
        DisclosureFixture.save("fidm_disc_variable", "number", "ORG", "model", dm, "scope", "1", "valuetype", "1", "defaultvalue", "E01");

        assertEquals("E.E01,A.A1001", DatasetExpressionHelper.getReplacedVar("E.$ORG$,A.A1001", dm, null));
        // Returning normally is the assertion here: the variable, FY.$cur-1 and the braced member
        // list all have to be accepted against model 9100.
        DatasetExpressionHelper.checkExpression("E.$ORG$,A.A1001,FY.$cur-1,P.{M_M01;M_M02}", "1", dm, "1", 9100L, false, null);
        KDBizException e = assertThrows(KDBizException.class,
                () -> DatasetExpressionHelper.checkExpression("E.E01,Q.Q1", "1", dm, "1", 9100L, false, null));
        assertEquals("无法识别“维度组合”中的维度 Q，请确认该维度在体系中 。", e.getMessage());
    }
}
