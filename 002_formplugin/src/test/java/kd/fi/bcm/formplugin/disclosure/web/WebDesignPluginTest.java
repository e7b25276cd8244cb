/*
 * Drives the chapter design page through a simulated form view and reads back what it hands to the
 * custom editor control, the chapter tree and the lock service, along with the rows it stores.
 * Each test makes its own template in the shared model and opens the page with the model id,
 * template id and file name. Editor events are sent as JSON strings through custom events. Saves
 * are checked by reading the chapter row, its Word document and the history rows, and reopening
 * the page shows what a later load receives.
 */
package kd.fi.bcm.formplugin.disclosure.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;

import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.disclosure.enums.OpenWordEnum;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureFileHelper;

/**
 * The chapter design page of a template in the web editor: it lists the chapters, loads the first into the editor
 * and locks it; the editor's save writes the chapter's Word document; picking another chapter asks first when the
 * document changed.
 */
class WebDesignPluginTest {

    /**
     * Set once for the whole class. Every test puts its template in this model, so each test uses
     * a distinct template number.
     */
    private static long modelId;

    @BeforeAll
    static void store() {
        Store.init();
        RequestContext.create(true).setUserId("1");
        modelId = DisclosureFixture.model("DM01");
    }

    private static long template(String number) {
        return DisclosureFixture.template(modelId, number);
    }

    private static long chapter(long template, String number, String name, int seq) {
        return DisclosureFixture.chapter(modelId, template, number, name, seq);
    }

    /**
     * The page is given the model id, the template id and a file name as custom parameters.
     */
    private static FormView open(long template) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("fidm_webdesign");
        p.setCustomParam("KEY_MODEL_ID", modelId);
        p.setCustomParam("templateID", template);
        p.setCustomParam("fileName", "Annual report");
        return FormView.open(p, FormView.blank("home", null));
    }

    private static JSONObject editorData(FormView view) {
        return DisclosureFixture.editorData(view);
    }

    /**
     * The focused tree node is the chapter currently loaded in the editor; the tests compare it
     * with chapter ids as strings.
     */
    private static String focusId(FormView view) {
        return ((TreeView) view.getControl("chaptertree")).getTreeState().getFocusNodeId();
    }

    @Test
    void openLoadsTheFirstChapterAndLocksIt() {
        long template = template("T02");
        long first = chapter(template, "C01", "Overview", 1);
        chapter(template, "C02", "Notes", 2);
        FormView view = open(template);
        // The children of the tree's first node are the template's chapters, two here.
        assertEquals(2, ((TreeView) view.getControl("chaptertree")).getNodes().get(0).getChildren().size());
        assertEquals(String.valueOf(first), focusId(view));
        // The info label joins the chapter number and name with a space.
        assertEquals("C01 Overview", ((Label) view.getControl("chapterinfo")).getText());
        JSONObject data = editorData(view);
        assertEquals("DATA_INIT", data.getString("dataType"));
        assertEquals("Overview", data.getJSONObject("pageConfig").getString("name"));
        // Opening the page takes the modify lock on the first chapter under the current user id.
        assertEquals("1", MutexServiceHelper.getLockInfo(String.valueOf(first), "fidm_webdesign", "modify").get("userid"));

        // A second user who opens the same template gets the locked message, and the lock stays
        // with user 1. The finally block restores user 1 because the request context is shared by
        // later tests.
        RequestContext.get().setUserId("2");
        try {
            FormView other = open(template);
            assertEquals("当前章节已锁定，请使用查看方式查看。", other.getMessages().get(0)[1]);
            assertEquals("1", MutexServiceHelper.getLockInfo(String.valueOf(first), "fidm_webdesign", "modify").get("userid"));
        } finally {
            RequestContext.get().setUserId("1");
        }
    }

    @Test
    void saveFromTheEditorWritesTheWordDocument() throws Exception {
        long template = template("T03");
        long chapterId = chapter(template, "C01", "Overview", 1);
        FormView view = open(template);
        // EVENT_SAVE carries the page config (body html, head, foot and doc id) plus the module
        // items and bookmarks.
        view.customEvent("customcontrolap", "EVENT_SAVE", "{\"pageConfig\": {\"html\": \"<p>Revenue grew by 12 percent.</p>\","
                + " \"headHtml\": \"\", \"footHtml\": \"\", \"docId\": \"D1\"}, \"itemList\": [], \"bookmarkList\": []}");
        assertEquals("success", view.getMessages().get(0)[0]);
        DynamicObject chapter = QueryServiceHelper.queryOne("fidm_chapter", "url,savewordtype", new QFilter("id", "=", chapterId).toArray());
        // The save type records that the chapter's document was last written from the web editor.
        assertEquals(OpenWordEnum.WEB.getTypeToInt(), chapter.getInt("savewordtype"));
        // The chapter's url leads to a docx whose extracted text holds the saved paragraph.
        try (InputStream in = DisclosureFileHelper.getDocFileInputStream(chapter.getString("url"));
             XWPFDocument doc = new XWPFDocument(in)) {
            assertTrue(new XWPFWordExtractor(doc).getText().contains("Revenue grew by 12 percent."));
        }
        // A type 3 history row keeps the doc id the editor sent and the same download url as the
        // chapter.
        DynamicObject history = QueryServiceHelper.queryOne("fidm_word_history", "docid,content,downloadurl",
                new QFilter("chapterid", "=", chapterId).and("type", "=", "3").toArray());
        assertEquals("D1", history.getString("docid"));
        assertEquals(chapter.getString("url"), history.getString("downloadurl"));

        // Reopening turns the stored document back into editor html; the text helper folds the
        // page's non-breaking spaces before the comparison.
        String html = editorData(open(template)).getJSONObject("pageConfig").getString("html");
        assertEquals("Revenue grew by 12 percent.", DisclosureFixture.text(html));
    }

    @Test
    void pickingAnotherChapterAsksWhenTheDocumentChanged() {
        long template = template("T04");
        long first = chapter(template, "C01", "Overview", 1);
        long second = chapter(template, "C02", "Notes", 2);
        FormView view = open(template);
        ((TreeView) view.getControl("chaptertree")).clickNode(String.valueOf(second));
        // Clicking the second chapter does not switch at once: focus stays on the first, and the
        // editor is asked whether the document changed.
        assertEquals(String.valueOf(first), focusId(view));
        assertEquals("DATA_DOCUMENT_CHANGED", editorData(view).getString("dataType"));

        // When the editor answers true, the page asks for confirmation. Yes then loads the second
        // chapter and moves the lock from the first chapter to the second.
        view.customEvent("customcontrolap", "EVENT_DOCUMENT_CHANGED", "{\"data\": true}");
        assertEquals("confirm", view.getMessages().get(view.getMessages().size() - 1)[0]);
        view.answerConfirm("changechapter", MessageBoxResult.Yes);
        assertEquals(String.valueOf(second), focusId(view));
        assertEquals("Notes", editorData(view).getJSONObject("pageConfig").getString("name"));
        assertNull(MutexServiceHelper.getLockInfo(String.valueOf(first), "fidm_webdesign", "modify"));
        assertNotNull(MutexServiceHelper.getLockInfo(String.valueOf(second), "fidm_webdesign", "modify"));
    }

    @Test
    void aTemplateWithoutChaptersTellsTheEditor() {
        // With no chapters, the editor receives an info payload carrying the message instead of
        // init data.
        FormView view = open(template("T05"));
        JSONObject data = editorData(view);
        assertEquals("DATA_INFO", data.getString("dataType"));
        assertTrue(data.toJSONString().contains("无章节数据，请重新选择章节。"), data.toJSONString());
    }

    @Test
    void saveKeepsTheEditorsModulesWithTheirBookmarks() {
        long template = template("T06");
        long chapterId = chapter(template, "C01", "Overview", 1);
        FormView view = open(template);
        // Saving item 5001 with bookmark bm_revenue writes a module row under that same id, tied
        // to the template, and stores the bookmark key on the chapter's entry row.
        String item = "{\"id\": \"5001\", \"number\": \"M01\", \"name\": \"Revenue\", \"type\": \"1\"}";
        view.customEvent("customcontrolap", "EVENT_SAVE", "{\"pageConfig\": {\"html\": \"<p>x</p>\", \"headHtml\": \"\", \"footHtml\": \"\"},"
                + " \"itemList\": [" + item + "], \"bookmarkList\": [{\"itemId\": \"5001\", \"key\": \"bm_revenue\"}]}");
        DynamicObject module = QueryServiceHelper.queryOne("fidm_modulerepository", "name,type,template,model", new QFilter("id", "=", 5001L).toArray());
        assertEquals("Revenue", module.getString("name"));
        assertEquals(template, module.getLong("template"));
        assertEquals("bm_revenue", QueryServiceHelper.queryOne("fidm_chapter", "entryentity.key",
                new QFilter("id", "=", chapterId).toArray()).getString("entryentity.key"));

        // A fresh open returns the saved item and bookmark to the editor.
        JSONObject data = editorData(open(template));
        assertEquals("Revenue", data.getJSONArray("itemList").getJSONObject(0).getString("name"));
        assertEquals("bm_revenue", data.getJSONArray("bookmarkList").getJSONObject(0).getString("key"));

        // Saving again with empty lists removes the module row, so a reopened page has no items.
        view.customEvent("customcontrolap", "EVENT_SAVE", "{\"pageConfig\": {\"html\": \"<p>x</p>\", \"headHtml\": \"\", \"footHtml\": \"\"},"
                + " \"itemList\": [], \"bookmarkList\": []}");
        assertTrue(!QueryServiceHelper.exists("fidm_modulerepository", new QFilter("id", "=", 5001L).toArray()));
        assertEquals(0, editorData(open(template)).getJSONArray("itemList").size());
    }

    @Test
    void aChapterTheUserMayNotSeeIsLeftOut() {
        long template = template("T07");
        long hidden = chapter(template, "C01", "Board minutes", 1);
        long shown = chapter(template, "C02", "Notes", 2);
        // User 1 gets permission value "1" on C01's permission class. The tree then shows one
        // chapter and focuses C02.
        DisclosureFixture.permission(modelId, "fidm_chapter", hidden, "1");
        FormView view = open(template);
        assertEquals(1, ((TreeView) view.getControl("chaptertree")).getNodes().get(0).getChildren().size());
        assertEquals(String.valueOf(shown), focusId(view));
    }

    @Test
    void aModuleWhoseDatasetFormulaNoLongerChecksKeepsItsColumns() {
        long template = template("T08");
        long chapterId = chapter(template, "C01", "Overview", 1);
        // The dataset's single expression does not parse, while the module's properties still list
        // an Entity column for that dataset.
        long dataset = DisclosureFixture.save("fidm_dataset", "discmodel", modelId, "number", "BAD", "name", "Bad", "type", "1", "status", true);
        DisclosureFixture.save("fidm_dataset_single", "dataset", dataset, "expression", "(1+");
        long module = DisclosureFixture.save("fidm_modulerepository", "number", "M01", "name", "Revenue", "model", modelId, "type", "1",
                "properties", "{\"dataset\": {\"id\": " + dataset + ", \"detail\": [{\"number\": \"Entity\"}]}}");
        DynamicObject row = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
        row.getDynamicObjectCollection("entryentity").addNew().set("module", module);
        SaveServiceHelper.save(new DynamicObject[]{row});
        JSONObject item = editorData(open(template)).getJSONArray("itemList").getJSONObject(0);
        // Loading the page must still return the stored detail column even though the formula
        // fails.
        assertEquals("Entity", item.getJSONObject("dataset").getJSONArray("detail").getJSONObject(0).getString("number"));
    }
}
