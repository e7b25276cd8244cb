package kd.fi.bcm.business.convert.ctx;

import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.enums.ChangewayEnum;
import kd.fi.bcm.common.enums.ExchangeEnum;

/**
 * What a currency conversion runs on: model, scenario, currencies, the cells to read (scope,
 * dimensions, measures, fixed members), how accounts and change types convert (cached as they are
 * read), and the converted values collected for saving.
 */
public interface ICvtContext {

    SimpleVo getModelVo();

    SimpleVo getScenarioVo();

    SimpleVo getSrcCurrencyVo();

    /**
     * The currency being converted into; switchCvtCurrencyVo changes what this returns from then
     * on.
     */
    SimpleVo getCvtCurrencyVo();

    /** Converts into another currency from now on. */
    void switchCvtCurrencyVo(SimpleVo cvtCurrency);

    BaseData getBaseData();

    String getProcess();

    String getRealOrgNum();

    String getConvertAudittrial();

    String[] getExchangeTypeFilter();

    /** Dimension number and members the conversion reads. */
    PairList<String, String[]> getScopes();

    String[] getSelectDimKes();

    String[] getMeasures();

    /**
     * Dimensions fixed to one member for the whole conversion.
     */
    String[] getFixDims();

    /**
     * Dimension number to member number. CvtFactorParser fills a factor's columns from this map
     * wherever the factor itself fixes no member.
     */
    Map<String, String> getFixDim2MembNumber();

    boolean parallelConvert();

    boolean isNeedMonitorDataStatus();

    Object get(String key);

    ExchangeEnum getCvtExchangeOfAccount(String account);

    ChangewayEnum getChangeWayOfChangeType(String changeType);

    /** Drops the accounts whose way of converting is already known. */
    void removeHasQueryAccountCvtExchange(Set<String> accounts);

    void removeHasQueryChangeTypeChangeWay(Set<String> changeTypes);

    /**
     * Keeps each account's exchange type, so later removeHasQueryAccountCvtExchange calls leave
     * these accounts out.
     */
    void add2cacheAccountCvtExchange(Map<String, ExchangeEnum> accountExchange);

    void add2CacheChangeTypeChangeWay(Map<String, ChangewayEnum> changeTypeWay);

    /** A converted cell: its members and value. */
    void addSaveValPair(Pair<String[], ?> cell);
}
