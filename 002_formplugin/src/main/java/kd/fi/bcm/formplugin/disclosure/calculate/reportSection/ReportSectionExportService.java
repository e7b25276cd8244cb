package kd.fi.bcm.formplugin.disclosure.calculate.reportSection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * Exports a report template as a workbook for a report section: the template's first sheet,
 * with each cell bound to a dimension showing the member chosen for it ("<dimension>Number" of
 * the member map).
 */
public class ReportSectionExportService {

    public byte[] getExcelData(Long dmModelId, Long templateId, Map<String, String> dimMemberMap) {
        TemplateModel template = TemplateUtil.getTempModel(templateId);
        SpreadManager spread = JsonSerializerUtil.toSpreadManager(template.getRptData());
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet();
            spread.getBook().getSheet(0).iteratorCells(cell -> write(sheet, cell, dimMemberMap));
            book.write(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private static void write(Sheet sheet, Cell cell, Map<String, String> dimMemberMap) {
        Row row = sheet.getRow(cell.getRow()) == null ? sheet.createRow(cell.getRow()) : sheet.getRow(cell.getRow());
        Object value = cell.getValue();
        if (!cell.getDimensions().isEmpty()) {
            String member = dimMemberMap.get(cell.getDimensions().get(0).getNumber() + "Number");
            value = member == null ? value : member;
        }
        org.apache.poi.ss.usermodel.Cell target = row.createCell(cell.getCol());
        if (value instanceof Number) {
            target.setCellValue(new BigDecimal(value.toString()).doubleValue());
        } else if (value != null) {
            target.setCellValue(value.toString());
        }
    }
}
