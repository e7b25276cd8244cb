/*
 * Everything here rests on getSingle, which returns the dataset's fidm_dataset_single row only
 * when the dataset's type is the multiple-row type, and null otherwise. getMoneyKeySet and
 * invokeDatasetFilterColumn both return empty collections in that case. invokeDatasetFilterColumn
 * lists the group-by columns first and then the amount columns, so each call queries the row
 * twice.
 */
package kd.fi.bcm.formplugin.disclosure.design;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.faranalysis.enums.DataSetTypeEnum;

/**
 * Columns of a ranking (type "2") dataset: its group-by dimensions, then the amount columns
 * (FMONEY, or one per member when the rows are pivoted on a dimension).
 */
public class ReportDatasetHelper {

    private static final String MONEY = "FMONEY";

    public static Set<String> getMoneyKeySet(Long dmModelId, Long datasetId) {
        // LinkedHashSet keeps the members in their stored order and drops repeats.
        Set<String> keys = new LinkedHashSet<>(4);
        DynamicObject single = getSingle(datasetId);
        if (single == null) {
            return keys;
        }
        // Pivoting needs both dimnum and membernum. A membernum of ["A","B"] gives the columns A
        // and B; otherwise the only column is FMONEY.
        if (StringUtils.isNotEmpty(single.getString("dimnum")) && StringUtils.isNotEmpty(single.getString("membernum"))) {
            keys.addAll(JSON.parseArray(single.getString("membernum"), String.class));
        } else {
            keys.add(MONEY);
        }
        return keys;
    }

    /**
     * The columns (number, name, col_type "1" for a dimension, "2" for an amount) the dataset's
     * rows can be filtered and shown by.
     */
    public static List<Map<String, Object>> invokeDatasetFilterColumn(Long dmModelId, Long datasetId) {
        List<Map<String, Object>> columns = new ArrayList<>(8);
        DynamicObject single = getSingle(datasetId);
        if (single == null) {
            return columns;
        }
        String groupBy = single.getString("groupby");
        if (StringUtils.isNotEmpty(groupBy)) {
            // Groupby is comma-separated and blank parts are skipped, so "Entity, ,Account" gives
            // Entity then Account.
            for (String dim : groupBy.split(",")) {
                if (!dim.trim().isEmpty()) {
                    columns.add(column(dim.trim(), "1"));
                }
            }
        }
        getMoneyKeySet(dmModelId, datasetId).forEach(key -> columns.add(column(key, "2")));
        return columns;
    }

    private static Map<String, Object> column(String number, String type) {
        Map<String, Object> column = new HashMap<>(4);
        column.put("number", number);
        // Name repeats the number; no display name is looked up.
        column.put("name", number);
        column.put("col_type", type);
        return column;
    }

    private static DynamicObject getSingle(Long datasetId) {
        return QueryServiceHelper.queryOne("fidm_dataset_single", "groupby,dimnum,membernum",
                new QFilter("dataset", "=", datasetId).and(new QFilter("dataset.type", "=", DataSetTypeEnum.MULTIPLE_ROW.getType())).toArray());
    }
}
