/*
 * Evaluates a multi-value data set whose items, stored as fidm_dataset_multivalue rows, either
 * reference a single-value data set directly (formulatype "1") or hold an arithmetic formula over
 * other data set numbers. getFormulaMap gathers the single-value data set ids, both the direct
 * ones and those named as variables inside formulas, and turns their rows into formula strings
 * through modelHandler. getResult batch-evaluates those strings, stores each value under its data
 * set number, returns the direct references under their item numbers, and then evaluates the
 * formula items against the stored values. getFormulaMap has to run before getResult, because it
 * fills numberMap, singleNumberMap and idNumberMap, which getResult reads.
 */
package kd.fi.bcm.business.faranalysis.dataset;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.convertor.calculate.CalculateEngine;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.common.util.NumberUtils;
import kd.fi.bcm.fel.exception.EvalException;
import kd.fi.bcm.fel.parser.FelNode;
import kd.fi.bcm.fel.parser.VarAstNode;

/**
 * describe: 多值数据集服务类
 */
public class MultipleValueDataSet implements IDataSet {
    private Long dataSetId;
    private CalculateService service;
    /**
     * Maps the reference text (formulatext) of a direct single-value item to that item's own
     * number.
     */
    private Map<String, String> singleNumberMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * Maps a formula item's number to its formula text; it is rebuilt on each getSingleDataSetId
     * call.
     */
    private Map<String, String> numberMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * Maps a single-value data set id to its data set number, so results and errors can be
     * reported by number.
     */
    private Map<Long, String> idNumberMap = Maps.newHashMapWithExpectedSize(16);
    private Long dataSetModelId;
    /**
     * Holds computed values keyed by single-value data set number; calculate also reads it as the
     * variable source for formula items.
     */
    private Map<String, Object> valueMap = Maps.newHashMapWithExpectedSize(16);

    public MultipleValueDataSet(Long dataSetId, Long modelId, boolean isWithName) {
        this.dataSetId = dataSetId;
        this.dataSetModelId = modelId;
        ICalContext ctx = new CalContext("0", "0", "0", "0", "0", "0");
        // One calculation service is kept for both parsing item formulas and the batch evaluation
        // in getResult.
        this.service = new CalculateService(ctx);
    }

    @Override
    public Map<Long, String> getFormulaMap() {
        Map<Long, String> returnMap = Maps.newHashMapWithExpectedSize(16);
        // Must run first, because it refills numberMap, which the formula scan on the next line
        // reads.
        Set<Long> singleIds = this.getSingleDataSetId();
        // 若引用了单值运算的数据,获取id
        this.getSingleDataSetIdFormFormula(singleIds);
        if (CollectionUtils.isEmpty(singleIds)) {
            return returnMap;
        }
        String selectIds = "datasrctype,datasrcid,extendsmodelid,extendsmodelnumber,expression,value,defvalue,orderby,groupby,top,dataset.id,dataset.number,asc";
        List<DynamicObject> singleDys = QueryServiceHelper.query("fidm_dataset_single", selectIds,
                new QFilter[]{new QFilter("id", "in", singleIds)});
        singleDys.forEach(dy -> {
            idNumberMap.put(dy.getLong("dataset.id"), dy.getString("dataset.number"));
        });
        returnMap.putAll(this.modelHandler(singleDys));
        return returnMap;
    }

    /**
     * Every formula item is parsed, and its variable names that are not numeric and not already a
     * direct reference text are looked up as single-value data sets of this model. For example, if
     * "A+B" finds only A, the count 1 does not match 2 and an exception is thrown.
     */
    private void getSingleDataSetIdFormFormula(Set<Long> singleIds) {
        Set<String> allNumbers = Sets.newHashSetWithExpectedSize(16);
        for (Map.Entry<String, String> entry : numberMap.entrySet()) {
            FelNode node = service.getCalculateEngine().getBigfel().parse(entry.getValue());
            getVarsFormNode(node, allNumbers);
        }
        Set<String> needNumbers = allNumbers.stream().filter(number -> !NumberUtils.isNumber(number) && !singleNumberMap.containsKey(number))
                .collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(needNumbers)) {
            return;
        }
        QFilter filter = new QFilter("dataset.number", "in", needNumbers).and(new QFilter("datasrcid", "=", dataSetModelId));
        DynamicObjectCollection singleDys = QueryServiceHelper.query("fidm_dataset_single", "id", new QFilter[]{filter});
        if (CollectionUtils.isEmpty(singleDys) || !Objects.equals(needNumbers.size(), singleDys.size())) {
            throw new KDBizException(ResManager.loadKDString("存在无法解析单值数据集编码。", "MultipleValueDataSet1", "fi-bcm-business", new Object[0]));
        }
        // The stream yields the ids of the matching single-value rows, which are added to the
        // caller's set.
        singleIds.addAll((Collection<Long>) singleDys.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet()));
    }

    /**
     * 获取单值数据的ID
     *
     * @return
     */
    private Set<Long> getSingleDataSetId() {
        QFilter qfilter = new QFilter("dataset", "=", dataSetId);
        String selectPro = "id,single,number,formulatype,formulatext,dataset,dataset.discmodel.id,dataset.discmodel.modelsourcetype";
        DynamicObjectCollection dys = QueryServiceHelper.query("fidm_dataset_multivalue", selectPro,
                new QFilter[]{qfilter});
        Set<Long> singleIds = Sets.newHashSetWithExpectedSize(dys.size());
        numberMap = Maps.newHashMapWithExpectedSize(dys.size());
        for (DynamicObject dy : dys) {
            // Formulatype "1" marks a direct reference: its single id is collected and its
            // reference text is recorded against the item number.
            if (Objects.equals("1", dy.get("formulatype"))) {
                singleIds.add(dy.getLong("single"));
                singleNumberMap.put(dy.getString("formulatext"), dy.getString("number"));
            } else {
                numberMap.put(dy.getString("number"), dy.getString("formulatext"));
            }
        }
        return singleIds;
    }

    /**
     * Depth-first walk that collects the text of every variable node into the shared result set,
     * so the addAll of the returned set adds nothing new.
     */
    private Set<String> getVarsFormNode(FelNode node, Set<String> result) {
        if (!Objects.isNull(node) && node instanceof VarAstNode) {
            result.add(node.getText());
        }
        if (!Objects.isNull(node) && !Objects.isNull(node.getChildren())) {
            for (FelNode s : node.getChildren()) {
                result.addAll(getVarsFormNode(s, result));
            }
        }
        return result;
    }

    @Override
    public Object getResult(Map<Long, String> formulaMap) {
        // Each formula is registered against cell "A1" and its status is kept under the id's
        // string form. Permission is checked against the data set's model, and a formula without
        // permission is still calculated, but its value is later replaced.
        Set<Long> noPermIds = Sets.newHashSetWithExpectedSize(16);
        Map<String, ExpressStatus> es = Maps.newHashMapWithExpectedSize(formulaMap.size());
        for (Map.Entry<Long, String> entry : formulaMap.entrySet()) {
            ExpressStatus status = service.addCalculateExpress4Book(entry.getValue(), "A1");
            es.put(entry.getKey().toString(), status);
            if (!checkPerm(entry.getValue(), dataSetModelId)) {
                noPermIds.add(entry.getKey());
            }
        }

        // The whole batch is calculated once, and evalExpress then reads each status. An Exception
        // value aborts with the data set number as a prefix, and a value without permission is
        // stored as "NaN".
        service.batchCalculate();
        for (Map.Entry<Long, String> entry : formulaMap.entrySet()) {
            Object value = service.evalExpress(es.get(entry.getKey().toString()));
            if (value instanceof Exception) {
                throw new KDBizException(idNumberMap.get(entry.getKey()) + " : " + ((Exception) value).getMessage());
            } else {
                if (noPermIds.contains(entry.getKey())) {
                    valueMap.put(idNumberMap.get(entry.getKey()), "NaN");
                } else {
                    valueMap.put(idNumberMap.get(entry.getKey()), value);
                }
            }
        }

        Map<Object, Object> returnMap = Maps.newHashMapWithExpectedSize(valueMap.size());
        // Only values whose data set number equals a direct reference text are returned, under the
        // item number; values reached only through formulas stay in valueMap for calculate.
        for (Map.Entry<String, Object> entry : valueMap.entrySet()) {
            String number = singleNumberMap.get(entry.getKey());
            if (StringUtils.isEmpty(number)) {
                continue;
            }
            returnMap.put(number, entry.getValue());
        }

        // 展开计算
        returnMap.putAll(calculate(!CollectionUtils.isEmpty(noPermIds)));
        return returnMap;

    }

    /**
     * A formula item is refused when any referenced value was denied permission. Otherwise each
     * item's formula is evaluated with its variables read from valueMap by data set number, and
     * evaluation errors become business exceptions.
     */
    private Map<String, Object> calculate(boolean exitNoPerm) {
        if (exitNoPerm && !numberMap.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("当前数据集存在无权成员。", "IDataSet_1", "fi-bcm-business", new Object[0]));
        }
        CalculateEngine engine = CalculateEngine.engine(valueMap::get);
        Map<String, Object> resultCals = Maps.newHashMapWithExpectedSize(16);
        try {
            for (Map.Entry<String, String> entry : numberMap.entrySet()) {
                Object value = engine.calculate(entry.getValue());
                resultCals.put(entry.getKey(), value);
            }
        } catch (EvalException e) {
            throw new KDBizException(e.getMessage());
        }
        return resultCals;
    }

    /**
     * Dimension information is not used by this data set.
     */
    @Override
    public void setHasAllDim(Set<String> hasAllDim) {
    }

}
