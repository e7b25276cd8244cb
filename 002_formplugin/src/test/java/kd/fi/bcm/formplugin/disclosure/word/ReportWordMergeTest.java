/*
 * Tests DmReportGenerateHelper.generateReportByChapter on a report whose entries list chapters out
 * of order. The entries include one chapter without a preview document and one from another model.
 * Chapter documents are real docx files saved through DisclosureFileHelper, and the merged result
 * is read back with POI to check order, exclusions, the contents field and page breaks. A report
 * without entries is checked last and yields an empty address.
 */
package kd.fi.bcm.formplugin.disclosure.word;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureFileHelper;
import kd.fi.bcm.formplugin.disclosure.report.DmReportGenerateHelper;
import kd.fi.bcm.formplugin.disclosure.web.DisclosureFixture;

/**
 * The report's Word document merged from its chapters' preview documents: chapters of the report's model in sequence
 * order, each on a new page, those without a document left out, the contents marker turned into a contents field.
 */
class ReportWordMergeTest {

    /**
     * Set once in store(); the report and most chapters belong to this model and template.
     */
    private static long modelId;
    private static long templateId;

    @BeforeAll
    static void store() {
        Store.init();
        RequestContext.create(true).setUserId("1");
        modelId = DisclosureFixture.model("DM05");
        templateId = DisclosureFixture.template(modelId, "MT01");
    }

    /**
     * Builds a docx with one paragraph per string and saves it under System.nanoTime() as key, so
     * each call gets its own entry; returns the stored address.
     */
    private static String word(String... paragraphs) throws Exception {
        try (XWPFDocument doc = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (String p : paragraphs) {
                doc.createParagraph().createRun().setText(p);
            }
            doc.write(out);
            return DisclosureFileHelper.saveAsNew(new ByteArrayInputStream(out.toByteArray()), "fidm", "fidm_webofficedesign", System.nanoTime(), "c.docx");
        }
    }

    /**
     * Number and name follow the sequence, so seq 2 gives C02 and Chapter 2. Every chapter uses
     * the class template, even when given another model.
     */
    private static long chapter(long model, int seq, String previewUrl) {
        return DisclosureFixture.save("fidm_chapter", "number", "C0" + seq, "name", "Chapter " + seq, "sequence", seq, "model", model,
                "template", templateId, "enable", "1", "previewurl", previewUrl);
    }

    @Test
    void theReportDocumentJoinsItsChaptersInSequence() throws Exception {
        // Chapters are created out of sequence and entered in the order 2, 3, 4, 1, so a correct
        // result shows sorting by sequence rather than by entry order; chapter 3 has an empty
        // previewurl.
        long second = chapter(modelId, 2, word("Notes to the accounts."));
        long first = chapter(modelId, 1, word("Table of Contents", "Chairman's statement."));
        long noDocument = chapter(modelId, 3, "");
        long otherModel = chapter(DisclosureFixture.model("DM06"), 4, word("Not in this report."));
        long reportId = DisclosureFixture.save("fidm_report", "name", "Annual report 2026", "model", modelId, "template", templateId);
        DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "fidm_report");
        for (long c : new long[]{second, noDocument, otherModel, first}) {
            report.getDynamicObjectCollection("entryentity").addNew().set("chapter", c);
        }
        SaveServiceHelper.save(new DynamicObject[]{report});

        List<String> tips = new ArrayList<>();
        // tips gathers messages raised by the merge; it staying empty means none were raised for
        // these chapters.
        String url = DmReportGenerateHelper.generateReportByChapter(reportId, tips);
        assertTrue(tips.isEmpty());
        // The returned address is also stored on the report as docurl.
        assertEquals(url, QueryServiceHelper.queryOne("fidm_report", "docurl", new QFilter("id", "=", reportId).toArray()).getString("docurl"));
        try (InputStream in = DisclosureFileHelper.getDocFileInputStream(url); XWPFDocument doc = new XWPFDocument(in)) {
            String text = new XWPFWordExtractor(doc).getText();
            // The merged text opens with the contents heading, not with the marker paragraph from
            // chapter 1.
            assertTrue(text.startsWith("目  录"), text);
            // the contents marker run keeps a single run-properties element (its opening and closing tag)
            String marker = doc.getParagraphs().get(0).getRuns().get(0).getCTR().xmlText();
            // split with limit -1 keeps trailing empty pieces, so n matches give n+1 pieces: one
            // opening and one closing tag make 2 matches and 3 pieces.
            assertEquals(2, marker.split("rPr>", -1).length - 1, marker);
            assertTrue(text.indexOf("Chairman's statement.") < text.indexOf("Notes to the accounts."), text);
            assertTrue(!text.contains("Not in this report."), text);
            // The body XML must hold both a TOC field instruction and a page-type break.
            assertTrue(doc.getDocument().xmlText().contains("w:instr=\"TOC \\o"));
            assertTrue(doc.getDocument().xmlText().contains("w:type=\"page\""));
        }
        // A report saved with no entries and no template gives an empty string instead of an
        // address.
        assertEquals("", DmReportGenerateHelper.generateReportByChapter(
                DisclosureFixture.save("fidm_report", "name", "Empty", "model", modelId), new ArrayList<>()));
    }
}
