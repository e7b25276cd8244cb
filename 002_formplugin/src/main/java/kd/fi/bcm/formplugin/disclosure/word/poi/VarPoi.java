/*
 * Writes a module's single value into Word as a field whose displayed result is the value text.
 * getVar reads singleValue from the module data and, for BigDecimal values, converts and formats
 * it with the module's data format. bind then clears the template run and inserts five runs before
 * it that make up the field: begin marker, IF instruction, separator, result text and end marker.
 * The instruction and result runs copy font size, family, colour and style from the template run.
 */
package kd.fi.bcm.formplugin.disclosure.word.poi;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Map;

import kd.fi.bcm.formplugin.disclosure.calculate.CalculateHelper;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.xmlbeans.impl.xb.xmlschema.SpaceAttribute;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFldChar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTText;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STFldCharType;

public class VarPoi extends AbstractPoi {
	
	public static void bind(XWPFRun where,JSONObject moduleProperties) {
		// An absent data object yields an empty string, so the field is still written, with empty
		// text.
		String thing = getVar(moduleProperties);
		bind(where, moduleProperties.getLong("id"), thing);
	}
	
	public static String getVar(JSONObject moduleProperties) {
		Map<String,Object> dataObject = getData(moduleProperties);
		String thing = "";
		if(dataObject != null) {
			Object singleValue = dataObject.get("singleValue");
			String singleValueStr = singleValue.toString();
			// Only BigDecimal values are formatted; any other type is written through toString
			// unchanged.
			if(singleValue instanceof BigDecimal) {
				JSONObject dataFormat = CalculateHelper.getDataFormart(moduleProperties,"dataFormat", "dataPoint");
				// convertValueToDecimal applies the dataFormat settings first, then DecimalFormat
				// renders the result with the pattern from getNumberFormatCode.
				singleValue = CalculateHelper.convertValueToDecimal(singleValue.toString(),dataFormat);
				DecimalFormat df = new DecimalFormat(CalculateHelper.getNumberFormatCode(dataFormat));
				singleValueStr = df.format(singleValue);
			}
			thing = singleValueStr;
		}
		return thing;
	}
	
	// Writes the text as a Word IF field (begin, instruction, separate, result, end runs)
	public static void bind(XWPFRun where, Long moduleId,String text) {
        try {
            where.setText("", 0);
            XWPFParagraph paragraph = (XWPFParagraph) where.getParent();
            // Each insertNewRun(index) places the new run in front of the template run, and the
            // index increments keep the five runs in field order ahead of it.
            int index = paragraph.getRuns().indexOf(where);
            XWPFRun run = paragraph.insertNewRun(index);
            index++;
            CTFldChar fldChar = run.getCTR().addNewFldChar();
            fldChar.setFldCharType(STFldCharType.Enum.forString(STFldCharType.BEGIN.toString()));
            
            // Double quotes would end the field's string literal early, so they become single
            // quotes. For example, id 12 and text A"B give =IF(12>0 , "A'B" ,"A'B" ). Both
            // branches hold the same text, so the field shows it whatever the condition yields.
            String formularResult = text.replace("\"", "'");
            String formularStr = "=IF("+ moduleId + ">0 , \"" + formularResult + "\" ,\"" + formularResult + "\" )";
            
        	run = paragraph.insertNewRun(index);
            index++;
            CTText ctText = run.getCTR().addNewInstrText();
            ctText.setStringValue(formularStr);
            // Preserve keeps leading and trailing spaces of the instruction text.
            ctText.setSpace(SpaceAttribute.Space.Enum.forString(SpaceAttribute.Space.PRESERVE.toString()));
            setXWPFRunStyle(where, run);

            run = paragraph.insertNewRun(index);
            index++;
            fldChar = run.getCTR().addNewFldChar();
            fldChar.setFldCharType(STFldCharType.Enum.forString(STFldCharType.SEPARATE.toString()));
            
            run = paragraph.insertNewRun(index);
            index++;
            // The result run holds the original text with its double quotes intact; Word shows it
            // until the field is recalculated.
            run.setText(text);
            setXWPFRunStyle(where, run);
            
            run = paragraph.insertNewRun(index);
            index++;
            fldChar = run.getCTR().addNewFldChar();
            fldChar.setFldCharType(STFldCharType.Enum.forString(STFldCharType.END.toString()));
        } catch (Exception ex) {
            logger.error("ModuleGeneral varpoi error info:", ex);
        }
    }
	
	private static void setXWPFRunStyle(XWPFRun oldWhere, XWPFRun newWhere) {
        // Only a positive font size is copied, and each string property only when non-empty.
        // Otherwise the new run keeps its own defaults.
        if (oldWhere.getFontSize() > 0)
            newWhere.setFontSize(oldWhere.getFontSize());
        if (!StringUtil.isEmptyString(oldWhere.getFontFamily()))
            newWhere.setFontFamily(oldWhere.getFontFamily());
        if (!StringUtil.isEmptyString(oldWhere.getColor()))
            newWhere.setColor(oldWhere.getColor());
        if (!StringUtil.isEmptyString(oldWhere.getStyle()))
            newWhere.setStyle(oldWhere.getStyle());
    }
	
}
