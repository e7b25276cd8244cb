/*
 * Defines the contract for a calculation context: the selected year, period, org, scenario,
 * currency and their ids, a generic property store, and optional slots for providers, formula
 * handles and result handles. The string constants are keys for getProperty and setProperty. For
 * example, ExternalFormulaCalculate reads IS_CALC_COLLECT as a Boolean and the two parameter keys
 * as maps. The default methods make the optional slots opt-in: their setters discard the value and
 * their getters return null unless an implementation overrides them, as AbstractCalContext does.
 */
package kd.fi.bcm.business.formula.calculate.ctx;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.IExternalDataProvider;
import kd.fi.bcm.business.formula.calculate.INestDataProvider;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.IFormulaHandle;
import kd.fi.bcm.business.formula.model.value.ICollectResultHandle;
import kd.fi.bcm.business.formula.model.value.ICollectStableResultHandle;

/**
 * @description 计算上下文主接口
 */
public interface ICalContext {

    /**
     * The constants from here on are property-map keys or prefixes, not values, and should be used
     * with setProperty and getProperty.
     */
    public final static String PREX_ORG = "org";
    public final static String PREX_PERIOD = "period";
    public final static String PREX_YEAR = "year";
    public final static String PREX_CURRENCY = "currency";
    public final static String PREX_SCENARIO = "scenario";
    public final static String SCENARIO_ID = "scenarioId";
    public final static String ORG_ID = "orgId";
    public final static String MODEL_ID = "modelId";
    public final static String YEAR_ID = "yearId";
    public final static String PERIOD_ID = "periodId";
    public final static String CURRENCY_ID = "currencyId";
    public final static String PROCESS = "process";
    /*公共维度 */
    public final static String COMMON_DIMENSION = "commondimension";
    public final static String PROCESS_LIST = "processlist";
    /**
     * A field declared in an interface is implicitly public static final, so this one HashMap is
     * shared by every context instance and every implementation. Only the reference is final; its
     * contents can change.
     */
    public HashMap<String, RateModel> rateModel = new HashMap<>(8);
    public final static String BP_NUMBER_2_ID = "bp_Number2Id";
    public final static String EC_CURRENCY = "ecCurrency";
    public final static String PC_CURRENCY = "pcCurrency";
    public final static String IS_CALC_COLLECT = "is_calc_collect"; // 计算方式是否为多成员计算
    public final static String IS_CALC_COLLECT_SINGLE = "is_calc_collect_single"; // 多成员计算中单条计算标记
    public final static String IS_CALC_COLLECT_REF_PARAM = "is_calc_collect_ref_param"; // 多成员计算中参照参数
    public final static String IS_CALC_COLLECT_FLOAT_PARAM = "is_calc_collect_float_param"; // 多成员计算中浮动参数

    public String getCubeNumber();

    public String getYear();

    public String getPeriod();

    public String getOrg();

    public String getScenario();

    public String getCurrency();

    public String getCommonDimension();

    public void setCommonDimension(String commonDimension);

    public Long getModelId();

    public Long getYearId();

    public Long getPeriodId();

    public Long getOrgId();

    public Long getScenarioId();

    public Long getCurrencyId();

    /**
     * T is inferred from the caller's target type, with no check against the stored value's real
     * class.
     */
    public <T> T getProperty(String key);

    public <T> void setProperty(String key, T val);

    public void removeProperty(String key);

    public CalculateService getCalculateService();


    /**
     * By default a context keeps no nest provider: the setter below ignores its argument and this
     * returns null.
     */
    default public INestDataProvider getNestDataProvider() {
        return null;
    }

    default public void setNestDataProvider(INestDataProvider ndp) {
    }


    /**
     * Like the nest provider, the external provider is kept only by implementations that override
     * both methods.
     */
    default public IExternalDataProvider getExternalDataProvider() {
        return null;
    }

    default public void setExternalDataProvider(IExternalDataProvider ndp) {
    }

    default public void setFormulaHandle(IFormulaHandle handle) {
    }

    default public IFormulaHandle getFormulaHandle() {
        return null;
    }

    List<String> getProcessList();

    public void setProcessList(List<String> processList);

    public String getProcess();

    public void setProcess(String process);

    public Map<String, Long> getBpNumber2Id();

    public void setBpNumber2Id(Map<String, Long> bpNumber2Id);

    /**
     * Implementations decide what counts as filled; the interface gives no default.
     */
    public boolean isFilled();

    default public void setDefaultParamHandle(IFormulaHandle handle) {
    }

    default public IFormulaHandle getDefaultParamHandle() {
        return null;
    }

    /**
     * Returns false unless an implementation overrides it.
     */
    default boolean isFromInvest() {
        return false;
    }

    default public void setCollectResultHandle(ICollectResultHandle handle) {
    }

    default public ICollectResultHandle getCollectResultHandle() {
        return null;
    }

    default public void setCollectStableResultHandle(ICollectStableResultHandle handle) {
    }

    default public ICollectStableResultHandle getCollectStableResultHandle() {
        return null;
    }

    default public void setCheckFormulaHandle(Predicate<IFormula> predicate) {
    }

    /**
     * The raw Predicate return type lets an override return Predicate<IFormula>. Callers that go
     * through the interface get a raw type, so test accepts any Object without a compile-time
     * check.
     */
    default public Predicate getCheckFormulaHandle() {
        return null;
    }
}
