/*
 * Evaluates a dataset that yields one value from its single configuration row. getFormulaMap must
 * run first: it loads the row into dyn and, for model-backed source types, builds the formula map
 * through modelHandler. getResult then reads the same row, fills missing parameters, checks
 * permission and evaluates the formula in a CalculateService.
 */
package kd.fi.bcm.business.faranalysis.dataset;

import com.google.common.collect.Lists;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.disclosure.enums.DataSrcTypeEnum;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;

/**
 * @description 直接取值
 */
public class SingleValueDataSet implements IDataSet {

    private Long dataSetId;
    private CalculateService service;
    private DynamicObject dyn;
    private DataSrcTypeEnum type;

    public SingleValueDataSet(Long dataSetId, boolean isWithName) {
        this.dataSetId = dataSetId;
        // The service gets a context whose six arguments are all "0".
        ICalContext ctx = new CalContext("0", "0", "0", "0", "0", "0");
        service = new CalculateService(ctx);
    }

    @Override
    public void setHasAllDim(Set<String> hasAllDim) {

    }

    @Override
    public Map<Long, String> getFormulaMap() {
        // Only one row per dataset id is read, through queryOne.
        QFilter qfilter = new QFilter("dataset", "=", dataSetId);
        //目前默认就一个
        DynamicObject dyn = QueryServiceHelper
                .queryOne("fidm_dataset_single", "datasrctype,datasrcid," +
                                "extendsmodelid,extendsmodelnumber,expression,value,defvalue,orderby,groupby,top,dataset.id,asc",
                        new QFilter[]{qfilter});
        // Kept so getResult can read the source type, default value and source id again later.
        this.dyn = dyn;
        String dataSrcType = this.dyn.getString("datasrctype");
        type = DataSrcTypeEnum.getByType(dataSrcType);
        // Only the merge, current and report model types produce a formula map; any other type
        // returns null.
        switch (type) {
            case MERGE_MODEL:
            case CURRENT_MODEL:
            case RPT_MODEL:
                return modelHandler(Lists.newArrayList(dyn));
        }
        return null;
    }

    @Override
    public Object getResult(Map<Long, String> formulaMap) {
        // Depends on dyn having been set by getFormulaMap; the type is recomputed from that row.
        String dataSrcType = dyn.getString("datasrctype");
        type = DataSrcTypeEnum.getByType(dataSrcType);
        switch (type) {
            case MERGE_MODEL:
            case CURRENT_MODEL:
            case RPT_MODEL:
                // Looks up this dataset's own formula in the map by its id.
                return getResult(formulaMap.get(dataSetId));
        }
        return null;
    }


    /**
     * @description 得到计算结果
     */
    private Object getResult(String formula) {
        formula = fillMissedParams(type, formula, dyn.getString("defvalue"), dyn.getLong("datasrcid"));
        // A failed permission check returns the string "NaN" instead of a value, and no
        // calculation runs.
        if (!checkPerm(formula, dyn.getLong("datasrcid"))) {
            return "NaN";
        }
        // The expression is registered under cell key "A1", the batch is computed, and then its
        // value is read back.
        ExpressStatus expressStatus = service.addCalculateExpress4Book(formula, "A1");
        service.batchCalculate();
        Object value = service.evalExpress(expressStatus);
        // Calculation errors come back as a returned KDException value and are rethrown here.
        if (value instanceof KDException) {
            throw (KDException) value;
        }
        return value;
    }
}
