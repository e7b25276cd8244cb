/*
 * Walks one chapter through the commit workflow of the chapter design helper. The blank design
 * view sits under a home view, and an empty anonymous form plugin carries that view for the
 * helper's messages. The chapter starts enabled with commit status A. The test commits it, checks
 * its status, committer and the committed tree list, and confirms that deletion is refused. It
 * then sends the chapter back and deletes it.
 */
package kd.fi.bcm.formplugin.disclosure.chapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.disclosure.web.DisclosureFixture;

/** Chapter maintenance: a committed chapter is in the committed tab and cannot be deleted until it is sent back. */
class DesignChapterHelperTest {

    @Test
    void aCommittedChapterIsListedAsCommittedAndKeptUntilSentBack() {
        Store.init();
        RequestContext.create(true).setUserId("1");
        long model = DisclosureFixture.model("DM20");
        long template = DisclosureFixture.template(model, "T20");
        long chapter = DisclosureFixture.save("fidm_chapter", "number", "C01", "name", "Overview", "sequence", 1, "model", model,
                "template", template, "enable", "1", "commitstatus", "A");
        FormView view = FormView.blank("fidm_chapterdesign", FormView.blank("home", null));
        // The anonymous plugin adds no behavior; the helper calls reach the view through it.
        AbstractFormPlugin plugin = new AbstractFormPlugin() { };
        plugin.setView(view);

        assertTrue(DesignChapterHelper.commit(plugin, chapter));
        assertEquals("提交成功。", view.getMessages().get(0)[1]);
        DynamicObject row = QueryServiceHelper.queryOne("fidm_chapter", "commitstatus,commitor,sendbacker", new QFilter("id", "=", chapter).toArray());
        // Commit moves the status from A to B and records user 1 as committer, with sendbacker
        // left at 0.
        assertEquals("B", row.getString("commitstatus"));
        assertEquals(1L, row.getLong("commitor"));
        assertEquals(0L, row.getLong("sendbacker"));
        assertEquals(1, DesignChapterHelper.getChapterTreeList(model, template, "chapter_commit", 1L).size());
        // checkDelete returns false while the chapter is committed.
        assertFalse(DesignChapterHelper.checkDelete(plugin, chapter));

        assertTrue(DesignChapterHelper.sendback(plugin, chapter));
        // After send-back, the committed tab lists nothing and delete succeeds.
        assertEquals(0, DesignChapterHelper.getChapterTreeList(model, template, "chapter_commit", 1L).size());
        assertTrue(DesignChapterHelper.delete(plugin, chapter));
    }
}
