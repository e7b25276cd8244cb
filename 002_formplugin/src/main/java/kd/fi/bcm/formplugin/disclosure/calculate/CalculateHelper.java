/*
 * Turns module configuration and raw source rows into chart calculators, filtered datasets and
 * unit-scaled numbers. calInstance picks a calculator subclass from the module's "type".
 * createAlgoDataSet turns row maps into an Algo DataSet whose number-key columns are BigDecimal
 * and whose other columns are String, and whereByFilter narrows that dataset with one where clause
 * per filter. convertValueToDecimal and getNumberFormatCode read the same data pattern object
 * (unit, decimal, numbertype, thousandth, currencysign), and getDataFormart supplies defaults for
 * it. The dataResult methods and getDataError build the success, failure and error-message values
 * passed back to callers.
 */
package kd.fi.bcm.formplugin.disclosure.calculate;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.disclosure.enums.DataPatternEnum;
import kd.fi.bcm.business.disclosure.enums.ModuleEnum;
import kd.fi.bcm.business.disclosure.model.DatasetFilterItem;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureJsonHelper;

import org.apache.commons.collections4.CollectionUtils;

public class CalculateHelper {
    public static final String DATASETTYPE_SINGLE = "1";
    public static final String DATASETTYPE_MULTIROW = "2";
    public static final String DATASETTYPE_MULTI = "3";
    /**
     * Key under which a calculator's result map carries an error message; getDataError reports
     * only when this key is present.
     */
    public static final String ERROR_MSG = "errorMsg";
    public static final String SINGLE_VALUE = "singleValue";

    /**
     * Returns the calculator for the module's "type". Pie and doughnut share PieCalculate, the
     * combined line-and-column types use LineColumnarCalculate, and the remaining bar, column,
     * line and area types use ColumnarCalculate. Report section, TOC, report info and any
     * unmatched type return null, so callers must handle a null result.
     */
    public static AbstractCalculate calInstance(Long dmModelId, Object sourceData, JSONObject moduleProperties, List<DatasetFilterItem> filterItems) {
        AbstractCalculate calculateObj = null;
        try {
            String moduleType = moduleProperties.getString("type");
            if (ModuleEnum.VAR.getType().equals(moduleType)) {
                calculateObj = new VarCalculate(dmModelId, sourceData, moduleProperties, filterItems);
            } else if (ModuleEnum.PIE.getType().equals(moduleType) || ModuleEnum.DOUGHNUT.getType().equals(moduleType)) {
                calculateObj = new PieCalculate(dmModelId, sourceData, moduleProperties, filterItems);
            } else if (ModuleEnum.TABLE.getType().equals(moduleType)) {
                calculateObj = new ListCalculate(dmModelId, sourceData, moduleProperties, filterItems);
            } else if (ModuleEnum.REPORT_SECTION.getType().equals(moduleType) || ModuleEnum.TOC.getType().equals(moduleType) || ModuleEnum.REPORT_INFO.getType().equals(moduleType)) {
                // do nothing
            } else if (ModuleEnum.LINE_STACKED_COLUMNAR.getType().equals(moduleType) || ModuleEnum.LINE_CLUSTERED_COLUMNAR.getType().equals(moduleType)) {
                calculateObj = new LineColumnarCalculate(dmModelId, sourceData, moduleProperties, filterItems);
            } else if (ModuleEnum.STACKED_COLUMNAR.getType().equals(moduleType) || ModuleEnum.STACKED_BAR.getType().equals(moduleType) || ModuleEnum.CLUSTERED_BAR.getType().equals(moduleType) || ModuleEnum.CLUSTERED_COLUMNAR.getType().equals(moduleType) || ModuleEnum.LINE.getType().equals(moduleType) || ModuleEnum.AREA.getType().equals(moduleType)) {
                calculateObj = new ColumnarCalculate(dmModelId, sourceData, moduleProperties, filterItems);
            }
            return calculateObj;
        } catch (Exception e) {
            // Any exception from reading the type or from a constructor, including one caused by a
            // null moduleProperties, is rethrown here as a KDBizException with a localized
            // message.
            throw new KDBizException(ResManager.loadKDString("创建可视化对象实例失败。", "CalculateHelper_0", "fi-bcm-business", new Object[0]));
        }
    }

    /**
     * Builds an in-memory Algo DataSet from row maps. Example: the rows [{name:"A", amt:5}] with
     * numberKeys {amt} give the columns name (String) and amt (BigDecimal) and one row ["A", 5].
     * Empty data gives a dataset with no columns and no rows.
     */
    public static DataSet createAlgoDataSet(List<Map<String, Object>> data, Set<String> numberKeys) {
        List<String> columnList = null;
        if (CollectionUtils.isNotEmpty(data)) {
            // The first row alone sets which columns exist and their order. Later rows are read by
            // these keys, so a key missing from a later row becomes null and a key absent from the
            // first row is dropped.
            columnList = new ArrayList<>(data.get(0).keySet());
        } else {
            columnList = new ArrayList<>();
        }
        List<DataType> typeList = new ArrayList<>(columnList.size());
        for (String column : columnList) {
            // A null numberKeys makes every column a String.
            if (Objects.nonNull(numberKeys) && numberKeys.contains(column)) {
                typeList.add(DataType.BigDecimalType);
            } else {
                typeList.add(DataType.StringType);
            }
        }
        Collection<Object[]> coll = new ArrayList<>(data.size());
        Object[] tempData;

        for (Map<String, Object> map : data) {
            tempData = new Object[columnList.size()];
            for (int i = 0; i < columnList.size(); i++) {
                tempData[i] = map.get(columnList.get(i));
            }
            coll.add(tempData);
        }
        final String[] columns = columnList.toArray(new String[columnList.size()]);
        final DataType[] dataTypes = typeList.toArray(new DataType[typeList.size()]);
        final RowMeta rowMeta = RowMetaFactory.createRowMeta(columns, dataTypes);
        final CollectionInput inputs = new CollectionInput(rowMeta, coll);
        // The Algo instance is named after this class, and the single CollectionInput holds the
        // rows in column order.
        return Algo.create(CalculateHelper.class.getName()).createDataSet(new Input[]{inputs});
    }

    /**
     * Older variant that reads the same filter fields from DynamicObject rows ("dimensionnumber",
     * "membernumber", "condition", "value") and builds the same expressions as the
     * DatasetFilterItem overload.
     */
    @Deprecated
    public static DataSet whereByFilter(DataSet dataSet, DynamicObjectCollection datasetfilter, Set<String> numberKeys) {
        if (CollectionUtils.isEmpty(datasetfilter)) {
            return dataSet;
        }
        for (DynamicObject filter : datasetfilter) {
            String filterName = filter.getString("dimensionnumber");
            String filterValue = filter.getString("membernumber");
            String condition = filter.getString("condition");
            String value = filter.getString("value");
            String realValue = null;
            if (Objects.nonNull(numberKeys) && numberKeys.contains(filterName)) {
                realValue = value;
            } else {
                realValue = "'" + filterValue + "'";
            }
            if (Objects.equals("is null", condition) || Objects.equals("is not null", condition)) {
                realValue = "";
                condition = " " + condition;
            }
            dataSet = dataSet.where(filterName + condition + realValue);
        }
        return dataSet;
    }
    /**
     * Applies each filter as a separate where call on the previous result, so the filters combine
     * with AND; an empty or null list returns the dataset unchanged. The expression joins the
     * column, the condition text and the operand with no spaces: a String column "entity" with
     * condition "=" and member "E01" gives entity='E01'.
     */
    public static DataSet whereByFilter(DataSet dataSet, List<DatasetFilterItem> datasetfilter, Set<String> numberKeys) {
        if (CollectionUtils.isEmpty(datasetfilter)) {
            return dataSet;
        }
        for (DatasetFilterItem filter : datasetfilter) {
            String filterName = filter.getDimensionNumber();
            String filterValue = filter.getMemberNumber();
            String condition = filter.getCondition();
            String value = filter.getValue();
            String realValue = null;
            // A numeric column takes the raw value field unquoted, as in amt>100; any other column
            // is compared against the quoted member number instead of the value field.
            if (Objects.nonNull(numberKeys) && numberKeys.contains(filterName)) {
                realValue = value;
            } else {
                realValue = "'" + filterValue + "'";
            }
            // Null tests drop the operand and need a leading space, which gives entity is null
            // rather than entityis null.
            if (Objects.equals("is null", condition) || Objects.equals("is not null", condition)) {
                realValue = "";
                condition = " " + condition;
            }
            dataSet = dataSet.where(filterName + condition + realValue);
        }
        return dataSet;
    }

    /**
     * Divides the amount by ratio, then rounds half-up to scale places. For example, 12345.678
     * with ratio 1000 and scale 2 gives 12.345678, which rounds to 12.35. A null amount gives zero
     * at the requested scale.
     */
    public static BigDecimal yuanToOther(BigDecimal amount, int ratio, int scale) {
        if (amount == null) {
            return BigDecimal.ZERO.setScale(scale);
        }
        // BigDecimal.divide without a MathContext needs an exact quotient. A zero ratio, or one
        // that gives a non-terminating decimal such as 3, throws ArithmeticException.
        BigDecimal result = amount.divide(new BigDecimal(ratio));
        result = result.setScale(scale, BigDecimal.ROUND_HALF_UP);
        return result;
    }

    /**
     * Null or empty text counts as zero; any other text must parse as a BigDecimal or
     * NumberFormatException is thrown.
     */
    private static BigDecimal yuanToOther(String amount, int ratio, int scale) {
        if (StringUtils.isEmpty(amount)) {
            return BigDecimal.ZERO.setScale(scale);
        }
        return yuanToOther(new BigDecimal(amount), ratio, scale);
    }

    /**
     * Converts a numeric string using the data pattern. With no pattern, the value is parsed
     * unscaled. Otherwise the unit chooses the divisor (YUAN when unit is empty) and decimal sets
     * the scale, which defaults to 2.
     */
    public static BigDecimal convertValueToDecimal(String value, JSONObject dataPattern) {
        if (Objects.isNull(dataPattern) || dataPattern.isEmpty()) {
            return new BigDecimal(value);
        }
        DataPatternEnum pattern;
        String unit = dataPattern.getString("unit");
        if (StringUtils.isEmpty(unit)) {
            pattern = DataPatternEnum.YUAN;
        } else {
            pattern = DataPatternEnum.getDataPatternByType(unit);
        }
        String decimal = dataPattern.getString("decimal");
        if (StringUtils.isEmpty(decimal)) {
            decimal = "2";
        }
        String numbertype = dataPattern.getString("numbertype");
        // Percent values (numbertype "3") are never unit-scaled and keep two more places. With
        // decimal "1", the value 0.12345 becomes 0.123, which keeps one decimal place when
        // expressed as a percentage (12.3).
        if (Objects.equals("3", numbertype)) {
            decimal = Integer.toString(Integer.parseInt(decimal) + 2);
            pattern = DataPatternEnum.YUAN;
        }
        return yuanToOther(value, pattern.getRatio(), Integer.parseInt(decimal));
    }

    /**
     * 根据数值格式返回format值
     *
     * @param dataPattern 数据格式配置
     */
    public static String getNumberFormatCode(JSONObject dataPattern) {
        // Builds a number format pattern from "0", followed by a dot and one zero per decimal
        // place, or no dot when decimal is 0. Decimal defaults to 2 and numbertype to "1".
        // Example: decimal 2, thousandth true, numbertype "2" and currencysign "$" give $#,##0.00.
        int decimal = StringUtils.isNotEmpty(dataPattern.getString("decimal")) ? dataPattern.getInteger("decimal") : 2;
        // The Boolean is unboxed, so the pattern must contain "thousandth".
        boolean thousandth = dataPattern.getBoolean("thousandth");//千分符
        String currencysign = StringUtils.isNotEmpty(dataPattern.getString("currencysign")) ? dataPattern.getString("currencysign") : "";
        String numbertype = StringUtils.isNotEmpty(dataPattern.getString("numbertype")) ? dataPattern.getString("numbertype") : "1";
        //format 字符串
        String formatCode = "0";
        if (decimal > 0) {
            StringBuilder s = new StringBuilder(".");
            for (int i = 0; i < decimal; i++) {
                s.append("0");
            }
            formatCode = formatCode + s;
        }
        // The grouping prefix applies only to types "1" and "2"; the currency sign applies only to
        // "2".
        if ((Objects.equals("1", numbertype) || Objects.equals("2", numbertype)) && thousandth) {
            formatCode = "#,##" + formatCode;
        }
        if (Objects.equals("2", numbertype) && StringUtils.isNotEmpty(currencysign)) {
            formatCode = currencysign + formatCode;
        }
        // Type "3" only appends "%", so decimal 1 gives 0.0% with no grouping or currency sign.
        if (Objects.equals("3", numbertype)) {
            formatCode = formatCode + "%";
        }
        return formatCode;
    }

    /**
     * Fetches the data pattern from properties by the two node names through DisclosureJsonHelper.
     * The default pattern it supplies has decimal "2" and numbertype "1", the same fallbacks
     * getNumberFormatCode uses.
     */
    public static JSONObject getDataFormart(JSONObject properties, String firstNodeName, String secondNodeName) {
        JSONObject defaultVal = new JSONObject();
        defaultVal.put("unit", "1");
        defaultVal.put("thousandth", false);
        defaultVal.put("currencysign", "");
        defaultVal.put("decimal", "2");
        defaultVal.put("numbertype", "1");

        return DisclosureJsonHelper.getJsonObject(properties, firstNodeName, secondNodeName, defaultVal);
    }

    /**
     * Success envelope: code "0000", the payload under "data" and message "success".
     */
    public static JSONObject dataResultSuccess(Object data) {
        JSONObject dataResult = new JSONObject();
        dataResult.put("code", "0000");
        dataResult.put("data", data);
        dataResult.put("message", "success");
        return dataResult;
    }

    /**
     * Failure envelope: code "0001", null data and the given message.
     */
    public static JSONObject dataResultFail(String msg) {
        JSONObject dataResult = new JSONObject();
        dataResult.put("code", "0001");
        dataResult.put("data", null);
        dataResult.put("message", msg);
        return dataResult;
    }

    /**
     * Prefixes the module name to the stored error, as in "Chart1:no data". It returns null when
     * the map holds no error, so null means no error; dataMap itself must not be null.
     */
    public static String getDataError(String moduleName, Map<String, Object> dataMap) {
        if (dataMap.containsKey(CalculateHelper.ERROR_MSG)) {
            return moduleName + ":" + dataMap.get(CalculateHelper.ERROR_MSG);
        } else {
            return null;
        }
    }
}
