/*
 * Stores a config setting FIDM04 for model 0 whose JSON names a text prompt and a module prompt,
 * and registers only the text prompt. A type "0" request finds the text prompt and fails only at
 * the AI service call, which is unavailable here. A type "1" request uses the module prompt, which
 * is not registered, so it fails before any service call.
 */
package kd.fi.bcm.formplugin.disclosure.gpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.Store;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.formplugin.disclosure.web.DisclosureFixture;

/** The writing assistant finds the configured prompt and hands the text to the AI service, which is not available here. */
class DiscloseGPTServiceTest {

    @Test
    void aConfiguredPromptReachesTheAiServiceAndAnUnknownOneIsRefused() {
        Store.init();
        RequestContext.create(true).setUserId("1");
        // Emptied first so that FIDM04 is the only setting the service can find.
        DB.execute(DBRoute.of("fidm"), "delete from t_fidm_configsetting");
        DisclosureFixture.save("fidm_configsetting", "number", "FIDM04", "model", 0L,
                "configtext", "{\"gpttext\":\"PL-TEXT-01\",\"gptmodule\":\"PL-MOD-01\"}");
        DisclosureFixture.save("gai_prompt", "number", "PL-TEXT-01", "name", "Text style");

        KDBizException text = assertThrows(KDBizException.class,
                () -> DiscloseGPTService.invokeGpt("{\"type\":\"0\",\"command\":\"formal\",\"content\":\"Revenue rose.\",\"primaryKey\":\"k1\"}"));
        assertEquals("service not available: ai.gai.GaiPromptService.syncCall", text.getMessage());
        KDBizException module = assertThrows(KDBizException.class,
                () -> DiscloseGPTService.invokeGpt("{\"type\":\"1\",\"command\":\"brief\",\"content\":\"[1200,1230]\",\"primaryKey\":\"k2\"}"));
        assertEquals("PromptNumber:PL-MOD-01 not exists!", module.getMessage());
    }
}
