/*
 * Drives the design and report edit pages of the plugin editor, and calls the online and
 * web-office service helpers directly. Chapters own real docx files saved through
 * DisclosureFileHelper. Results are checked by reading a stored address back from the chapter row
 * and extracting the document's text. The editor side is played by custom events whose pageConfig
 * carries the docId and saveUploadUrl handed out earlier, so each save test first reads those from
 * the editor payload. Design tests create their own template, keeping their chapter apart from
 * those of other tests.
 */
package kd.fi.bcm.formplugin.disclosure.wpsplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.disclosure.enums.OpenWordEnum;
import kd.fi.bcm.business.disclosure.enums.WordViewEnum;
import kd.fi.bcm.common.enums.disclosure.MyReportStatusEnum;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureFileHelper;
import kd.fi.bcm.formplugin.disclosure.web.DisclosureFixture;
import kd.fi.bcm.formplugin.disclosure.weboffice.WebOfficeServiceHelper;
import kd.fi.bcm.formplugin.disclosure.wps.WpsServiceHelper;

/**
 * The pages of the WPS client: the editor gets a temporary copy of the chapter document, and its save stores the
 * uploaded copy back as the chapter's document (design) or preview document (report). The online WPS editor saves
 * the newest version it recorded for its document; the web-office editor opens on the chapter.
 */
class WpsPluginPagesTest {

    /**
     * Set once in store() and read by the helpers; each is 0 until it runs.
     */
    private static long modelId;
    private static long templateId;

    /**
     * Initialises the store before any fixture is saved and makes user 1 the current user.
     */
    @BeforeAll
    static void store() {
        Store.init();
        RequestContext.create(true).setUserId("1");
        modelId = DisclosureFixture.model("DM04");
        templateId = DisclosureFixture.template(modelId, "WT01");
    }

    /**
     * Writes a one-paragraph docx and saves it under pk with file name pk.docx, returning the
     * stored address. Callers pass System.nanoTime() so each document gets its own key.
     */
    private static String word(long pk, String text) throws Exception {
        try (XWPFDocument doc = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            doc.createParagraph().createRun().setText(text);
            doc.write(out);
            return DisclosureFileHelper.saveAsNew(new ByteArrayInputStream(out.toByteArray()), "fidm", "fidm_reportdesign", pk, pk + ".docx");
        }
    }

    /**
     * Opens the stored document at url and returns its text trimmed, so a single paragraph
     * compares equal to the text it was written with.
     */
    private static String textOf(String url) throws Exception {
        try (InputStream in = DisclosureFileHelper.getDocFileInputStream(url); XWPFDocument doc = new XWPFDocument(in)) {
            return new XWPFWordExtractor(doc).getText().trim();
        }
    }

    /** A chapter whose document (url and preview) holds {@code text}, last saved by {@code savedBy}. */
    private static long chapter(long template, String text, OpenWordEnum savedBy) throws Exception {
        // url and previewurl point to the same stored document at first. savewordtype records the
        // saving editor as its int code, which the first two tests vary: WEB gives a tip on
        // opening, WPSPLUGIN gives none.
        String url = word(System.nanoTime(), text);
        return DisclosureFixture.save("fidm_chapter", "number", "C01", "name", "Overview", "sequence", 1, "model", modelId,
                "template", template, "enable", "1", "url", url, "previewurl", url, "savewordtype", savedBy.getTypeToInt());
    }

    /**
     * Opens the design page for one template inside a blank home view.
     */
    private static FormView design(long template) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("fidm_wpsplugindesign");
        p.setCustomParam("KEY_MODEL_ID", modelId);
        p.setCustomParam("templateID", template);
        p.setCustomParam("fileName", "Annual report");
        return FormView.open(p, FormView.blank("home", null));
    }

    /**
     * Reads one field of a chapter as a string. The chapter must exist, or queryOne finds no row.
     */
    private static String chapterField(long chapterId, String field) {
        return QueryServiceHelper.queryOne("fidm_chapter", field, new QFilter("id", "=", chapterId).toArray()).getString(field);
    }

    /**
     * A chapter last saved by the web editor makes the page open with a tip naming both editors.
     * The editor is handed a copy rather than the chapter's own url, and the copy's docId is
     * recorded in the page cache map under the chapter id.
     */
    @Test
    void designHandsTheEditorACopyAndSaveStoresItBack() throws Exception {
        long template = DisclosureFixture.template(modelId, "WT02");
        long chapterId = chapter(template, "Segment revenue grew.", OpenWordEnum.WEB);
        FormView view = design(template);
        assertEquals("tip", view.getMessages().get(0)[0]);
        assertTrue(view.getMessages().get(0)[1].contains("【在线版本】") && view.getMessages().get(0)[1].contains("【金山WPS客户端】"));
        JSONObject pageConfig = DisclosureFixture.editorData(view).getJSONObject("pageConfig");
        String original = chapterField(chapterId, "url");
        assertNotEquals(original, pageConfig.getString("wpsUrl"));
        assertEquals(pageConfig.getString("docId"),
                JSON.parseObject(view.getPageCache().get("KEY_CHAPTERDOCMAP")).getString(String.valueOf(chapterId)));

        // The save reply sends the copy's address as saveUploadUrl. The chapter then gets a new
        // url holding the same text, and savewordtype switches to the plugin's code.
        view.customEvent("customcontrolap", "EVENT_SAVE", new JSONObject().fluentPut("pageConfig", new JSONObject()
                .fluentPut("docId", pageConfig.getString("docId")).fluentPut("saveUploadUrl", pageConfig.getString("wpsUrl")))
                .fluentPut("itemList", new Object[0]).fluentPut("bookmarkList", new Object[0]).toJSONString());
        assertEquals("保存成功。", view.getMessages().get(view.getMessages().size() - 1)[1]);
        String saved = chapterField(chapterId, "url");
        assertNotEquals(original, saved);
        assertEquals("Segment revenue grew.", textOf(saved));
        assertEquals(String.valueOf(OpenWordEnum.WPSPLUGIN.getTypeToInt()), chapterField(chapterId, "savewordtype"));
    }

    /**
     * The chapter was last saved by the plugin, so no tip appears on opening. A save reply without
     * saveUploadUrl throws and leaves the chapter's url untouched.
     */
    @Test
    void designSaveWithoutTheUploadedCopyFails() throws Exception {
        long template = DisclosureFixture.template(modelId, "WT03");
        long chapterId = chapter(template, "Unchanged.", OpenWordEnum.WPSPLUGIN);
        String original = chapterField(chapterId, "url");
        FormView view = design(template);
        assertTrue(view.getMessages().isEmpty());
        KDBizException e = assertThrows(KDBizException.class, () -> view.customEvent("customcontrolap", "EVENT_SAVE",
                "{\"pageConfig\": {\"docId\": \"77\"}, \"itemList\": [], \"bookmarkList\": []}"));
        assertEquals("saveUploadUrl not exists", e.getMessage());
        assertEquals(original, chapterField(chapterId, "url"));
    }

    /**
     * Report editing names the editor's file as report name, a dash, then chapter name: Report
     * 2026 and Overview give Report 2026-Overview.docx.
     */
    @Test
    void reportEditSaveStoresThePreviewDocument() throws Exception {
        long chapterId = chapter(templateId, "Draft note.", OpenWordEnum.WPSPLUGIN);
        long reportId = DisclosureFixture.save("fidm_report", "name", "Report 2026", "model", modelId, "template", templateId,
                "status", MyReportStatusEnum.UNCOMMIT.value, "isedit", "0");
        DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "fidm_report");
        report.getDynamicObjectCollection("entryentity").addNew().set("chapter", chapterId);
        SaveServiceHelper.save(new DynamicObject[]{report});
        FormShowParameter p = new FormShowParameter();
        p.setFormId("fidm_wpspluginreport_edit");
        p.setCustomParam("report_id", reportId);
        p.setCustomParam("KEY_MODEL_ID", modelId);
        p.setCustomParam("appId", "fidm");
        FormView view = FormView.open(p, FormView.blank("home", null));
        JSONObject data = DisclosureFixture.editorData(view);
        assertEquals("DATA_PREVIEW_CHAPTER", data.getString("dataType"));
        JSONObject pageConfig = data.getJSONObject("pageConfig");
        assertEquals("Report 2026-Overview.docx", pageConfig.getString("wpsUrlFileName"));

        // Save takes two steps: the click asks for the document, and EVENT_SAVE carries its
        // address back. The result is stored as previewurl, a document apart from the chapter's
        // url.
        view.itemClick("toolbarap", "btn_save");
        assertEquals("DATA_SAVE", DisclosureFixture.editorData(view).getString("dataType"));
        view.customEvent("customcontrolap", "EVENT_SAVE", new JSONObject().fluentPut("pageConfig", new JSONObject()
                .fluentPut("docId", pageConfig.getString("docId")).fluentPut("saveUploadUrl", pageConfig.getString("wpsUrl"))).toJSONString());
        assertEquals("保存成功。", view.getMessages().get(view.getMessages().size() - 1)[1]);
        String preview = chapterField(chapterId, "previewurl");
        assertNotEquals(chapterField(chapterId, "url"), preview);
        assertEquals("Draft note.", textOf(preview));
    }

    /**
     * A module of type 14 prints a prefix followed by a report info value named modifyname. The
     * chapter document holds its placeholder and binds the module under key bm_author, and Alice
     * is the report's creator.
     */
    @Test
    void resetFillsTheModulesIntoTheEditorsCopy() throws Exception {
        DisclosureFixture.save("bos_user", "number", "alice", "name", "Alice");
        long userId = QueryServiceHelper.queryOne("bos_user", "id", new QFilter("number", "=", "alice").toArray()).getLong("id");
        long moduleId = DisclosureFixture.save("fidm_modulerepository", "number", "M01", "name", "Author", "type", "14", "model", modelId,
                "properties", "{\"type\": \"14\", \"name\": \"Author\", \"specialMap\": {\"rptPrefix\": \"Prepared by \", \"rptInfoNumber\": \"modifyname\"}}");
        long chapterId = chapter(templateId, "{{Author}}", OpenWordEnum.WPSPLUGIN);
        DynamicObject chapter = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
        DynamicObject entry = chapter.getDynamicObjectCollection("entryentity").addNew();
        entry.set("module", moduleId);
        entry.set("key", "bm_author");
        SaveServiceHelper.save(new DynamicObject[]{chapter});
        long reportId = DisclosureFixture.save("fidm_report", "name", "Report 2026", "model", modelId, "template", templateId,
                "status", MyReportStatusEnum.UNCOMMIT.value, "isedit", "0", "creator", userId);
        DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "fidm_report");
        report.getDynamicObjectCollection("entryentity").addNew().set("chapter", chapterId);
        SaveServiceHelper.save(new DynamicObject[]{report});
        FormShowParameter p = new FormShowParameter();
        p.setFormId("fidm_wpspluginreport_edit");
        p.setCustomParam("report_id", reportId);
        p.setCustomParam("KEY_MODEL_ID", modelId);
        p.setCustomParam("appId", "fidm");
        FormView view = FormView.open(p, FormView.blank("home", null));
        String editing = DisclosureFixture.editorData(view).getJSONObject("pageConfig").getString("wpsUrl");

        // After reset is confirmed, the editor replies with the address of its current copy; the
        // page fills the modules into that copy and sends back a new wpsUrl.
        view.itemClick("toolbarap", "btn_reset");
        view.answerConfirm("REPORT_RESET_CLOSEDCALLBACK", MessageBoxResult.Yes);
        assertEquals("DATA_MODULEDATARESET", DisclosureFixture.editorData(view).getString("dataType"));
        view.customEvent("customcontrolap", "EVENT_MODULEDATARESET", new JSONObject().fluentPut("pageConfig",
                new JSONObject().fluentPut("saveUploadUrl", editing)).toJSONString());
        JSONObject data = DisclosureFixture.editorData(view);
        String filled = data.getJSONObject("pageConfig").getString("wpsUrl");
        // The returned wpsUrl carries a query after '?', which is cut off before reading: for
        // x.docx?a=1 the file read is x.docx. The filled text is the prefix followed by the name
        // Alice, and a word history row of type 1 records it.
        assertEquals("Prepared by Alice", textOf(filled.substring(0, filled.indexOf('?'))));
        assertTrue(QueryServiceHelper.queryOne("fidm_word_history", "content", new QFilter("reportId", "=", reportId)
                .and("chapterid", "=", chapterId).and("type", "=", "1").toArray()).getString("content").contains("Prepared by Alice"));
    }

    /**
     * The online editor's docId comes from dataInit and keys the history rows. Version 2 is saved
     * before version 1, so saving picks by version number, not by the row inserted last: version
     * 2's text ends up in the chapter.
     */
    @Test
    void onlineWpsSavesItsNewestVersionAndWebOfficeOpensTheChapter() throws Exception {
        long template = DisclosureFixture.template(modelId, "WT04");
        long chapterId = chapter(template, "Old text.", OpenWordEnum.WPS);
        String docId = WpsServiceHelper.dataInit(modelId, chapterId, false, new ArrayList<>()).getJSONObject("pageConfig").getString("docId");
        DisclosureFixture.save("fidm_wpsfile_history", "docid", docId, "version", 2, "downloadurl", word(System.nanoTime(), "Final text."));
        DisclosureFixture.save("fidm_wpsfile_history", "docid", docId, "version", 1, "downloadurl", word(System.nanoTime(), "Draft."));

        assertTrue(WpsServiceHelper.saveTemplateChapter(modelId, chapterId,
                "{\"pageConfig\": {\"docId\": \"" + docId + "\"}, \"itemList\": [], \"bookmarkList\": []}"));
        assertEquals("Final text.", textOf(chapterField(chapterId, "url")));
        // The web-office page data names the chapter by its id and carries the web-office view
        // type.
        JSONObject pageConfig = WebOfficeServiceHelper.dataInit(modelId, chapterId, false, new ArrayList<>()).getJSONObject("pageConfig");
        assertEquals(String.valueOf(chapterId), pageConfig.getString("id"));
        assertEquals(WordViewEnum.WEBOFFICE.getType(), pageConfig.getString("type"));
    }
}
