/*
 * Declares the context that a check run reads from and writes into. It covers feature flags such
 * as multi-rule results, sorting, own-company-only and batch comparison, along with model,
 * dimension, field and measure metadata. It also covers entity, parent and currency lookups, and
 * template rules keyed by formula type. Scopes are added one at a time with addScope and read back
 * together through getScopes. Several entries have setters, so the parent map, entity currencies,
 * org status, check result and execute type can be replaced after the context exists; putProperty
 * and getProperty add an open, string-keyed store for anything else.
 */
package kd.fi.bcm.business.check;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.check.model.key.CheckTmpl;
import kd.fi.bcm.business.check.model.key.EntityKey;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;

/**
 * 主要提供 模型、维度、公式、模板、数据、报表等的信息
 */
public interface ICheckContext {

    /**
     * 是否支持校验结果多公式
     * @return
     */
    boolean isSpptMultRule();

    /**
     * 是否支持排序
     * @return
     */
    boolean isSpptDataSort();

    /** 
     * 是否支持只检查本单位
     * @return
     */
    boolean isSpptMyCompany();

    /**
     * 是否支持批量比对
     * @return
     */
    boolean isBatchDiff();

    /**
     * 返回筛选的校验报表Id
     * @return Ids
     */
    Set<Long> getCheckRecordIds();
    /**
     * 模型信息
     * 
     * @return 模型的id和number
     */
    Pair<Long, String> getModel();

    /**
     * 所有用来查询出字段
     * 
     * @return
     */
    String[] getSelectField();

    /**
     * 指标字段
     * 
     * @return
     */
    String[] getMeasures();

    /**
     * 范围
     * <li>key - 范围类型
     * <li>val - <left - 范围用到的维度 , right - 范围 >
     */
    void addScope(String key, Pair<String, String[]> val);

    /**
     * 获取所有范围
     * @return
     */
    Collection<Pair<String, String[]>> getScopes();

    /**
     * 获取所有维度
     * 
     * @return
     */
    List<String> getAllDims();

    /**
     * 获取所有自定义维度
     * 
     * @return
     */
    List<String> getUserDefineDims();

    /**
     * 加载当前校验参数
     */
    CheckParam getCheckParam();

    /**
     * 自定义维度number映射到id
     * 
     * @return
     */
    Map<String, String> getUserDefineNumberMap();

    Map<String, String> getFieldMapped();

    /**
     * 单体报表维度
     * 
     * @return
     */
    Tuple<Long, String, String> getEntity();
    
	/**
	 * 返回当前主体的本位币
	 */
	String getCurrencyNumber();

    /**
     * 是否单体报表
     * 
     * @return
     */
    boolean isCompany();

    /**
     * 获取所有parent
     * 
     * @return
     */
    Map<EntityKey, Pair<Long, String>> getParentMap();

    /**
     * Setter paired with getParentMap, so the parent map is writable through the interface.
     */
    void setParentMap(Map<EntityKey, Pair<Long, String>> parentMap);

    /**
     * 获取模板规则
     * 
     * @return key 公式类型
     */
    Map<String, List<CheckTmpl>> getCheckTmplMap();

    /**
     * 获取维度编号对应的维度ID
     *
     * @return key 维度编号；value：维度ID
     */
    Map<String, Long> getAllDimNumberIdMapped();

    /**
     * Pairs with getAllDimNumberIdMapped but with key and value types swapped: Long keys, String
     * values.
     */
    Map<Long, String> getAllDimIdNumberMapped();


    /**
     * 获取维度下本币
     * @return
     */
    Map<String, String> getEntCurrencyMapped();

    /**
     * Writable counterpart of getEntCurrencyMapped.
     */
    void setEntCurrencyMapped(Map<String, String> entCurrencyMapped);

    boolean isNeedMonitorDataStatus();

    /**
     * Writable counterpart of isNeedMonitorDataStatus.
     */
    void setNeedMonitorDataStatus(boolean needMonitorDataStatus);

    /**
     * 获取叶子节点主体
     */
    Set<String> getLeafEntitySet();

    /**
     * 获取非叶子节点主体
     */
    Set<String> getUnLeafEntitySet();

    boolean isAvailable();
    
    Map<String, Boolean> getOrgStatus();

    /**
     * Writable counterpart of getOrgStatus, keyed by String with a Boolean per key.
     */
    void setOrgStatus(Map<String, Boolean> orgStatus);

    /**
     * 获取校验结果
     */
    CheckResult getCheckResult();

    /**
     * 放入属性值
     */
    <T> void putProperty(String prop, T val); 

    <T> T getProperty(String prop);

    boolean isIncludeADJ();

    Set<String> getAdjEntitySet();

    Set<String> getNoMerge();

    /**
     * Lets the result returned by getCheckResult be replaced.
     */
    void setCheckResult(CheckResult checkResult);

    Set<String> getSrptUnLeafEntitySet();

    Set<String> getCsteUnLeafEntitySet();
    
    /**
     * 获取非叶子节点的主体id
     */
    Set<Long> getUnLeafEntityIds();

    /**
     * Held as a plain String; the interface declares no set of allowed values.
     */
    String getCheckExecuteType();

    void setCheckExecuteType(String checkExecuteType);

    /**
     * Returned as an int; the interface places no bound on it.
     */
    int getBatchSize();

    /**
     * Keyed by String, with Long and String pairs as values, the same value shape that getModel
     * and getParentMap use.
     */
    Map<String, Pair<Long, String>> getSortedOrgByChangeType();
    
    /**
     * 跨组根据主体条件分组大小
     * @return
     */
    int getCheckJNGroupSize();
    
}
