package kd.fi.bcm.formplugin.disclosure.word;

import java.math.BigInteger;

import org.apache.poi.xwpf.usermodel.XWPFAbstractNum;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFNumbering;
import org.apache.poi.xwpf.usermodel.XWPFStyle;
import org.apache.poi.xwpf.usermodel.XWPFStyles;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTAbstractNum;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTLvl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTStyle;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STNumberFormat;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STStyleType;

/**
 * Styles of the Word documents built from the designer: headings and lists.
 */
public class WordStyleHelper {

    /**
     * Adds the heading styles of the given number of levels (title style n has style id n + 1,
     * bold, smaller with each level) and the bullet list used by unordered list paragraphs (num 1).
     */
    public static void initCustomStyle(XWPFDocument doc, int levels) {
        XWPFStyles styles = doc.createStyles();
        for (int level = 1; level <= levels; level++) {
            CTStyle style = CTStyle.Factory.newInstance();
            // Style ids start at 2: heading 1 has id "2", heading 3 has id "4".
            style.setStyleId(String.valueOf(level + 1));
            style.addNewName().setVal("heading " + level);
            style.setType(STStyleType.PARAGRAPH);
            // Outline levels are zero-based: heading 1 gets 0.
            style.addNewPPr().addNewOutlineLvl().setVal(BigInteger.valueOf(level - 1L));
            CTRPr rPr = style.addNewRPr();
            rPr.addNewB();
            // Sizes are in half-points: level 1 gives 34 (17pt), level 2 gives 32, and level 7 and
            // deeper stay at 22 (11pt).
            rPr.addNewSz().setVal(BigInteger.valueOf(Math.max(22, 36 - 2L * level)));
            styles.addStyle(new XWPFStyle(style));
        }
        // The bullet list takes abstract numbering id 0, so ordered lists need other ids.
        addListStyle(doc, BigInteger.ZERO, STNumberFormat.BULLET, "\u2022");
    }

    /**
     * Adds a decimal ordered list under the abstract numbering id; returns its num id.
     */
    public static BigInteger addOrderListStyle(XWPFDocument doc, BigInteger abstractNumId) {
        return addListStyle(doc, abstractNumId, STNumberFormat.DECIMAL, "%1.");
    }

    private static BigInteger addListStyle(XWPFDocument doc, BigInteger abstractNumId, STNumberFormat.Enum format, String text) {
        // Reuses an existing numbering part, so every list of the document lands in the same part.
        XWPFNumbering numbering = doc.getNumbering() == null ? doc.createNumbering() : doc.getNumbering();
        CTAbstractNum abstractNum = CTAbstractNum.Factory.newInstance();
        abstractNum.setAbstractNumId(abstractNumId);
        // Defines all nine list levels (ilvl 0 to 8) that Word list numbering allows.
        for (int level = 0; level < 9; level++) {
            CTLvl lvl = abstractNum.addNewLvl();
            lvl.setIlvl(BigInteger.valueOf(level));
            lvl.addNewStart().setVal(BigInteger.ONE);
            lvl.addNewNumFmt().setVal(format);
            // Decimal levels show their own counter: level 0 gives "%1." and level 2 gives "%3.".
            // The text argument is used only for other formats.
            lvl.addNewLvlText().setVal(format == STNumberFormat.DECIMAL ? "%" + (level + 1) + "." : text);
            // The indent grows by 420 twips (21pt) per level: 420 at level 0, 3780 at level 8.
            lvl.addNewPPr().addNewInd().setLeft(BigInteger.valueOf(420L * (level + 1)));
        }
        // abstractNumId should be unused in the document; 0 is already held by the bullet list of
        // initCustomStyle.
        return numbering.addNum(numbering.addAbstractNum(new XWPFAbstractNum(abstractNum)));
    }
}
