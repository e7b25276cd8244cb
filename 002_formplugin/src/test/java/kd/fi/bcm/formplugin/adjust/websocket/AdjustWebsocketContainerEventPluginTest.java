/*
 * Opens a real entry page and a split-screen container on it through FormView, and drives the
 * container by toolbar clicks, confirm answers and custom events. Whatever the container hands to
 * the main page is read back from the main page's cache entry ws_command and deserialized into a
 * CommandParam. Every check of a sent command goes through that cache.
 */
package kd.fi.bcm.formplugin.adjust.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.mvc.form.FormView;
import kd.fi.bcm.business.websocket.BcmWebSocketCommand;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;

/**
 * The split-screen container of an adjustment entry: it shows its title and embeds the bottom form under the main
 * page; closing it after data was typed in the main page's report asks whether to generate entries first.
 */
class AdjustWebsocketContainerEventPluginTest {

    @BeforeAll
    static void context() {
        // The container and the pages run as user 1; the request context is created once for all
        // tests.
        RequestContext.create(true).setUserId("1");
    }

    /**
     * Returns the main entry page and the container opened on it; with dirty set, an amount of
     * 12.5 is typed into the main page, so closing has typed data to ask about.
     */
    private static FormView[] openOn(boolean dirty) {
        FormView main = FormView.open(param("bcm_adjustoffset_entry"), FormView.blank("home", null));
        if (dirty) {
            main.setValue("amount", new BigDecimal("12.5"));
        }
        FormShowParameter p = param("bcm_adjustoffset_container");
        p.setCustomParam("number", "ADJ-001");
        p.setCustomParam("name", "Offset");
        // mainview_pageId ties the container to the main page; the bottom form and the sent
        // commands follow it.
        p.setCustomParam("mainview_pageId", main.getPageId());
        return new FormView[]{main, FormView.open(p, main)};
    }

    private static FormShowParameter param(String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        return p;
    }

    @Test
    void opensTitledWithTheBottomFormAndClosesAfterGeneratingTheEntries() {
        FormView[] views = openOn(true);
        FormView container = views[1];
        // The title joins the number and name custom params, as in 编码|ADJ-001 ； 名称|Offset.
        assertEquals("编码|ADJ-001 ； 名称|Offset", container.<Label>getControl("labelap").getText());
        FormShowParameter bottom = container.getShownForms().get(0);
        assertEquals("bcm_adjustoffset_bottom", bottom.getFormId());
        // The bottom form is shown under the main page's page id, not the container's, inside the
        // container's flexpanelap panel.
        assertEquals(views[0].getPageId(), bottom.getPageId());
        assertEquals(ShowType.InContainer, bottom.getOpenStyle().getShowType());
        assertEquals("flexpanelap", bottom.getOpenStyle().getTargetKey());
        assertEquals("ADJ-001", bottom.getCustomParams().get("number"));

        // With typed data, close only raises the addEntry_comfirm question, and the container
        // stays open until it is answered.
        container.itemClick("toolbarap", "btn_close");
        assertFalse(container.isClosed());
        // Answering Yes both closes the container and leaves a getEntry command in the main page's
        // cache.
        container.answerConfirm("addEntry_comfirm", MessageBoxResult.Yes);
        assertTrue(container.isClosed());
        String command = views[0].getPageCache().get("ws_command");
        assertNotNull(command);
        CommandParam sent = ObjectSerialUtil.deSerializedBytes(command);
        assertEquals("getEntry", sent.getCommand());
    }

    @Test
    void addEntryHandsTheCommandToTheMainPage() {
        FormView[] views = openOn(false);
        // Adding an entry sends a command from the entry form to the bottom form and keeps the
        // container open.
        views[1].itemClick("toolbarap", "btn_addentry");
        CommandParam sent = ObjectSerialUtil.deSerializedBytes(views[0].getPageCache().get("ws_command"));
        assertEquals("bcm_adjustoffset_entry", sent.getSourceFormId());
        assertEquals("bcm_adjustoffset_bottom", sent.getTargetFormId());
        assertFalse(views[1].isClosed());
    }

    @Test
    void everyCommandOfAWebsocketMessageRunsOnTheMainPage() {
        FormView[] views = openOn(false);
        List<String> ran = new ArrayList<>();
        // A spy plugin on the main page records, for each custom event, the event name and the
        // command cached at that moment, showing that the cache is written before each event is
        // raised.
        views[0].getService(FormViewPluginProxy.class).getPlugIns().add(new AbstractFormPlugin() {
            @Override
            public void customEvent(CustomEventArgs e) {
                CommandParam cached = ObjectSerialUtil.deSerializedBytes(views[0].getPageCache().get("ws_command"));
                ran.add(e.getEventName() + ":" + cached.getCommand());
            }
        });
        BcmWebSocketCommand message = new BcmWebSocketCommand("bcm_adjustoffset_bottom");
        message.addCommandTag(new CommandParam("bcm_adjustoffset_bottom", "bcm_adjustoffset_entry", "refreshEntry"));
        message.addCommandTag(new CommandParam("bcm_adjustoffset_bottom", "bcm_adjustoffset_entry", "getEntry"));
        // The message reaches the container as the websocket custom event with serialized bytes;
        // its two commands run on the main page in order, each named after itself, e.g.
        // refreshEntry:refreshEntry first.
        views[1].customEvent("labelap", "websocket", message.toByteSerialized());
        assertEquals(Arrays.asList("refreshEntry:refreshEntry", "getEntry:getEntry"), ran);
    }

    @Test
    void closingWithoutTypedDataOrAnsweringNoGeneratesNothing() {
        // Without typed data, close shuts the container at once; with typed data, answering No
        // also closes it, and neither path writes ws_command.
        FormView[] clean = openOn(false);
        clean[1].itemClick("toolbarap", "btn_close");
        assertTrue(clean[1].isClosed());
        FormView[] dirty = openOn(true);
        dirty[1].itemClick("toolbarap", "btn_close");
        dirty[1].answerConfirm("addEntry_comfirm", MessageBoxResult.No);
        assertTrue(dirty[1].isClosed());
        assertNull(clean[0].getPageCache().get("ws_command"));
        assertNull(dirty[0].getPageCache().get("ws_command"));
    }
}
