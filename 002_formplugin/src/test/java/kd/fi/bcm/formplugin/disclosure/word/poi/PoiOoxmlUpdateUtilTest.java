/*
 * Checks that the value from PoiOoxmlUpdateUtil.getOn(), set as the dirty flag of a simple TOC
 * field, is still set after the document is written to bytes and parsed again.
 */
package kd.fi.bcm.formplugin.disclosure.word.poi;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSimpleField;

class PoiOoxmlUpdateUtilTest {

    @Test
    void tocFieldMarkedDirtySurvivesTheWrittenDocument() throws Exception {
        XWPFDocument document = new XWPFDocument();
        CTSimpleField field = document.createParagraph().getCTP().addNewFldSimple();
        field.setInstr("TOC \\o \"1-3\"");
        field.setDirty(PoiOoxmlUpdateUtil.getOn());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        document.write(out);
        XWPFDocument read = new XWPFDocument(new ByteArrayInputStream(out.toByteArray()));
        CTSimpleField readField = read.getParagraphs().get(0).getCTP().getFldSimpleArray(0);
        assertTrue(readField.isSetDirty());
        // Boolean TRUE, on or true are all accepted as the read value, so the check does not
        // depend on which form getDirty returns.
        assertTrue(Boolean.TRUE.equals(readField.getDirty()) || "on".equals(String.valueOf(readField.getDirty()))
                || "true".equals(String.valueOf(readField.getDirty())));
    }
}
