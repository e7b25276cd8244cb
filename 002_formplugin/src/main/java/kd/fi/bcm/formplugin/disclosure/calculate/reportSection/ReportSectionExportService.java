/*
 * Builds an XLSX workbook in memory from a report template's spread model. getExcelData walks
 * every cell of the template's first sheet, value decides what each cell shows, and write puts
 * that into the same row and column of one new sheet. Each data cell costs one OLAP query against
 * the template model's cube. The whole workbook comes back as bytes, and an I/O failure is
 * rethrown as a business exception carrying its message.
 */
package kd.fi.bcm.formplugin.disclosure.calculate.reportSection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * Exports a report as a workbook for a report section: the first sheet of its template, each data
 * cell (bound to the members of its row and column) holding the cube value at those members and
 * the report's members of the other dimensions ("<dimension>Number" of the member map), each other
 * cell bound to a dimension showing the member chosen for it, the rest as the template has them.
 */
public class ReportSectionExportService {

    public byte[] getExcelData(Long dmModelId, Long templateId, Map<String, String> dimMemberMap) {
        TemplateModel template = TemplateUtil.getTempModel(templateId);
        SpreadManager spread = JsonSerializerUtil.toSpreadManager(template.getRptData());
        String cube = MemberReader.findModelNumberById(template.getModelId());
        // Try-with-resources closes both the workbook and the stream; book.write must run before
        // toByteArray, or the array would be empty.
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet();
            spread.getBook().getSheet(0).iteratorCells(cell -> write(sheet, cell, value(cube, cell, dimMemberMap)));
            book.write(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    private static Object value(String cube, Cell cell, Map<String, String> dimMemberMap) {
        Object members = cell.getUserObject(Cell.KEY_DIM_FLAG);
        // Only cells in the data domain whose dimension flag holds a member list are summed from
        // the cube; any other cell falls through to the label or template value below.
        if (cell.isMdDataDomain() && members instanceof List) {
            Map<String, String> filter = new HashMap<>();
            dimMemberMap.forEach((key, member) -> {
                // Only keys ending in "Number" name a dimension, so "EntityNumber" becomes
                // "Entity"; other keys, and null members, are ignored.
                String dim = key.endsWith("Number") ? key.substring(0, key.length() - "Number".length()) : null;
                if (dim != null && member != null && MemberReader.isExistDimension(cube, dim)) {
                    filter.put(dim, member);
                }
            });
            ((List<IDimMember>) members).forEach(m -> filter.put(m.getDimension().getNumber(), m.getNumber()));
            SelectCommandInfo q = new SelectCommandInfo();
            q.addDims("Entity");
            filter.forEach((dim, member) -> q.addFilter(dim, member));
            q.addMeasures("FMONEY");
            BigDecimal sum = null;
            // Null values are skipped. For values 10, null and 2.5 the sum is 12.5. When every
            // value is null or no rows come back, sum stays null and the cell is left blank.
            for (Object v : OlapServiceHelper.queryData(q, cube).values()) {
                sum = v == null ? sum : sum == null ? new BigDecimal(v.toString()) : sum.add(new BigDecimal(v.toString()));
            }
            return sum;
        }
        // A non-data cell shows the member chosen for its first bound dimension, looked up under
        // that dimension's number plus "Number", and keeps the template value when none was
        // chosen.
        if (!cell.getDimensions().isEmpty()) {
            String member = dimMemberMap.get(cell.getDimensions().get(0).getNumber() + "Number");
            return member == null ? cell.getValue() : member;
        }
        return cell.getValue();
    }

    private static void write(Sheet sheet, Cell cell, Object value) {
        // An existing row is reused, so cells sharing a template row land in the same sheet row.
        Row row = sheet.getRow(cell.getRow()) == null ? sheet.createRow(cell.getRow()) : sheet.getRow(cell.getRow());
        org.apache.poi.ss.usermodel.Cell target = row.createCell(cell.getCol());
        // Numbers pass through BigDecimal to double. Null writes nothing, so the created cell
        // stays blank.
        if (value instanceof Number) {
            target.setCellValue(new BigDecimal(value.toString()).doubleValue());
        } else if (value != null) {
            target.setCellValue(value.toString());
        }
    }
}
