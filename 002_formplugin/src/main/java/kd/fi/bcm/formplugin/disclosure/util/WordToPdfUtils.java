/*
 * Builds a small PDF by hand from a stored Word document. getPdfUrl reads each paragraph's text
 * and cuts it into lines of up to 40 chars. toPdf lays these out 48 to a page and writes the
 * objects, cross-reference table and trailer itself. The bytes are then saved as a new preview
 * attachment, whose address is returned. Only paragraph text is carried over; formatting is not.
 */
package kd.fi.bcm.formplugin.disclosure.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureFileHelper;

/**
 * Turns a stored Word document into a PDF of its paragraph text (A4, a standard CJK font the
 * reader provides) and stores it as an attachment.
 */
public class WordToPdfUtils {

    private static final int LINE_CHARS = 40;
    private static final int PAGE_LINES = 48;

    public static String getPdfUrl(String docUrl, String name) {
        List<String> lines = new ArrayList<>(64);
        try (InputStream in = DisclosureFileHelper.getDocFileInputStream(docUrl); XWPFDocument doc = new XWPFDocument(in)) {
            for (XWPFParagraph paragraph : doc.getParagraphs()) {
                String text = paragraph.getText();
                // The do-while adds at least one line per paragraph, so an empty paragraph becomes
                // a blank line. A 95-char paragraph gives lines of 40, 40 and 15.
                do {
                    lines.add(text.substring(0, Math.min(LINE_CHARS, text.length())));
                    text = text.length() > LINE_CHARS ? text.substring(LINE_CHARS) : "";
                } while (!text.isEmpty());
            }
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        byte[] pdf = toPdf(lines);
        return DisclosureFileHelper.saveAsNew(new ByteArrayInputStream(pdf), "fidm", "fidm_docpreview",
                GlobalIdUtil.genGlobalLongId(), name + ".pdf");
    }

    private static byte[] toPdf(List<String> lines) {
        List<String> objects = new ArrayList<>();
        // Ceiling division with a floor of one: 97 lines give (97 + 47) / 48 = 3 pages, and no
        // lines still give one empty page.
        int pages = Math.max(1, (lines.size() + PAGE_LINES - 1) / PAGE_LINES);
        StringBuilder kids = new StringBuilder();
        // Objects are numbered from 1 in the order they are added: 1 catalog, 2 page tree, 3 and 4
        // fonts, then page object 5+2p and its content stream 6+2p for page p. These references
        // depend on that add order.
        for (int p = 0; p < pages; p++) {
            kids.append(5 + 2 * p).append(" 0 R ");
        }
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
        objects.add("<< /Type /Font /Subtype /Type0 /BaseFont /STSong-Light /Encoding /UniGB-UCS2-H /DescendantFonts [4 0 R] >>");
        objects.add("<< /Type /Font /Subtype /CIDFontType0 /BaseFont /STSong-Light "
                + "/CIDSystemInfo << /Registry (Adobe) /Ordering (GB1) /Supplement 2 >> >>");
        for (int p = 0; p < pages; p++) {
            // Text starts at 11 pt with 14 pt leading at x 56, y 790 on the 595x842 A4 box, and T*
            // moves down one leading, so the 48th line sits at y 132.
            StringBuilder content = new StringBuilder("BT /F1 11 Tf 14 TL 56 790 Td\n");
            for (String line : lines.subList(p * PAGE_LINES, Math.min(lines.size(), (p + 1) * PAGE_LINES))) {
                // Each char is written as four hex digits of its UTF-16 code unit, which matches
                // the two-byte UCS-2 encoding of the font.
                content.append('<');
                for (char c : line.toCharArray()) {
                    content.append(String.format("%04X", (int) c));
                }
                content.append("> Tj T*\n");
            }
            content.append("ET");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (6 + 2 * p) + " 0 R >>");
            // Length counts the chars of the content, which equals its byte count because the
            // content holds only hex digits, ASCII operators and numbers.
            objects.add("<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>(objects.size());
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.size(); i++) {
            // Records the byte position where each object's header starts, which the xref table
            // needs.
            offsets.add(out.size());
            write(out, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
        }
        int xref = out.size();
        // Entry 0 is the free head, then one line per object with its offset padded to ten digits.
        // startxref points at the byte where this table begins.
        StringBuilder tail = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        offsets.forEach(offset -> tail.append(String.format("%010d 00000 n \n", offset)));
        tail.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        write(out, tail.toString());
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) {
        // ISO-8859-1 turns each char of these ASCII strings into one byte, so out.size() stays a
        // true byte offset.
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        out.write(bytes, 0, bytes.length);
    }
}
