/*
 * Drives the report edit form the way its page would, against a store set up once for the class.
 * Each test builds fresh chapters and a report row, opens the form, then sends toolbar clicks,
 * editor events, confirm answers and close callbacks. Results are read from three places: the view
 * (tree nodes, button visibility, messages, the editor's latest payload), the mutex service
 * (whether a chapter is locked for editing) and the stored rows. Saving and the change check each
 * take two steps: a click that asks the editor for something, then a custom event carrying the
 * editor's reply.
 */
package kd.fi.bcm.formplugin.disclosure.web;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.Store;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.common.enums.disclosure.MyReportStatusEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureFileHelper;

/**
 * The web editing page of a generated report: the chapters of the report in three tabs (all, draft, finalized), the
 * selected chapter in the editor and locked; toolbar items finalize, reset, download and exit; the editor's save writes
 * the chapter's preview document.
 */
class WebReportEditPluginTest {

    /**
     * Set once in store() and read by every helper; they hold 0 until it runs, so no helper may be
     * called before it.
     */
    private static long modelId;
    private static long templateId;

    /**
     * Initialises the store before any fixture is saved and makes user 1 the current user of the
     * request context for the whole class.
     */
    @BeforeAll
    static void store() {
        Store.init();
        RequestContext.create(true).setUserId("1");
        modelId = DisclosureFixture.model("DM02");
        templateId = DisclosureFixture.template(modelId, "RT01");
    }

    /** A report in state {@code status} holding the chapters; those in {@code finalized} are finalized. */
    static long report(String status, long[] chapters, long... finalized) {
        // The id is generated before saving, so the method can return it without reading the row
        // back.
        DynamicObject r = BusinessDataServiceHelper.newDynamicObject("fidm_report");
        long id = GlobalIdUtil.genGlobalLongId();
        r.set("id", id);
        r.set("name", "Report 2026");
        r.set("model", modelId);
        r.set("template", templateId);
        r.set("status", status);
        r.set("isedit", "0");
        // There is one entry per chapter, in the given order. An entry is checked only when its
        // chapter id appears in finalized, so ids there that are not chapters change nothing, and
        // an empty finalized leaves every entry unchecked. Example: chapters {a, b} with finalized
        // {b} gives a unchecked and b checked.
        DynamicObjectCollection entries = r.getDynamicObjectCollection("entryentity");
        for (long c : chapters) {
            DynamicObject entry = entries.addNew();
            entry.set("chapter", c);
            entry.set("ischeck", Arrays.stream(finalized).anyMatch(f -> f == c));
        }
        SaveServiceHelper.save(new DynamicObject[]{r});
        return id;
    }

    /**
     * Creates two chapters, C01 with sequence 1 and C02 with sequence 2. Tests treat c[0] as the
     * chapter the form selects and locks on opening, which the sequence-1 focus assertion
     * confirms.
     */
    static long[] chapters() {
        return new long[]{DisclosureFixture.chapter(modelId, templateId, "C01", "Overview", 1),
                DisclosureFixture.chapter(modelId, templateId, "C02", "Notes", 2)};
    }

    /**
     * Opens the edit form for one report inside a blank home view; every test drives the returned
     * view.
     */
    static FormView open(long reportId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("fidm_webreport_edit");
        p.setCustomParam("report_id", reportId);
        p.setCustomParam("KEY_MODEL_ID", modelId);
        p.setCustomParam("dmmodelid", modelId);
        p.setCustomParam("appId", "fidm");
        return FormView.open(p, FormView.blank("home", null));
    }

    /**
     * Tests call this after each step and check its dataType to see what the editor was told most
     * recently.
     */
    static JSONObject editorData(FormView view) {
        return DisclosureFixture.editorData(view);
    }

    /**
     * A lock is keyed by the chapter id as a string, this form's id and the modify operation; any
     * lock info means the chapter is held for editing.
     */
    static boolean locked(long chapterId) {
        return MutexServiceHelper.getLockInfo(String.valueOf(chapterId), "fidm_webreport_edit", "modify") != null;
    }

    /**
     * Reads the ischeck flag of the report entry for that chapter. The chapter must be an entry of
     * the report, or queryOne finds no row.
     */
    static boolean finalized(long reportId, long chapterId) {
        return QueryServiceHelper.queryOne("fidm_report", "entryentity.ischeck",
                new QFilter("id", "=", reportId).and("entryentity.chapter", "=", chapterId).toArray()).getBoolean("entryentity.ischeck");
    }

    /**
     * Each message is a string array: [0] is its kind, such as confirm or tip, and [1] is its
     * text. The list must not be empty, or get(-1) throws.
     */
    static String[] lastMessage(FormView view) {
        List<String[]> messages = view.getMessages();
        return messages.get(messages.size() - 1);
    }

    /**
     * On opening an uncommitted report, the sequence-1 chapter is focused, previewed in the editor
     * and locked, while the other chapter stays unlocked.
     */
    @Test
    void openShowsTheChaptersAndLocksTheFirst() {
        long[] c = chapters();
        FormView view = open(report(MyReportStatusEnum.UNCOMMIT.value, c));
        TreeView tree = view.getControl("chapter_treeview_all");
        // The tree has one root whose children are the chapters; node text is #sequence
        // number.name, as in #1 C01.Overview.
        assertEquals(2, tree.getNodes().get(0).getChildren().size());
        assertEquals("#1 C01.Overview", tree.getTreeState().getFocusNode().get("text"));
        JSONObject data = editorData(view);
        assertEquals("DATA_PREVIEW_CHAPTER", data.getString("dataType"));
        assertEquals("Overview", data.getJSONObject("pageConfig").getString("name"));
        assertTrue(view.getMessages().isEmpty());
        assertEquals(Boolean.TRUE, view.getVisible().get("btn_save"));
        assertTrue(locked(c[0]));
        assertFalse(locked(c[1]));
    }

    /**
     * A committed report opens with a notice as its first message, the save button hidden and no
     * chapter lock taken.
     */
    @Test
    void aCommittedReportOpensReadOnly() {
        long[] c = chapters();
        FormView view = open(report(MyReportStatusEnum.COMMITED.value, c));
        assertEquals("当前报告已经已提交,无法进行编辑仅以查看功能打开。", view.getMessages().get(0)[1]);
        assertEquals(Boolean.FALSE, view.getVisible().get("btn_save"));
        assertFalse(locked(c[0]));
    }

    /**
     * Finalizing sets ischeck on the focused chapter's entry, swaps the save button for the draft
     * button and releases the lock. Going back to draft undoes all three, so the two clicks must
     * come in this order.
     */
    @Test
    void finalizeAndBackToDraft() {
        long[] c = chapters();
        long reportId = report(MyReportStatusEnum.UNCOMMIT.value, c);
        FormView view = open(reportId);
        view.itemClick("toolbarap", "btn_finalize");
        assertTrue(finalized(reportId, c[0]));
        assertEquals("定稿成功。", lastMessage(view)[1]);
        assertEquals(Boolean.TRUE, view.getVisible().get("btn_draft"));
        assertEquals(Boolean.FALSE, view.getVisible().get("btn_save"));
        assertFalse(locked(c[0]));

        // Back to draft takes the lock again, making the chapter editable once more.
        view.itemClick("toolbarap", "btn_draft");
        assertFalse(finalized(reportId, c[0]));
        assertEquals("改为草稿。", lastMessage(view)[1]);
        assertEquals(Boolean.TRUE, view.getVisible().get("btn_save"));
        assertTrue(locked(c[0]));
    }

    /**
     * c[1] is finalized beforehand, so after switching to the finalized tab its tree lists one
     * chapter. Before moving, the editor is asked whether its document changed, and the lock on
     * c[0] is let go.
     */
    @Test
    void theFinalizedTabShowsOnlyFinalizedChapters() {
        long[] c = chapters();
        FormView view = open(report(MyReportStatusEnum.UNCOMMIT.value, c, c[1]));
        ((Tab) view.getControl("tabap")).select("chapter_finalize");
        TreeView tree = view.getControl("chapter_treeview_finalize");
        assertEquals(1, tree.getNodes().get(0).getChildren().size());
        assertEquals("DATA_DOCUMENT_CHANGED", editorData(view).getString("dataType"));
        assertFalse(locked(c[0]));

        // The editor's reply completes the switch: even with data true, no confirm is shown on
        // this path, and Notes is loaded with c[1] focused.
        view.customEvent("customcontrolap", "EVENT_DOCUMENT_CHANGED", "{\"data\": true}");
        assertTrue(view.getMessages().isEmpty());
        assertEquals("Notes", editorData(view).getJSONObject("pageConfig").getString("name"));
        assertEquals(String.valueOf(c[1]), tree.getTreeState().getFocusNodeId());
    }

    /**
     * Exit does not close at once. The editor is asked about changes, and a reply of true raises a
     * confirm. The view stays open with the lock held until Yes is answered under
     * callbackid_chapter_close; then it closes and unlocks.
     */
    @Test
    void exitAsksWhenTheDocumentChangedAndReleasesTheLock() {
        long[] c = chapters();
        FormView view = open(report(MyReportStatusEnum.UNCOMMIT.value, c));
        view.itemClick("toolbarap", "btn_exit");
        assertEquals("DATA_DOCUMENT_CHANGED", editorData(view).getString("dataType"));
        view.customEvent("customcontrolap", "EVENT_DOCUMENT_CHANGED", "{\"data\": true}");
        assertEquals("confirm", lastMessage(view)[0]);
        assertFalse(view.isClosed());
        assertTrue(locked(c[0]));
        view.answerConfirm("callbackid_chapter_close", MessageBoxResult.Yes);
        assertTrue(view.isClosed());
        assertFalse(locked(c[0]));
    }

    /**
     * Reset shows a Yes/No confirm; after Yes under REPORT_RESET_CLOSEDCALLBACK, the editor is
     * told to reset its module data.
     */
    @Test
    void resetAsksThenTellsTheEditor() {
        FormView view = open(report(MyReportStatusEnum.UNCOMMIT.value, chapters()));
        view.itemClick("toolbarap", "btn_reset");
        assertEquals("请确认是否重置本编辑内容中的组件数据？ [YesNo]", lastMessage(view)[1]);
        view.answerConfirm("REPORT_RESET_CLOSEDCALLBACK", MessageBoxResult.Yes);
        assertEquals("DATA_MODULEDATARESET", editorData(view).getString("dataType"));
    }

    /**
     * Clicking save asks the editor for its content with DATA_SAVE. The EVENT_SAVE reply carrying
     * the html writes the chapter's preview Word document and a word history row of type 2.
     */
    @Test
    void saveFromTheEditorWritesThePreviewDocumentAndDownloadSendsIt() throws Exception {
        long[] c = chapters();
        long reportId = report(MyReportStatusEnum.UNCOMMIT.value, c);
        FormView view = open(reportId);
        view.itemClick("toolbarap", "btn_save");
        assertEquals("DATA_SAVE", editorData(view).getString("dataType"));
        view.customEvent("customcontrolap", "EVENT_SAVE", "{\"pageConfig\": {\"html\": \"<p>Net profit rose to 3.2 million.</p>\","
                + " \"headHtml\": \"\", \"footHtml\": \"\"}}");
        assertEquals("保存成功。", lastMessage(view)[1]);
        // The preview address is read from the stored chapter, and the file it points to is opened
        // as a Word document to check its text.
        String previewUrl = QueryServiceHelper.queryOne("fidm_chapter", "previewurl", new QFilter("id", "=", c[0]).toArray()).getString("previewurl");
        try (InputStream in = DisclosureFileHelper.getDocFileInputStream(previewUrl); XWPFDocument doc = new XWPFDocument(in)) {
            assertTrue(new XWPFWordExtractor(doc).getText().contains("Net profit rose to 3.2 million."));
        }
        assertTrue(QueryServiceHelper.exists("fidm_word_history",
                new QFilter("reportId", "=", reportId).and("chapterid", "=", c[0]).and("type", "=", "2").toArray()));

        // Download sends a download action for the focused chapter's preview document.
        view.itemClick("toolbarap", "btn_downloadword");
        String[] action = view.getActions().get(view.getActions().size() - 1);
        assertEquals("download", action[0]);
        // The action's address must end with the preview file's name, the part after the last '/':
        // for .../x/abc.docx that is abc.docx.
        assertTrue(action[1].endsWith(previewUrl.substring(previewUrl.lastIndexOf('/') + 1)), action[1]);

        // Reopening the form rebuilds the editor html from the saved document, so the text
        // survives a round trip.
        String html = editorData(open(reportId)).getJSONObject("pageConfig").getString("html");
        assertEquals("Net profit rose to 3.2 million.", DisclosureFixture.text(html));
    }

    /**
     * With no chapters, the editor gets an info payload; download warns that a chapter must be
     * chosen and sends no download action.
     */
    @Test
    void aReportWithoutChaptersTellsTheEditorAndDownloadAsksForAChapter() {
        FormView view = open(report(MyReportStatusEnum.UNCOMMIT.value, new long[0]));
        assertEquals("DATA_INFO", editorData(view).getString("dataType"));
        view.itemClick("toolbarap", "btn_downloadword");
        assertEquals("请先选择“章节”。", lastMessage(view)[1]);
        // No download action may appear among all actions, not just the last one.
        assertNull(view.getActions().stream().filter(a -> "download".equals(a[0])).findAny().orElse(null));
    }

    /**
     * A pasted image arrives as a data URL. The part after the base64 prefix is decoded and
     * stored. The reply echoes primaryKey and the image id, with a src from which the same bytes
     * are read back.
     */
    @Test
    void anImagePastedInTheEditorIsStoredAndItsAddressSentBack() throws Exception {
        FormView view = open(report(MyReportStatusEnum.UNCOMMIT.value, chapters()));
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        view.customEvent("customcontrolap", "EVENT_UPLOAD_IMAGE", new JSONObject().fluentPut("id", "img1").fluentPut("primaryKey", "k1")
                .fluentPut("base64", "data:image/png;base64," + Base64.getEncoder().encodeToString(png)).toJSONString());
        JSONObject data = editorData(view);
        assertEquals("DATA_UPLOAD_IMAGE", data.getString("dataType"));
        assertEquals("k1", data.getString("primaryKey"));
        assertEquals("img1", data.getJSONObject("data").getString("id"));
        try (InputStream in = DisclosureFileHelper.getDocFileInputStream(data.getJSONObject("data").getString("src"))) {
            assertArrayEquals(png, IOUtils.toByteArray(in));
        }
    }

    /**
     * The empty-content error comes back even though no prompt code is configured either, so
     * content is checked first. That first reply has success false.
     */
    @Test
    void anAiCommandThatFailsIsReportedToTheEditor() {
        FormView view = open(report(MyReportStatusEnum.UNCOMMIT.value, chapters()));
        view.customEvent("customcontrolap", "EVENT_AI_USER_COMMAND", "{\"type\": \"0\", \"command\": \"formal\", \"content\": \"\", \"primaryKey\": \"k2\"}");
        JSONObject data = editorData(view);
        assertEquals("DATA_AI_USER_COMMAND", data.getString("dataType"));
        assertEquals(Boolean.FALSE, data.getBoolean("success"));
        assertEquals("输入内容为空，请检查！", data.getString("error"));
        assertEquals("k2", data.getString("primaryKey"));

        // With content present, the configuration error follows; each reply echoes the primaryKey
        // of its own command.
        view.customEvent("customcontrolap", "EVENT_AI_USER_COMMAND", "{\"type\": \"0\", \"command\": \"formal\", \"content\": \"Revenue rose.\", \"primaryKey\": \"k3\"}");
        data = editorData(view);
        assertEquals("未配置对应的GPT提示编码，请到参数设置中设置！", data.getString("error"));
        assertEquals("k3", data.getString("primaryKey"));
    }

    /**
     * Chapter info opens the fidm_chapter form for the focused chapter with perm 1.
     */
    @Test
    void chapterInfoClosedWithChangesRefreshesThePage() {
        long[] c = chapters();
        FormView view = open(report(MyReportStatusEnum.UNCOMMIT.value, c));
        view.itemClick("toolbarap", "btn_chapter_info");
        BillShowParameter shown = (BillShowParameter) view.getShownForms().get(0);
        assertEquals("fidm_chapter", shown.getFormId());
        assertEquals(c[0], shown.getPkId());
        assertEquals("1", shown.getCustomParam("perm"));

        DynamicObject chapter = BusinessDataServiceHelper.loadSingle(c[0], "fidm_chapter");
        chapter.set("name", "Overview and outlook");
        SaveServiceHelper.save(new DynamicObject[]{chapter});
        // A close callback with null changes nothing. With TRUE, the tree node and the editor
        // reload the renamed chapter from the store, and a saved message appears.
        view.closedCallBack("REPORTCHAPTER_BASEINFO_CLOSED", null);
        assertTrue(view.getMessages().isEmpty());
        view.closedCallBack("REPORTCHAPTER_BASEINFO_CLOSED", Boolean.TRUE);
        assertEquals("保存成功。", lastMessage(view)[1]);
        assertEquals("#1 C01.Overview and outlook", ((TreeView) view.getControl("chapter_treeview_all")).getTreeState().getFocusNode().get("text"));
        assertEquals("Overview and outlook", editorData(view).getJSONObject("pageConfig").getString("name"));
    }

    @Test
    void aReadOnlyChapterCannotBeSaved() {
        long[] c = chapters();
        // Permission 2 on the chapter blocks save with a message; the editor is not asked for
        // content, so its last payload is still the preview.
        DisclosureFixture.permission(modelId, "fidm_chapter", c[0], "2");
        FormView view = open(report(MyReportStatusEnum.UNCOMMIT.value, c));
        view.itemClick("toolbarap", "btn_save");
        assertEquals("您没有该章节的读写权限。", lastMessage(view)[1]);
        assertEquals("DATA_PREVIEW_CHAPTER", editorData(view).getString("dataType"));

        long reportId = report(MyReportStatusEnum.UNCOMMIT.value, chapters());
        // Permission 2 on the report shows a notice on opening and hides save.
        DisclosureFixture.permission(modelId, "fidm_report", reportId, "2");
        FormView readOnlyReport = open(reportId);
        assertEquals("您没有该报告的读写权限。", readOnlyReport.getMessages().get(0)[1]);
        assertEquals(Boolean.FALSE, readOnlyReport.getVisible().get("btn_save"));
    }
}
