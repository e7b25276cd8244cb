/*
 * Builds the result for a table disclosure component: it splits the configured columns into money
 * and other columns, records them in the component's specialMap, loads dataset rows, and turns
 * them into a Word table node tree stored as JSON in the returned data. createTableNode combines
 * getCellData for a header row plus one value array per data row, getColWidths for per-column
 * percentages, and numberFormat for BigDecimal cells. Configuration and empty-result problems
 * raise KDBizException, while dataset calculation errors come back as a failure result.
 */
package kd.fi.bcm.formplugin.disclosure.calculate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureJsonHelper;
import kd.fi.bcm.formplugin.disclosure.design.ReportDatasetHelper;
import kd.fi.bcm.formplugin.disclosure.util.TypeUtils;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordParagraphNode;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordTableCellNode;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordTableNode;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordTableRowNode;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordTextNode;

import org.apache.poi.xwpf.usermodel.ParagraphAlignment;

public class TableCalculate {

    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(TableCalculate.class);

    /**
     * Money columns go under "y" in table order and other columns under "fields"; the specialMap
     * must exist and is changed in place before the dataset is read with the same
     * moduleProperties.
     */
    public static JSONObject createTable(Long dmModelId, Long chapterId, Map<String, Map> dimDefaultMemberMap, JSONObject moduleProperties) {
        String msg = "";
        String moduleName = moduleProperties.getString("name");
        // 数据集ID
        long moduleId = DisclosureJsonHelper.getValue(moduleProperties, "dataset", "id", 0L);
        // 数据集中的金额列
        Set<String> moneyKeySet = ReportDatasetHelper.getMoneyKeySet(dmModelId, moduleId);

        // 处理表格数据显示配置信息
        JSONArray tableProperty = DisclosureJsonHelper.getJSONArray(moduleProperties, "table", "property");
        // Sized to the column count and trimmed to the non-money columns after the loop.
        String[] fields = new String[tableProperty.size()];
        int index = 0;
        List<String> moneyList = new ArrayList<>(2);
        for (Object columnObject : tableProperty) {
            JSONObject column = (JSONObject)columnObject;
            String columnName = column.getString("column");
            // Only repeated money columns are skipped, because the check looks at moneyList alone;
            // a repeated non-money column is added to fields each time.
            if (moneyList.contains(columnName))
                continue;
            if (moneyKeySet.contains(columnName)) {
                // 金额列
                moneyList.add(columnName);
            }
            else {
                fields[index] = columnName;
                index++;
            }
        }
        fields = Arrays.copyOf(fields, index);

        JSONObject specialMap = moduleProperties.getJSONObject("specialMap");
        if (specialMap == null) {
            msg = String.format(ResManager.loadKDString("%s:的组件specialMap节点数据不存在。", "ModuleDataGeneralHelper_7",
                    "fi-bcm-formplugin", new Object[0]), moduleName);
            throw new KDBizException(msg);
        }
        specialMap.put("y", moneyList.toArray(new String[] {}));
        specialMap.put("fields", fields);


        // 维度默认成员转换为简短编码
        Map<String, String> dimDefaultMembers = ModuleDataGeneralHelper.convertToShortNumberMap(dimDefaultMemberMap);
        Map<String, Object> dataMap = ModuleDataGeneralHelper.getDataSetInfo(dmModelId, chapterId, moduleProperties, dimDefaultMembers);
        // 获取计算过程是否有错误信息
        String errorInfo = CalculateHelper.getDataError(moduleName, dataMap);
        // A non-empty calculation error returns a failure result before any table is built.
        if (!StringUtils.isEmpty(errorInfo))
            return ModuleDataGeneralHelper.dataResultFail(errorInfo);

        // The table tree is stored as a JSON string under "tableNode" beside the dataset data.
        WordTableNode tableNode = createTableNode(moduleProperties, dataMap);
        if (tableNode != null)
            dataMap.put("tableNode", JSON.toJSONString(tableNode));

        return ModuleDataGeneralHelper.dataResultSuccess(dataMap);
    }

    /**
     * Expects the dataset rows under "list"; a missing list throws. getCellData runs before
     * getColWidths and throws when no column properties exist, so colWidths is non-null below and
     * has one entry per cell of every row.
     */
    private static WordTableNode createTableNode(JSONObject moduleProperties, Map<String, Object> dataMap) {
        String tips = "";
        ArrayList array = (ArrayList)dataMap.get("list");
        if (array == null) {
            tips = ResManager.loadKDString("计算结果数据为空，请检查！", "WebHtmlService_4",
                    "fi-bcm-formplugin", new Object[0]);
            throw new KDBizException(tips);
        }

        String title = getTitle(moduleProperties);
        List<Object[]> tableList = getCellData(moduleProperties, array);
        List<Integer> colWidths = getColWidths(moduleProperties);

        if (tableList == null) {
            tips = ResManager.loadKDString("计算结果数据为空，请检查！", "WebHtmlService_4",
                    "fi-bcm-formplugin", new Object[0]);
            throw new KDBizException(tips);
        }
        String alignment = DisclosureJsonHelper.getValue(moduleProperties, "alignment", "1");
        // The width setting, 15 by default, is scaled by 717; 15 gives 10755, and each cell below
        // gets a percentage of this.
        double tableWidth = DisclosureJsonHelper.getValue(moduleProperties, "width", 15) * 717d;

        WordTableNode tableNode = new WordTableNode();
        tableNode.setAlignment(TypeUtils.convertValueToInt(alignment, 1));
        // 表格宽度，默认15
        tableNode.setWidth(tableWidth);
        // 标识
        tableNode.setId(DisclosureJsonHelper.getValue(moduleProperties, "bookmark", "key", ""));

        // 输出表格(Table)的标题处理
        if (kd.bos.util.StringUtils.isNotEmpty(title) && colWidths.size() > 0) {
            WordTableRowNode rowNode = new WordTableRowNode();
            tableNode.getChilds().add(rowNode);

            WordTableCellNode cellNode = new WordTableCellNode();
            // 输出表格(Table)的Cell属性
            cellNode.setWidth(tableWidth);
            if (colWidths.size() > 1)
                // 合并单元格
                cellNode.setColumnSpan(colWidths.size());
            rowNode.getChilds().add(cellNode);

            WordParagraphNode paragraphNode = new WordParagraphNode();
            // 输出表格的标题(Title)居中
            paragraphNode.setAlignment(ParagraphAlignment.CENTER);
            cellNode.getChilds().add(paragraphNode);

            WordTextNode textNode = new WordTextNode();
            textNode.setContent(title);
            paragraphNode.getChilds().add(textNode);
        }

        tableNode.setWidth(tableWidth);
        for (Object[] cells : tableList) {
            if (cells == null)
                continue;
            WordTableRowNode rowNode = new WordTableRowNode();
            for(int j=0;j<cells.length;j++) {
                WordTableCellNode cellNode = new WordTableCellNode();
                // 输出文档的Cell(表格，每一列)属性
                cellNode.setWidth(colWidths.get(j) * tableWidth * 0.01);
                rowNode.getChilds().add(cellNode);

                WordParagraphNode paragraphNode = new WordParagraphNode();
                cellNode.getChilds().add(paragraphNode);

                WordTextNode textNode = new WordTextNode();
                // BigDecimal cells go through numberFormat and are right-aligned; other values are
                // shown with toString, and null as an empty string.
                if (cells[j] instanceof BigDecimal) {
                    String cellValue = numberFormat(moduleProperties,(BigDecimal) cells[j]);
                    textNode.setContent(cellValue);

                    // 指定Cell内【数据】右对齐(Right)
                    paragraphNode.setAlignment(ParagraphAlignment.RIGHT);
                } else {
                    String cellValue = (cells[j] == null ? "" : cells[j].toString());
                    textNode.setContent(cellValue);
                }

                paragraphNode.getChilds().add(textNode);
            }
            tableNode.getChilds().add(rowNode);
        }

        return tableNode;
    }

    /**
     * Returns the configured title name, or an empty string when title.visible is false;
     * visibility defaults to true and the name to empty.
     */
    private static String getTitle(JSONObject moduleProperties) {
        boolean titleVisible = DisclosureJsonHelper.getValue(moduleProperties, "title", "visible", true);
        String titleName = DisclosureJsonHelper.getValue(moduleProperties, "title", "name", "");
        return titleVisible ? titleName : "";
    }

    /**
     * 表格数据格式化
     */
    private static String numberFormat(JSONObject moduleProperties, BigDecimal number) {
        // Without a table data format the number is printed with BigDecimal.toString; otherwise
        // CalculateHelper converts the value by the pattern settings and supplies the
        // DecimalFormat pattern.
        if (number == null)
            return "";
        JSONObject dataPattern = DisclosureJsonHelper.getJsonObject(moduleProperties, "dataFormat", "table");
        if (dataPattern == null)
            // 默认直接输出数字本身
            return number.toString();

        BigDecimal newNumber = CalculateHelper.convertValueToDecimal(number.toString(), dataPattern);
        DecimalFormat df = new DecimalFormat(CalculateHelper.getNumberFormatCode(dataPattern));
        return df.format(newNumber);
    }

    /**
     * Returns one width percentage per column property, in property order, or null when there are
     * none. Columns without a positive column_width share what is left of 100 equally; widths that
     * are set are never rescaled, so they may total more or less than 100.
     */
    private static List<Integer> getColWidths(JSONObject moduleProperties) {
        // 表格列属性
        JSONArray tableProp = DisclosureJsonHelper.getJSONArray(moduleProperties, "table", "property");
        if (tableProp == null || tableProp.size() == 0)
            return null;
        List<Integer> colWidths = new ArrayList<>(2);
        for (Object columnObject : tableProp) {
            JSONObject column = (JSONObject)columnObject;
            Long width = LongUtil.toLong(column.get("column_width"));
            if (width != null && width > 0) {
                // width为表格宽度的百分比
                colWidths.add(width.intValue());
            } else
                colWidths.add(null);
        }

        // 统计配置为null的个数
        long nullCount = 0;
        int sumVal = 0;
        for (Integer v : colWidths) {
            if (v == null)
                nullCount++;
            else
                sumVal += v;
        }

        // 配置为null的列平分剩余宽度
        if (nullCount > 0) {
            List<Integer> widths = new ArrayList<>(colWidths.size());
            // Integer division drops fractions and a negative share becomes 0. Example: [30,
            // unset, unset] gives (100 - 30) / 2 = 35 each; [60, 50, unset] gives -10, so 0.
            Integer w = (int)((100 - sumVal) / nullCount);
            if (w < 0)
                w = 0;
            for (Integer v : colWidths) {
                if (v == null)
                    widths.add(w);
                else
                    widths.add(v);
            }
            colWidths = widths;
        }
        return colWidths;
    }

    /**
     * The first array is the header row and each later array holds one dataset row's values in
     * column-property order. A missing column property list throws.
     */
    private static List<Object[]> getCellData(JSONObject moduleProperties, ArrayList array) {
        String tips = "";
        List<Object[]> cellData = new LinkedList<>();
        // 表格列属性
        JSONArray tableProp = DisclosureJsonHelper.getJSONArray(moduleProperties, "table", "property");
        if (tableProp == null || tableProp.size() == 0) {
            tips = ResManager.loadKDString("表格的列数据未设置！", "WebHtmlService_4",
                    "fi-bcm-formplugin", new Object[0]);
            throw new KDBizException(tips);
        }

        List<String> renameTitles = new ArrayList<>(tableProp.size());
        for (Object columnObject : tableProp) {
            Map column = (Map)columnObject;
            String column_name = TypeUtils.getMapValueString(column, "column_name");
            String column_default_name = TypeUtils.getMapValueString(column, "column_default_name");
            String columnStr = TypeUtils.getMapValueString(column, "column");
            // Header text is column_name, else column_default_name, else the column key.
            if (StringUtils.isNotEmpty(column_name))
                renameTitles.add(column_name);
            else if (StringUtils.isNotEmpty(column_default_name))
                renameTitles.add(column_default_name);
            else
                renameTitles.add(columnStr);
        }

        // 标题行
        cellData.add(renameTitles.toArray(new String[tableProp.size()]));

        // 遍历数据行
        for (Object rowItem : array) {
            Map row = (Map)rowItem;
            // Null rows are skipped; a key absent from a row yields an empty string, while a key
            // mapped to null stays null and prints empty later.
            if (row == null)
                continue;
            List<Object> cellVals = new ArrayList<>(tableProp.size());
            for (Object columnObject : tableProp) {
                Map column = (Map)columnObject;
                String columnName = TypeUtils.getMapValueString(column, "column");
                if (row.containsKey(columnName))
                    cellVals.add(row.get(columnName));
                else
                    cellVals.add("");
            }
            cellData.add(cellVals.toArray());
        }

        return cellData;
    }
}
