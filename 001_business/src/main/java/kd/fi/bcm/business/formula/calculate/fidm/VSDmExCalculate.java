/*
 * Computes multi-row values for formulas from an extended data model, with each formula receiving
 * a list of row maps. execCalculate groups the formulas and hands each group to caculateExtValue.
 * For every formula in the group, that method builds dimension filters, resolves the field and
 * type mappings of its model and extended group, queries the detail rows and fills them back under
 * the formula's key. updatebyVs stores the left and right lists as a multi-row pair and reads
 * grouping, ordering, sort direction and row limit from parameters 4 to 7. Parameters 0 to 3 hold
 * the model, extended model, dimensions and measures, as the index overrides return.
 */
package kd.fi.bcm.business.formula.calculate.fidm;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.disclosure.DataSetExtService;
import kd.fi.bcm.business.extdata.ExtFieldMappedService;
import kd.fi.bcm.business.extdata.sql.EDColumn;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.formula.model.fidm.FidmExtCommonFormula;
import kd.fi.bcm.business.formula.model.fidm.VSDmExFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * @Description 锁定DM维度多行数据取值
 */
public class VSDmExCalculate extends AbstractFidmExtCalculate<VSDmExFormula> {

    /**
     * Parameter position of the comma-separated group-by list; positions 5 to 7 give the order-by
     * list, the sort direction and the optional row limit.
     */
    private static final int GROUP_INDEX = 4;

    private static final int ORDER_INDEX = 5;

    private static final int ASC_INDEX = 6;

    private static final int TOP_INDEX = 7;


    /**
     * 计算入口，按分组逐组计算
     * @param formulas  待计算的公式对象
     */
    @Override
    protected void execCalculate(List formulas) {
        if (formulas.isEmpty()) {
            return;
        }
        Map<ParamItem, List<VSDmExFormula>> formulaGroup = groupFormulas(formulas);
        if (formulaGroup.size() == 0 ){
            return;
        }
        formulaGroup.entrySet().forEach(model->caculateExtValue(model.getValue()));

    }

    /**
     * The short-number map of the group's first formula is used for every formula in the group,
     * while the model, extended group and field mappings are resolved again per formula.
     */
    private void caculateExtValue(List<VSDmExFormula> formulas) {
        //获取模型和自定义维度与短号的关系
        VSDmExFormula common = formulas.get(0);
        Map<String,String> shortNumber2Num = common.getShortNumber2Num();

        DataSetExtService extService = new DataSetExtService();
        // 填充公式结果
        for (VSDmExFormula formula : formulas) {
            //获取自定义维度
            Set<String> userdifinenumbers = extService.getUserDimNumbers(formula.getModel().p1);
            ExtFieldMappedService mapService = new ExtFieldMappedService(formula.getModel().p1,formula.getExtGroup().p1);
            Map<String, String> userdefinedims = mapService.getDimsFieldMapped(userdifinenumbers.toArray(new String[0]));

            //构建维度过滤条件
            HashMultimap<String,String> dim2MembMap = getSqlFilterDims(formula, shortNumber2Num, getParam(formula, getDimsIndex()),userdefinedims);

            //获取列的字段映射
            Map<String,String> fieldMappedForCols = mapService.getColsFieldMapped(formula.getExtfields());

            Map<String,String> fieldMappedForTypes = extService.getColsTypeMapped(formula.getExtfields(),formula.getModel().p1,formula.getExtGroup().p1);

            // Columns whose mapped type is "cal" are parsed as BigDecimal when rows are read;
            // every other column is kept as a string.
            Map<String,String> fieldcals = extService.getFieldsByType(fieldMappedForCols,fieldMappedForTypes,"cal");

            // 过滤掉全列取数的维度
            TreeMap<String, Collection<String>> kvMap = new TreeMap<>();
            Map<String, String[]> dimFilter = new HashMap<>();
            dim2MembMap.asMap().forEach((k, v) -> {
                if (!formula.getNumbersAllCols().contains(k)) {
                    kvMap.put(k, v);
                }
            });
            kvMap.forEach((k, v) -> dimFilter.put(k, v.toArray(new String[0])));

            // Built once before the rows are read, so every row gets the same process and
            // audit-trail values.
            Map<String, String> selectMap = selectHandler(dim2MembMap);

            // 构建明细查询sql，并查询相关数据
            EDResultSet edResultSet = getEdResultSet(extService, formula, dim2MembMap, dimFilter);
            List<Map<String, Object>> result =  Lists.newArrayListWithCapacity(edResultSet.getRows().length);
            edResultSet.iteratorRows(row -> {
                HashMap<String, Object> map = Maps.newLinkedHashMapWithExpectedSize(
                        row.getMetaData().getColMetaDatas().size());
                List<EDColumn> colMetaDatas = row.getMetaData().getColMetaDatas();
                for (EDColumn column :colMetaDatas) {
                    String mdName = column.getMdName();
                    if (fieldcals.containsKey(mdName)) {
                        String value = row.getString(mdName);
                        // Values in exponent notation have trailing zeros stripped; plain values
                        // keep the scale they were written with, so "1.50" stays at two decimals.
                        if (value.contains("E") || value.contains("e")) {
                            map.put(mdName,new BigDecimal(value).stripTrailingZeros());
                        } else {
                            map.put(mdName, new BigDecimal(value));
                        }
                        continue;
                    }
                    // 过程和审计线索维度取过滤条件中的成员，其余取查询结果
                    String res1 = selectMap.getOrDefault(mdName, row.getString(mdName));
                    map.put(mdName, res1);
                }
                result.add(map);
            });

            Map<String,List<Map<String,Object>>> res = new HashMap<>(1);
            res.put(formula.getKey(), result);
            formula.fillMResult(res);
        }
    }

    /**
     * Picks the first member of the process set and of the audit-trail set. HashMultimap sets have
     * no defined order, so with several members any one may be picked. Each set needs at least one
     * member, or the array access fails.
     */
    private static Map<String, String> selectHandler(HashMultimap<String, String> dim2MembMap) {
        Map<String,String> map = Maps.newHashMapWithExpectedSize(2);
        String process = dim2MembMap.get(DimTypesEnum.PROCESS.getNumber()).toArray(new String[0])[0];
        String auditTrial = dim2MembMap.get(DimTypesEnum.AUDITTRIAL.getNumber()).toArray(new String[0])[0];
        map.put(DimTypesEnum.PROCESS.getNumber(),process);
        map.put(DimTypesEnum.AUDITTRIAL.getNumber(),auditTrial);
        return map;
    }

    /**
     * Splits the parameter at the given position on commas and keeps the items that are either a
     * known short number or a field of the extended model. An empty parameter gives an empty
     * array, and blank items such as the middle of "a,,b" are skipped.
     */
    private String[] getValidateMembers(FidmExtCommonFormula f,Map<String ,String>shortNumber2Num,int index) {
        List<String> list = new ArrayList<>(8);
        String dimAndMembers = getParam(f, index);
        if (StringUtils.isEmpty(dimAndMembers)) {
            return list.toArray(new String[0]);
        }
        String[] dim2MemArr = dimAndMembers.split(",");
        String extnumber = getParam(f, getExtModelIndex());
        QFilter extmodelFilter =new QFilter("number","=",extnumber).and("model.shownumber","=",getParam(f, getModelIndex()));
        // The extended model is matched by its number in parameter 1 and the model's show number
        // in parameter 0, and its id scopes the field lookups below.
        DynamicObject extmodel = QueryServiceHelper.queryOne("bcm_extendsmodel", "id", new QFilter[]{extmodelFilter});
        for (String item : dim2MemArr) {
            if (!StringUtils.isEmpty(item)) {
                // Short numbers are compared in upper case, but the item is kept as written; each
                // item that is not a short number costs one more query.
                if (shortNumber2Num.containsKey(item.toUpperCase(Locale.ENGLISH))) {
                    list.add(item);
                } else {
                    QFilter fieldFilter =new QFilter("extmodelid","=",extmodel.getLong("id")).and("extfield.number","=",item);
                    DynamicObject fieldCol = QueryServiceHelper.queryOne("bcm_extmodelfield", "extfield,extfield.number", new QFilter[]{fieldFilter});
                    if (!Objects.isNull(fieldCol)) {
                        list.add(item);
                    }
                }
            }
        }
        return list.toArray(new String[0]);
    }

    @Override
    int getModelIndex() {
        return 0;
    }

    @Override
    int getExtModelIndex() {
        return 1;
    }

    @Override
    void updatebyVs(FidmExtCommonFormula f, List<String> left, List<String> right) {
        f.setMultiRow(new Pair(left.toArray(new String[0]),right.toArray(new String[0])));
        Map<String, String> shortNumber2Num = f.getShortNumber2Num();
        f.addGroupby(getValidateMembers(f, shortNumber2Num, GROUP_INDEX));
        f.addOrderby(getValidateMembers(f, shortNumber2Num, ORDER_INDEX));
        // The sort-direction parameter must hold an integer, since parseInt throws on an empty or
        // non-numeric value; the row limit is set only when its parameter is not empty.
        f.setAsc(Integer.parseInt(getParam(f, ASC_INDEX)));
        if (StringUtils.isNotEmpty(getParam(f, TOP_INDEX))) {
            f.setTop(Integer.parseInt(getParam(f, TOP_INDEX)));
        }
    }

    @Override
    int getDimsIndex() {
        return 2;
    }

    @Override
    int getMeasuresIndex() {
        return 3;
    }

}
