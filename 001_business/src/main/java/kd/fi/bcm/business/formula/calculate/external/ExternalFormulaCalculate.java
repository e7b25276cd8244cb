/*
 * Sends a list of external formulas to a remote calculation service in one dispatch and writes
 * each returned result back onto its formula. execCalculate first evaluates binary-expression
 * parameters locally, collects each formula's UUID and formatted parameters, and adds the common
 * parameters built from the context by collectCommonParams and its set helpers. It then dispatches
 * and looks up each formula's result by UUID. The helpers read the name of
 * originalFormulas.get(0), inherited from the base class, so they expect at least one formula. A
 * result is read one way when the context marks multi-member (batch) calculation and another way
 * otherwise.
 */
package kd.fi.bcm.business.formula.calculate.external;

import com.google.common.collect.HashMultimap;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.dispatch.DispatchParams;
import kd.fi.bcm.business.formula.dispatch.FormulaDispatchServiceHelper;
import kd.fi.bcm.business.formula.model.external.ExternalFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.fel.exception.EvalException;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;

import org.apache.commons.lang.math.NumberUtils;

/**
 * @description 外部公式服务计算类
 */
public class ExternalFormulaCalculate extends AbstractCalculate<ExternalFormula> {


    @Override
    protected void execCalculate(List<ExternalFormula> formulas) {

        // An empty list throws IndexOutOfBoundsException here. The first formula's name names the
        // whole dispatch, so every formula in the list is treated as that one kind.
        final String formulaName = formulas.get(0).getName();

        DispatchParams params = new DispatchParams(formulaName);

        formulas.forEach(f -> {
            for(ParamItem item: f.getParamList()) {
                // A binary-operation parameter is evaluated here and fixed into its item before
                // formatParam runs, so the service receives a computed value instead of an
                // expression.
                if(item.getParam() instanceof BinaryOperationExpr) {
                    Object va = this.getFelEngine().calculate(item.getParam().toString());
                    item.fixParam(va);
                }
            }
            //获取uuid-params
            params.addFormulaParam(f.getUUID(), f.formatParam());
        });

        // isBatch is passed as false whatever IS_CALC_COLLECT holds, so setCurrency and setPeriod
        // decide only from the formula name.
        params.addCommonParam(collectCommonParams(_ctx, false));
        params.addRefParam((Map) _ctx.getProperty(ICalContext.IS_CALC_COLLECT_REF_PARAM));
        params.setFloatParam((Map) _ctx.getProperty(ICalContext.IS_CALC_COLLECT_FLOAT_PARAM));
        // The "commonAssistDim" property must hold a Guava HashMultimap or null; any other type
        // throws ClassCastException.
        params.addCommonAssistDim((HashMultimap) _ctx.getProperty("commonAssistDim"));

        log.startWatch();

        // An absent flag counts as single (non-batch) mode in the dispatch below and in the result
        // handling.
        Boolean isBatchCalc = (Boolean)_ctx.getProperty(ICalContext.IS_CALC_COLLECT);

        Map<String, Object> result = FormulaDispatchServiceHelper.dispatchCalculate2MService(params.getFormulaName(), params.toJson(), isBatchCalc == null ? false : isBatchCalc);

        // An absent template shows as a single space in the log line.
        String templateNum = (String) _ctx.getProperty("template") == null ? " " : (String) _ctx.getProperty("template");

        log.info(String.format("%s entity's template %s calculate [%d] formula [%s],spend time", _ctx.getOrg(), templateNum, formulas.size(), formulaName));

        // When this flag is true, a type -2 result in single mode becomes a log message instead of
        // an error value.
        Boolean openLevel = (Boolean)_ctx.getProperty("calErrorLogLevel");

        // A null result map leaves every formula's value as it was.
        if (result != null) {
            formulas.forEach(f -> {
                Map<String, Object> v = (Map<String, Object>) result.get(f.getUUID());

                //设置value
                if(isBatchCalc != null && isBatchCalc) {
                    // In batch mode a formula missing from the result gets an EvalException as its
                    // value, not null.
                    if(v == null) {
                        f.setValue(new EvalException("externalFormula calculate fail: result value is null."));
                    } else {
                        // Only a Boolean true under "success" counts as success. An "index" that
                        // is not an Integer leaves the float parameter index unset.
                        if(v.get("success") != null && (Boolean) v.get("success")) {
                            f.setValue(v.get("v"));
                            Object index = v.get("index");
                            if(index instanceof Integer) {
                                f.setFloatParamIndex((Integer) index);
                            }
                        } else {
                            // The message is built by string concatenation, so a missing "failmsg"
                            // gives the text "null".
                            f.setValue(new EvalException(v.get("failmsg") + ""));
                        }
                    }
                } else {
                    // In single mode a formula missing from the result gets null.
                    if(v == null) {
                        f.setValue(null);
                    } else {
                        Object type = v.get("type");
                        Object value = v.get("v");
                        // type is parsed from its toString, so a non-numeric type throws
                        // NumberFormatException. Example: type -2 with the flag true sets a log
                        // message and leaves the value; type -2 with the flag off, or type -1,
                        // becomes an EvalException; any other type, or none, stores "v".
                        if (openLevel != null && openLevel && null != type
                                && Integer.parseInt(type.toString()) == -2) {
                            f.setLogMsg(value + "");
                        } else if (null != type
                                && (Integer.parseInt(type.toString()) == -1 || Integer.parseInt(type.toString()) == -2)) {
                            f.setValue(new EvalException(value + ""));
                        } else {
                            f.setValue(v.get("v"));
                        }
                    }
                }
            });
        }


    }


    /**
     * setScopePeriod runs before setPeriod because setPeriod may remove or replace "scopePeriod".
     * The puts after the helpers replace any value under the same key, and each is made even when
     * its value is null, so "currency" is present even when setCurrency returns early.
     */
    public Map<String, Object> collectCommonParams(ICalContext _ctx, Boolean isBatch) {
        Map<String, Object> commParams = new HashMap<>();

        setOrg(commParams, _ctx);
        setCurrency(commParams, _ctx, isBatch);
        setFy(commParams, _ctx);
        setScopePeriod(commParams, _ctx);
        setPeriod(commParams, _ctx, isBatch);
        setCommonDimension(commParams, _ctx);

        commParams.put("accountreclass", _ctx.getProperty("accountreclass"));
        commParams.put("model", _ctx.getCubeNumber());
        commParams.put("scenario", _ctx.getScenario());
        commParams.put("currency", _ctx.getCurrency());
        return commParams;
    }

    /**
     * 计算的期间范围
     */
    private void setScopePeriod(Map<String, Object> commParams, ICalContext _ctx) {
        String period = _ctx.getPeriod();
        // Only period numbers containing "Q_Q" or "HF" get a range; any other period leaves
        // "scopePeriod" unset.
        if (StringUtils.isNotEmpty(period) && (period.contains("Q_Q") || period.contains("HF"))) {
            if(StringUtils.isEmpty(_ctx.getCubeNumber()))
                return;
            QFilter modelFilter = new QFilter("model.number", "=", _ctx.getCubeNumber());
            QFilter periodnumber = new QFilter("number", "=", _ctx.getPeriod());

            DynamicObject periodObj = BusinessDataServiceHelper.loadSingleFromCache("bcm_periodmembertree",
                    "expmonth, effmonth", new QFilter[] {periodnumber, modelFilter});
            // The range is stored as an int array holding the effective month, then the expiry
            // month of the period member.
            int[] scopePeriod = new int[2];
            scopePeriod[0] = periodObj.getInt("effmonth");
            scopePeriod[1] = periodObj.getInt("expmonth");
            commParams.put("scopePeriod", scopePeriod);
        }
    }

    /**
     * org单独处理，acct/acctcf公式设置了deleteOrg时不传org
     */
    private void setOrg(Map<String, Object> commParams, ICalContext _ctx) {
        String org = _ctx.getOrg();
        // For acct or acctcf with "deleteOrg" true and a non-empty org, the method returns before
        // any "org" key is put.
        if (StringUtils.isNotEmpty(org) && ("acct".equalsIgnoreCase(originalFormulas.get(0).getName())
                || "acctcf".equalsIgnoreCase(originalFormulas.get(0).getName()))) {
            if(_ctx.getProperty("deleteOrg") != null && (Boolean)_ctx.getProperty("deleteOrg"))
                return;
        }

        // Without a cube number there is no model to look up, so the org is passed unmapped.
        if(StringUtils.isEmpty(_ctx.getCubeNumber())) {
            commParams.put("org", org);
            return;
        }

        Long modelId = MemberReader.findModelIdByNum(_ctx.getCubeNumber());
        Long entityDimId = MemberReader.getDimensionIdByNum(modelId, "Entity");
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("bcmdim", "=", entityDimId);

        DynamicObject[] memberDims = BusinessDataServiceHelper.load("bcm_membermapentity",
                "id, bcmdim, bcmdim.membermodel, bcmmember, assttype, asstmember, model", qFilter.toArray());

        // The first Entity mapping row whose bcmmember equals the org, with case counting,
        // replaces it with asstmember. With no match the org is kept.
        for(DynamicObject memberDim: memberDims) {
            if(memberDim.getString("bcmmember").equals(org)) {
                org = memberDim.getString("asstmember");
                break;
            }
        }

        commParams.put("org", org);
    }

    /**
     * fy替换
     */
    private void setFy(Map<String, Object> commParams, ICalContext _ctx) {

        String fy = _ctx.getYear();
        if (StringUtils.isNotEmpty(fy)) {
            // The first two characters are dropped and the rest is parsed: a year "FY2024" gives
            // 2024. A non-numeric tail throws NumberFormatException.
            commParams.put("fy", Integer.parseInt(fy.substring(2)));
        }
    }

    /**
     * period替换，取月数值
     */
    private void setPeriod(Map<String, Object> commParams, ICalContext _ctx, Boolean isBatch) {
        String period = _ctx.getPeriod();
        // The unmodified period is kept because period may be rewritten below, and the mapping
        // lookup matches on the original.
        final String orignPeriod = _ctx.getPeriod();
        // 替换期间 变价期间计算的期间有时可能是Q1这种非标准期间且需要运行期间区间取数，此时传标准期间数值进行报表期间替换使用
        if (StringUtils.isNotEmpty(period)) {
            if((isBatch || "acct".equalsIgnoreCase(originalFormulas.get(0).getName())
                    || "acctcf".equalsIgnoreCase(originalFormulas.get(0).getName())
                    || "acctage".equalsIgnoreCase(originalFormulas.get(0).getName())) &&
                    (period.contains("Q_Q") || period.contains("HF")) && StringUtils.isNotEmpty(_ctx.getCubeNumber())) {
                QFilter modelFilter = new QFilter("model.number", "=", _ctx.getCubeNumber());
                QFilter periodnumber = new QFilter("number", "=", _ctx.getPeriod());
                DynamicObject periodObj = BusinessDataServiceHelper.loadSingleFromCache("bcm_periodmembertree",
                        "id, expmonth", new QFilter[] {periodnumber, modelFilter});
                // 季度、半年期间取截止月份
                period = "M_M" + (Integer.parseInt(periodObj.getString("expmonth")) < 10 ? ("0" + periodObj.getString("expmonth"))
                        : periodObj.getString("expmonth"));
            }

            // A non-standard period is sent as 0 with no "period_type". "original_period" holds
            // the period after any rewrite above.
            if(PeriodUtils.isStandardPeriod(period)) {
                commParams.put("period", PeriodUtils.trans2IntPeriod(period));
                commParams.put("period_type", PeriodUtils.getPeriodType(period));
            } else
                commParams.put("period", 0);
            commParams.put("original_period", period);

            // Without a cube number, mapping and dates are skipped and only the values set above
            // are sent.
            if(StringUtils.isEmpty(_ctx.getCubeNumber())) return;

            Long modelId = MemberReader.findModelIdByNum(_ctx.getCubeNumber());
            Long periodDimId = MemberReader.getDimensionIdByNum(modelId, "Period");
            QFilter qFilter = new QFilter("model", "=", modelId);
            qFilter.and("bcmdim", "=", periodDimId);

            DynamicObject[] memberDims = BusinessDataServiceHelper.load("bcm_membermapentity",
                    "id, bcmdim, bcmdim.membermodel, bcmmember, assttype, asstmember, model", qFilter.toArray());
            for (DynamicObject memberDim : memberDims) {
                // The match on the original period ignores case, and the break means the first
                // matching Period row wins.
                if(memberDim.getString("bcmmember").equalsIgnoreCase(orignPeriod) && memberDim.getString("bcmdim.membermodel").equals("bcm_periodmembertree")) {
                    String period_ = memberDim.getString("asstmember");
                    // 非自定义取报表期间维度映射时，后面是数字期间如"01";
                    // 兼容取报表期间维度不做期间映射是存"f7_xxx_mdm:yyyyMM"的成员id情况
                    if (NumberUtils.isNumber(period_)) {
                        // A numeric mapping such as "01" gives 1, replacing the period and
                        // dropping any range set by setScopePeriod.
                        commParams.put("period", Integer.parseInt(period_));
                        commParams.remove("scopePeriod");
                    } else {
                        // The first callback replaces the range with a String pair and sets
                        // "isAdjustPeriod". The second stores the period as a String and drops the
                        // range, so "period" may be an Integer or a String.
                        DataCollectUtil.dealScopePeriodByCommonDim(period_, null, periodList -> {
                            String[] scopePeriod = new String[2];
                            scopePeriod[0] = periodList.get(0);
                            scopePeriod[1] = periodList.get(1);
                            commParams.put("scopePeriod", scopePeriod);
                            commParams.put("isAdjustPeriod", true);

                        }, periodStr -> {
                            commParams.put("period", periodStr);
                            commParams.remove("scopePeriod");

                        });
                    }
                    break;
                }
            }

            if(StringUtils.isEmpty(_ctx.getYear()) || StringUtils.isEmpty(_ctx.getCubeNumber()))
                return;

            // Dates come from the period after any rewrite, for example "M_M06", not the original.
            // Each end is sent only when non-null.
            Date[] startAndEndDate = PeriodUtils.calcStartAndEndDate(modelId, _ctx.getYear(), period);
            if(startAndEndDate[0] != null)
                commParams.put("startDate", PeriodUtils.formatDate(startAndEndDate[0]));
            if(startAndEndDate[1] != null)
                commParams.put("endDate", PeriodUtils.formatDate(startAndEndDate[1]));
        }
    }

    /**
     * 多成员计算或acct公式时不在此设置币别
     */
    private void setCurrency(Map<String, Object> commParams, ICalContext _ctx, Boolean isBatch) {
        // Only acct is skipped here; acctcf still gets a non-empty currency from this helper.
        if(isBatch || "acct".equalsIgnoreCase(originalFormulas.get(0).getName())) {
            return;
        }
        String currency = _ctx.getCurrency();
        if (StringUtils.isNotEmpty(currency)) {
            commParams.put("currency", currency);
        }
    }

    /**
     * Does nothing, so formulas reach execCalculate without extra preparation from this class.
     */
    @Override
    protected void initFormula() {

    }

    /**
     * A non-empty common dimension is sent only for acct and acctcf.
     */
    private void setCommonDimension(Map<String, Object> commParams, ICalContext _ctx) {
        String commonDimension = _ctx.getCommonDimension();
        if (StringUtils.isNotEmpty(commonDimension) && ("acct".equalsIgnoreCase(originalFormulas.get(0).getName())
                || "acctcf".equalsIgnoreCase(originalFormulas.get(0).getName()))) {
            commParams.put("commondimension", commonDimension);
        }
    }

}
