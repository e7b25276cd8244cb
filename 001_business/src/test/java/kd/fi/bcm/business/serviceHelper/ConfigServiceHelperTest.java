/*
 * Checks that CM010 reads false for the demo model. It also checks that upgradeConfig gives a
 * model with no parameter rows one row per local config entry and adds none on a second run.
 */
package kd.fi.bcm.business.serviceHelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.DemoModel;
import kd.fi.bcm.common.enums.config.ConfigEnum;

/** Model parameters: CM010 follows the global switch P002, and an upgrade seeds each missing parameter of a model once. */
class ConfigServiceHelperTest {
    /**
     * A model id that has no bcm_configsetting rows before the test.
     */
    private static final long NEW_MODEL = 9551L;

    @BeforeAll
    static void model() throws Exception {
        DemoModel.load();
    }

    private static int rows() {
        return QueryServiceHelper.query("bcm_configsetting", "number", new QFilter("model", "=", NEW_MODEL).toArray()).size();
    }

    @Test
    void theGlobalSwitchAndTheUpgradeOfANewModel() {
        assertFalse(ConfigServiceHelper.getBoolParam(DemoModel.MODEL, "CM010"));
        ConfigServiceHelper.upgradeConfig(NEW_MODEL);
        assertEquals(ConfigEnum.getLocalConfigData().size(), rows());
        // A second upgrade must find nothing missing, so the row count stays at the number of
        // local entries.
        ConfigServiceHelper.upgradeConfig(NEW_MODEL);
        assertEquals(ConfigEnum.getLocalConfigData().size(), rows());
    }
}
