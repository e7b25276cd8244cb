/*
 * Tests the template preview and report view pages through a simulated form view. Each test builds
 * Word documents with Apache POI, stores them through the file helper under a chapter, and records
 * their urls on the chapter rows. It then opens either the template preview with a result map or
 * the report view with a report id. Assertions read the html sent to the editor, the history rows,
 * the page cache and the recorded actions, such as the download.
 */
package kd.fi.bcm.formplugin.disclosure.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.jsoup.Jsoup;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.formplugin.disclosure.Enums.PreviewFormType;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureFileHelper;

/**
 * The preview pages: the template preview joins the chapters' Word documents into one page and downloads the document;
 * the report view joins the report's chapters in sequence order and shows the computed modules in their bookmarks.
 */
class WebPreviewPluginTest {

    /**
     * Set once for the class; every template and report in these tests belongs to this model.
     */
    private static long modelId;

    @BeforeAll
    static void store() {
        Store.init();
        RequestContext.create(true).setUserId("1");
        modelId = DisclosureFixture.model("DM03");
    }

    /** A Word document with one paragraph and a table of one row, stored for the chapter. */
    static String wordOf(long chapterId, String text, String cell1, String cell2) throws Exception {
        // The document is built in memory and then stored as a new file under the chapter id,
        // named c plus the id plus .docx. The returned url is what the download check later
        // matches.
        try (XWPFDocument doc = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            doc.createParagraph().createRun().setText(text);
            XWPFTable table = doc.createTable(1, 2);
            table.getRow(0).getCell(0).setText(cell1);
            table.getRow(0).getCell(1).setText(cell2);
            doc.write(out);
            return DisclosureFileHelper.saveAsNew(new ByteArrayInputStream(out.toByteArray()), "fidm", "fidm_webofficedesign", chapterId, "c" + chapterId + ".docx");
        }
    }

    /**
     * The field picks which chapter column receives the url: url for the template preview,
     * previewurl for the report view. Every table holds the row Cash, 120.
     */
    static long chapterWithWord(long template, String number, int seq, String field, String text) throws Exception {
        long id = DisclosureFixture.chapter(modelId, template, number, number, seq);
        DynamicObject c = BusinessDataServiceHelper.loadSingle(id, "fidm_chapter");
        c.set(field, wordOf(id, text, "Cash", "120"));
        SaveServiceHelper.save(new DynamicObject[]{c});
        return id;
    }

    /**
     * A null map leaves the previewResult parameter off entirely, which the failure test relies
     * on.
     */
    static FormView preview(Map<String, Object> previewResult) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("fidm_webpreview");
        p.setCustomParam("KEY_MODEL_ID", modelId);
        if (previewResult != null) {
            p.setCustomParam("previewResult", previewResult);
        }
        return FormView.open(p, FormView.blank("home", null));
    }

    @Test
    void templatePreviewJoinsTheChaptersAndDownloadsTheDocument() throws Exception {
        long template = DisclosureFixture.template(modelId, "PT01");
        long first = chapterWithWord(template, "C01", 1, "url", "Total assets reached 8.5 million.");
        chapterWithWord(template, "C02", 2, "url", "Liabilities fell.");
        // C03 has no document, and the preview must skip it without writing a history row.
        long empty = DisclosureFixture.chapter(modelId, template, "C03", "Empty", 3);
        String url = QueryServiceHelper.queryOne("fidm_chapter", "url", new QFilter("id", "=", first).toArray()).getString("url");
        Map<String, Object> params = new HashMap<>();
        // List preview type, together with the template id and the first chapter's url.
        params.put("previewFormType", PreviewFormType.List.getType());
        params.put("templateId", template);
        params.put("url", url);
        FormView view = preview(params);
        JSONObject data = DisclosureFixture.editorData(view);
        assertEquals("DATA_PREVIEW", data.getString("dataType"));
        String html = data.getJSONObject("pageConfig").getString("html");
        // Chapters are joined in sequence order, each paragraph followed by its one table row.
        assertEquals("Total assets reached 8.5 million. Cash 120 Liabilities fell. Cash 120", DisclosureFixture.text(html));
        // Each table row has two cells, so halving the cell count gives one table for each chapter
        // that has a document: 4 cells, 2 tables.
        assertEquals(2, Jsoup.parse(html).select("table td").size() / 2);
        // Previewing a chapter writes a type 2 history row for it.
        assertTrue(QueryServiceHelper.exists("fidm_word_history", new QFilter("chapterid", "=", first).and("type", "=", "2").toArray()));
        assertTrue(!QueryServiceHelper.exists("fidm_word_history", new QFilter("chapterid", "=", empty).toArray()));

        // The second entry of the download action is the file path, which ends in the first
        // chapter's stored file name.
        view.click("btndownload");
        String[] action = view.getActions().get(view.getActions().size() - 1);
        assertEquals("download", action[0]);
        assertTrue(action[1].endsWith("c" + first + ".docx"), action[1]);
    }

    @Test
    void previewWithoutParametersFails() {
        KDBizException e = assertThrows(KDBizException.class, () -> preview(null));
        assertEquals("预览参数为空，请重新操作!", e.getMessage());
    }

    @Test
    void reportViewJoinsTheReportChaptersInSequence() throws Exception {
        long template = DisclosureFixture.template(modelId, "PT02");
        // The chapters are created in reverse, and the report lists second before first, yet the
        // view joins them by sequence.
        long second = chapterWithWord(template, "C02", 2, "previewurl", "Second chapter text.");
        long first = chapterWithWord(template, "C01", 1, "previewurl", "First chapter text.");
        DynamicObject r = BusinessDataServiceHelper.newDynamicObject("fidm_report");
        long reportId = GlobalIdUtil.genGlobalLongId();
        r.set("id", reportId);
        r.set("name", "Report 2026");
        r.set("model", modelId);
        r.getDynamicObjectCollection("entryentity").addNew().set("chapter", second);
        r.getDynamicObjectCollection("entryentity").addNew().set("chapter", first);
        SaveServiceHelper.save(new DynamicObject[]{r});

        FormView view = reportView(reportId);
        String html = DisclosureFixture.editorData(view).getJSONObject("pageConfig").getString("html");
        assertEquals("First chapter text. Cash 120 Second chapter text. Cash 120", DisclosureFixture.text(html));
        // The view keeps the report name in the page cache.
        assertEquals("Report 2026", view.getPageCache().get("reportname"));

        // An unknown report id yields no editor data and no cached name, and opening the page
        // raises no error.
        FormView unknown = reportView(GlobalIdUtil.genGlobalLongId());
        assertNull(DisclosureFixture.editorData(unknown));
        assertNull(unknown.getPageCache().get("reportname"));
    }

    static FormView reportView(long reportId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("fidm_cat_webreport");
        p.setCustomParam("report_id", reportId);
        p.setCustomParam("KEY_MODEL_ID", modelId);
        return FormView.open(p, FormView.blank("home", null));
    }

    @Test
    void reportViewShowsTheComputedModulesInTheirBookmarks() throws Exception {
        long template = DisclosureFixture.template(modelId, "PT03");
        long chapterId = DisclosureFixture.chapter(modelId, template, "C01", "Cover", 1);
        String url;
        try (XWPFDocument doc = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // Two bookmarks with placeholder text; ids 1 and 2 pair each bookmark start with its
            // end.
            bookmark(doc, "bm_author", "{{Author}}", 1);
            bookmark(doc, "bm_total", "{{Total}}", 2);
            doc.write(out);
            url = DisclosureFileHelper.saveAsNew(new ByteArrayInputStream(out.toByteArray()), "fidm", "fidm_webofficedesign", chapterId, "cover.docx");
        }
        DynamicObject chapter = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
        chapter.set("previewurl", url);
        SaveServiceHelper.save(new DynamicObject[]{chapter});
        long reportId = DisclosureFixture.save("fidm_report", "name", "Report 2026", "model", modelId);
        DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "fidm_report");
        report.getDynamicObjectCollection("entryentity").addNew().set("chapter", chapterId);
        SaveServiceHelper.save(new DynamicObject[]{report});
        // A type 1 history row for this report and chapter holds the computed items. The first has
        // code 0000 and text data, and the second has code 0001 and a message. The view puts the
        // first item's text and the second item's message in place of the placeholders.
        DisclosureFixture.save("fidm_word_history", "model", modelId, "reportId", reportId, "chapterid", chapterId, "type", "1",
                "content", "{\"itemList\": [{\"id\": \"9\", \"name\": \"Author\", \"type\": \"14\", \"bookmark\": {\"key\": \"bm_author\"},"
                        + " \"dataResult\": {\"code\": \"0000\", \"data\": {\"text\": \"Prepared by Alice\"}}},"
                        + " {\"id\": \"10\", \"name\": \"Total\", \"type\": \"1\", \"bookmark\": {\"key\": \"bm_total\"},"
                        + " \"dataResult\": {\"code\": \"0001\", \"message\": \"Total: no data set\"}}]}");

        JSONObject data = DisclosureFixture.editorData(reportView(reportId));
        assertEquals("Prepared by Alice Total: no data set", DisclosureFixture.text(data.getJSONObject("pageConfig").getString("html")));
    }

    /**
     * Writes one paragraph whose run sits between a bookmark start and end that share an id. Index
     * 0 is the start just added, because the paragraph is new.
     */
    private static void bookmark(XWPFDocument doc, String name, String text, long id) {
        XWPFParagraph p = doc.createParagraph();
        p.getCTP().addNewBookmarkStart().setName(name);
        p.getCTP().getBookmarkStartArray(0).setId(BigInteger.valueOf(id));
        p.createRun().setText(text);
        p.getCTP().addNewBookmarkEnd().setId(BigInteger.valueOf(id));
    }
}
