/*
 * Checks both directions of the chapter conversion. HtmlConvert parses html into root nodes tagged
 * with a content type. WordConvert writes the roots into one docx, with content in the body and
 * the head root in the page header, and fromWord plus toHtml turn the bytes back. Roots are found
 * again by type with WordRootNode.getFirst. Results are checked with POI on the Word side and
 * Jsoup on the html side. The second test builds its input directly with POI to cover a page
 * break.
 */
package kd.fi.bcm.formplugin.disclosure.word;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.xwpf.usermodel.BreakType;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.disclosure.word.dto.WordRootNode;

/**
 * The editor's html turned into the Word document a chapter is saved as, and back into html for the editor: text,
 * bold and alignment of paragraphs, tables with their cells, header and footer.
 */
class HtmlWordConvertTest {

    /**
     * One centered bold title, one plain paragraph and a 2 by 2 table whose cells wrap paragraphs;
     * the assertions rely on these counts, 2 rows and 4 cells.
     */
    private static final String HTML = "<p style=\"text-align: center;\"><strong>Balance sheet</strong></p>"
            + "<p>Assets rose.</p>"
            + "<table border=\"1\"><tbody><tr><td><p>Cash</p></td><td><p>120</p></td></tr>"
            + "<tr><td><p>Stock</p></td><td><p>80</p></td></tr></tbody></table>";

    @Test
    void htmlBecomesAWordDocumentAndBack() throws Exception {
        HtmlConvert htmlConvert = new HtmlConvert();
        List<WordRootNode> roots = new ArrayList<>();
        roots.add(htmlConvert.fromHtml(HTML, WordConstants.WordContentType.Content.getType()));
        // The header is converted on its own and added as a separate root of Head type, not as
        // part of the content html.
        roots.add(htmlConvert.fromHtml("<p>Page header</p>", WordConstants.WordContentType.Head.getType()));
        byte[] bytes = new WordConvert().toWord(roots);

        try (XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(bytes))) {
            XWPFParagraph title = doc.getParagraphs().get(0);
            assertEquals("Balance sheet", title.getText());
            assertEquals(ParagraphAlignment.CENTER, title.getAlignment());
            XWPFRun run = title.getRuns().get(0);
            assertTrue(run.isBold());
            assertEquals("Assets rose.", doc.getParagraphs().get(1).getText());
            XWPFTable table = doc.getTables().get(0);
            assertEquals(2, table.getNumberOfRows());
            assertEquals("Stock", table.getRow(1).getCell(0).getText());
            assertEquals("80", table.getRow(1).getCell(1).getText());
            assertEquals("Page header", doc.getHeaderList().get(0).getText().trim());
        }

        List<WordRootNode> back = new WordConvert().fromWord(new ByteArrayInputStream(bytes));
        WordRootNode content = WordRootNode.getFirst(back, WordConstants.WordContentType.Content.getType());
        Document html = Jsoup.parse(htmlConvert.toHtml(content));
        // The title is the first p in document order, ahead of the paragraphs inside the table
        // cells.
        assertEquals("Balance sheet", html.select("p").first().text());
        assertTrue(html.select("p").first().attr("style").contains("center"), html.html());
        assertEquals(4, html.select("table td").size());
        assertEquals("80", html.select("table tr").get(1).select("td").get(1).text());
        WordRootNode head = WordRootNode.getFirst(back, WordConstants.WordContentType.Head.getType());
        // Replacing a non-breaking space followed by a space keeps the comparison independent of
        // how blank text is written into the html.
        assertEquals("Page header", Jsoup.parse(htmlConvert.toHtml(head)).text().replace("\u00a0 ", " "));
    }

    @Test
    void textBeforeAPageBreakKeepsItsPlaceInTheHtml() throws Exception {
        try (XWPFDocument doc = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            XWPFParagraph paragraph = doc.createParagraph();
            paragraph.createRun().setText("Closing remarks");
            // The text and the page break sit in two runs of one paragraph; the html must keep the
            // text and mark the break with a pagebreak comment.
            paragraph.createRun().addBreak(BreakType.PAGE);
            doc.write(out);
            List<WordRootNode> roots = new WordConvert().fromWord(new ByteArrayInputStream(out.toByteArray()));
            String html = new HtmlConvert().toHtml(WordRootNode.getFirst(roots, WordConstants.WordContentType.Content.getType()));
            assertTrue(html.contains("<!-- pagebreak -->"), html);
            assertEquals("Closing remarks", Jsoup.parse(html).text().replace("\u00a0 ", " "), html);
        }
    }
}
