/*
 * Builds the display of a consistency-check formula result from a JSON result map with a left and
 * a right side, each holding a formula string and a value per factor. packageFormulaResult turns
 * one side's formula into a template with a #{factor} placeholder per factor, and adds one entry
 * of key, row id and text per factor to the caller's data list. packFormulaResult instead
 * substitutes the values straight into both formulas. getFormulaMap and getFormula pick the side
 * from the field key, and getResult supplies the row's stored result when there is no formula to
 * show.
 */
package kd.fi.bcm.business.chkcheck.util;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.list.column.TemplateTextItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.util.NumberUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 一致性检查列表显示公式详情数据设值工具
 *
 */
public class FormulaAnalyseUtil {
    protected static Log log = LogFactory.getLog(FormulaAnalyseUtil.class);

    /**
     * Parses resultMap on every call. A parse failure is only logged, which leaves both data and
     * the template untouched. Otherwise data receives one entry per distinct factor key matched in
     * the formula.
     */
    public static void packageFormulaResult(PackageDataEvent e, List<Map<String, Object>> data, String result, String resultMap, String fieldKey, TemplateTextItem templateTextItem) {
        try {
            Map<String, Object> allFormulaMap = (Map<String, Object>) JSONUtils.cast(resultMap, HashMap.class);
            String formula = getFormula(fieldKey, allFormulaMap);
            // A missing side map or a missing formula key also ends here as null, so the cell
            // falls back to the row's stored left or right result.
            if (StringUtils.isBlank(formula)) {
                templateTextItem.setTem(getResult(e, fieldKey));
                return;
            }
            Matcher matcher = ParamConstant.PATTERN_FORMULA.matcher(formula);
            // The factor keys found in the formula. Each factor is replaced where it was matched
            // below, so a key that extends another (e.g. "A10" vs "A1") stays whole.
            Set<String> treeSet = new TreeSet<>((s1, s2) -> s2.compareToIgnoreCase(s1));
            Set<String> negativeNumber = new HashSet<>();
            Map<String, Object> formulaMap = new HashMap<>(16);
            while (matcher.find()) {
                String group = matcher.group();
                treeSet.add(group);
                Object value = getFormulaMap(fieldKey, allFormulaMap).get(group);
                // Text values are stored already wrapped in double quotes and skip the negative
                // check.
                if (value instanceof String) {
                    formulaMap.put(group, String.format("\"%s\"", value));
                    continue;
                }
                // A null value turns into "null", which is not a number, so a missing factor is
                // never marked negative.
                String str = Objects.toString(value);
                if(NumberUtils.isNumber(str) && new BigDecimal(str).compareTo(BigDecimal.ZERO)<0) {
                    negativeNumber.add(group);
                }
                formulaMap.put(group, value);
            }
            // True when nothing but factors and whitespace is left after every match is removed,
            // e.g. a formula that is a single factor. A lone negative factor then gets no
            // parentheses.
            boolean onlyOneFactor = "".equals(formula.replaceAll(ParamConstant.PATTERN_FORMULA.pattern(), "").trim());
            StringBuffer sb = new StringBuffer();
            Matcher replacer = ParamConstant.PATTERN_FORMULA.matcher(formula);
            while (replacer.find()) {
                String s = replacer.group();
                // E.g. with A1 = -5 in "A1+A10", the template becomes "(#{A1})+#{A10}".
                // quoteReplacement stops any '$' or '\' in a factor from being read as a group
                // reference.
                String placeholder = negativeNumber.contains(s) && !onlyOneFactor ? String.format("(#{%s})", s) : String.format("#{%s}", s);
                replacer.appendReplacement(sb, Matcher.quoteReplacement(placeholder));
            }
            replacer.appendTail(sb);
            formula = sb.toString();
            templateTextItem.setTem(formula);
            // Set when any factor value is text, which decides below how missing factors are
            // filled.
            AtomicBoolean hasText = new AtomicBoolean(false);
            formulaMap.forEach((k1, v1) -> {
                if (!hasText.get() && treeSet.contains(k1) && v1 instanceof String) {
                    hasText.set(true);
                }
            });
            for (Map.Entry<String, Object> entry : formulaMap.entrySet()) {
                String k = entry.getKey();
                Object v = entry.getValue();
                // In a formula with text, a missing factor becomes an empty quoted string;
                // otherwise it becomes 0. Either way the row never shows a bare null.
                if (treeSet.contains(k) && v == null) {
                    if (hasText.get()) {
                        v = "\"\"";
                    } else {
                        v = "0";
                    }
                } else {
                    v = String.valueOf(v);
                }
                formulaMap.put(k, v);
                Map<String, Object> map = new HashMap<>(3);
                map.put("key", k);
                map.put("id", e.getRowData().getLong("id"));
                // Blank text falls back to the result argument. Every other value, quoted text
                // included, goes through NumberQuantileValueUtil.
                if (StringUtils.isBlank(Objects.toString(v))) {
                    map.put("text", result);
                } else {
                    map.put("text", NumberQuantileValueUtil.change2QuantileValue(Objects.toString(v)));
                }
                data.add(map);
            }
        } catch (IOException ioException) {
            log.error("resultmap json2object error!", ioException);
        }
    }


    @SDKMark
    public static Map<String, String> packFormulaResult(String resultMap) {
        Map<String, Object> allFormulaMap = null;
        try {
            allFormulaMap = (Map<String, Object>) JSONUtils.cast(resultMap, HashMap.class);
        } catch (IOException e) {
            return new HashMap<>();
        }

        Map<String, String> leftAndRightResultMap = new HashMap<>();

        if (allFormulaMap.containsKey("leftResultMap")) {
            Object lmap = allFormulaMap.get("leftResultMap");
            if (lmap instanceof Map) {
                Map<String, Object> lresultMap = (Map<String, Object>) lmap;
                if (lresultMap.containsKey("leftformula")) {

                    String leftFormula = Objects.toString(lresultMap.get("leftformula"));

                    Matcher matcher = ParamConstant.PATTERN_FORMULA.matcher(leftFormula);
                    // Reverse case-insensitive order visits a key before any key that is its
                    // prefix, so "A10" is replaced before "A1" and is not split by it. Keys that
                    // differ only in letter case are kept once.
                    Set<String> treeSet = new TreeSet<>((s1, s2) -> s2.compareToIgnoreCase(s1));
                    while (matcher.find()) {
                        treeSet.add(matcher.group());
                    }
                    // As in packageFormulaResult, a formula made of one factor leaves a negative
                    // value unbracketed.
                    boolean onlyOneFactor = "".equals(leftFormula.replaceAll(ParamConstant.PATTERN_FORMULA.pattern(), "").trim());
                    String leftResult =  leftFormula;
                    for (String key : treeSet) {
                        Object result = lresultMap.get(key);
                        // A factor with no value is shown as zero formatted by
                        // NumberQuantileValueUtil. Other values are inserted as their plain
                        // string.
                        if (result == null) {
                            leftResult =  leftResult.replace(key, NumberQuantileValueUtil.change2QuantileValue(BCMConstant.Zero.toString()));
                            continue;
                        }
                        // E.g. "A1+A10" with A1 = -5 and A10 = 3: A10 is replaced first, giving
                        // "A1+3", then A1 gives "(-5)+3".
                        if (!onlyOneFactor && NumberUtils.isNegativeNumber(Objects.toString(result))) {
                            leftResult =  leftResult.replace(key, String.format("(%s)", result));
                            continue;
                        }
                        leftResult =  leftResult.replace(key, Objects.toString(result));
                    }
                    leftAndRightResultMap.put("left", leftResult);
                }
            }

        }

        if (allFormulaMap.containsKey("rightResultMap")) {
            Object lmap = allFormulaMap.get("rightResultMap");
            if (lmap instanceof Map) {
                Map<String, Object> rresultMap = (Map<String, Object>) lmap;
                if (rresultMap.containsKey("rightformula")) {

                    String rightFormula = Objects.toString(rresultMap.get("rightformula"));

                    // The same substitution as on the left side, applied to the right formula and
                    // its values.
                    Matcher matcher = ParamConstant.PATTERN_FORMULA.matcher(rightFormula);
                    Set<String> treeSet = new TreeSet<>((s1, s2) -> s2.compareToIgnoreCase(s1));
                    while (matcher.find()) {
                        treeSet.add(matcher.group());
                    }
                    boolean onlyOneFactor = "".equals(rightFormula.replaceAll(ParamConstant.PATTERN_FORMULA.pattern(), "").trim());
                    String rightResult = rightFormula;
                    for (String key : treeSet) {
                        Object result = rresultMap.get(key);
                        if (result == null) {
                            rightResult =  rightResult.replace(key, NumberQuantileValueUtil.change2QuantileValue(BCMConstant.Zero.toString()));
                            continue;
                        }
                        if (!onlyOneFactor && NumberUtils.isNegativeNumber(Objects.toString(result))) {
                            rightResult =  rightResult.replace(key, String.format("(%s)", result));
                            continue;
                        }
                        rightResult = rightResult.replace(key, Objects.toString(result));
                    }
                    leftAndRightResultMap.put("right", rightResult);

                }
            }

        }
        return leftAndRightResultMap;
    }

    private static String getFormula(String fieldKey, Map<String, Object> allFormulaMap) {
        Map<String, Object> formulaMap = getFormulaMap(fieldKey, allFormulaMap);
        if (formulaMap == null) {
            return null;
        }
        // Any field key other than leftresultcol reads the right side.
        if ("leftresultcol".equals(fieldKey)) {
            return formulaMap.containsKey("leftformula") ? Objects.toString(formulaMap.get("leftformula")) : null;
        } else {
            return formulaMap.containsKey("rightformula") ? Objects.toString(formulaMap.get("rightformula")) : null;
        }
    }

    private static Map<String, Object> getFormulaMap(String fieldKey, Map<String, Object> allFormulaMap) {
        if ("leftresultcol".equals(fieldKey)) {
            return (Map<String, Object>) allFormulaMap.get("leftResultMap");
        } else {
            return (Map<String, Object>) allFormulaMap.get("rightResultMap");
        }
    }

    /**
     * Uses the same left/right choice as getFormulaMap, reading the row's full formula column
     * instead.
     */
    public static String getFullFormula(PackageDataEvent e, String fieldKey) {
        if (fieldKey.equals("leftresultcol")) {
            return e.getRowData().getString("fulllformula");
        } else {
            return e.getRowData().getString("fullrformula");
        }
    }

    public static String getResult(PackageDataEvent e, String fieldKey) {
        if (fieldKey.equals("leftresultcol")) {
            return e.getRowData().getString("leftresult");
        } else {
            return e.getRowData().getString("rightresult");
        }
    }

}
