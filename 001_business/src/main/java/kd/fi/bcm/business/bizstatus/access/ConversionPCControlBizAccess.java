/*
 * Decides whether a cell combination is locked for currency-conversion control and reports it
 * under the PCControl status code. When the fixed dimensions include entity, scenario, year,
 * period, currency and change type, doPrePareData works out the lock once for that fixed
 * combination. It stores the outcome in isCache and isLock, and calls stopPreData when the
 * combination is locked. doCheckSingle then reports locked for every combination without further
 * lookups. Otherwise each combination is resolved on its own. Both paths read the entity's
 * auto-convert setting and pass it to getLockStatus, which applies the process, audit-trail,
 * change-type and currency rules.
 */
package kd.fi.bcm.business.bizstatus.access;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;

import org.apache.commons.math3.util.Pair;

//币种转换
public class ConversionPCControlBizAccess extends AbstractBizStatusAccess {

    /**
     * 前置数据缓存过
     */
    private Boolean isCache = false;
    
    /**
     * 前置数据， 判断是否要锁定
     */
    private Boolean isLock = false;

    /**
     * 构造方法
     *
     * @param ctx BizStatus上下文
     */
    public ConversionPCControlBizAccess(BizStatusContext ctx) {
        super(ctx);
    }

    /**
     * Only the fixed dimensions are read here, and comb below is the fixed-dimension map itself.
     * If process or audit trail isn't fixed, getLockStatus gets null for them and returns false,
     * so no lock is cached.
     */
    @Override
    protected void doPrePareData() {
        // All six must be fixed; if any is missing, isCache stays false and doCheckSingle resolves
        // each combination itself.
        if (! getFixDimension().containsKey(DimTypesEnum.ENTITY.getNumber()) ||
                !getFixDimension().containsKey(DimTypesEnum.SCENARIO.getNumber()) ||
                !getFixDimension().containsKey(DimTypesEnum.YEAR.getNumber()) ||
                !getFixDimension().containsKey(DimTypesEnum.PERIOD.getNumber()) ||
                !getFixDimension().containsKey(DimTypesEnum.CURRENCY.getNumber()) ||
                !getFixDimension().containsKey(DimTypesEnum.CHANGETYPE.getNumber())) {
            //不符合条件的组合，不预取数据
            return;
        }
        IDNumberTreeNode org = getMember(DimTypesEnum.ENTITY.getNumber(), getFixDimension().get(DimTypesEnum.ENTITY.getNumber()));
        IDNumberTreeNode scene = getMember(DimTypesEnum.SCENARIO.getNumber(), getFixDimension().get(DimTypesEnum.SCENARIO.getNumber()));
        IDNumberTreeNode year =  getMember(DimTypesEnum.YEAR.getNumber(), getFixDimension().get(DimTypesEnum.YEAR.getNumber()));
        IDNumberTreeNode period =  getMember(DimTypesEnum.PERIOD.getNumber(), getFixDimension().get(DimTypesEnum.PERIOD.getNumber()));
        String currencyNum = getFixDimension().get(DimTypesEnum.CURRENCY.getNumber());
        Map<String, String> comb = getFixDimension();
        
        // Set before the lookups; doCheckSingle short-circuits only when isLock is also true, so a
        // cached "unlocked" still falls through to per-combination checks.
        isCache = true;
        
        BaseData baseData = new BaseData(Long.valueOf(getModelId()), scene, year, period);
        boolean isAutoConvert = ExchangeQueryHelper.getAutoConvertByOrg(baseData, SimpleVo.newOne(org));
        isLock = getLockStatus(isAutoConvert, org.getId(), currencyNum, comb);
        
        // A lock on the fixed dimensions already decides every combination, so the rest of the
        // pre-fetch can stop.
        if (isLock) {
            //锁定, 提前退出
            stopPreData();
        }
    }


    @Override
    protected boolean doCheckSingle(Map<String, String> comb) {
        // Only a cached lock is reused. A cached false is not, because dimensions outside the
        // fixed set, such as process or audit trail, can still lock an individual combination.
        if (isCache && isLock) {
            //有数据
            return isLock;
        }
        
        //没数据，从原来取值
        IDNumberTreeNode org = getMember(DimTypesEnum.ENTITY.getNumber(), comb.get(DimTypesEnum.ENTITY.getNumber()));
        IDNumberTreeNode scene = getMember(DimTypesEnum.SCENARIO.getNumber(), comb.get(DimTypesEnum.SCENARIO.getNumber()));
        IDNumberTreeNode year = getMember(DimTypesEnum.YEAR.getNumber(), comb.get(DimTypesEnum.YEAR.getNumber()));
        IDNumberTreeNode period = getMember(DimTypesEnum.PERIOD.getNumber(), comb.get(DimTypesEnum.PERIOD.getNumber()));
        String currencyNum = comb.get(DimTypesEnum.CURRENCY.getNumber());
        
        // Same auto-convert lookup as doPrePareData, but built from this combination's members.
        BaseData baseData = new BaseData(Long.valueOf(getModelId()), scene, year, period);
        boolean isAutoConvert = ExchangeQueryHelper.getAutoConvertByOrg(baseData, SimpleVo.newOne(org));
        return getLockStatus(isAutoConvert, org.getId(), currencyNum, comb);
    }

    /**
     * 是否锁定
     *
     * @return 返回校验结果
     */
    private Boolean getLockStatus(Boolean isAutoConvert, Long orgId, String currencyNum, Map<String, String> comb) {
        // Auto-convert entities follow the currency and change-type rules below. Other entities
        // are locked only when the translated currency matches the entity's own currency and
        // checkEcLock holds.
        if (isAutoConvert) {
            if (StringUtils.isEmpty(currencyNum)) {
                return false;
            }
            // First is the entity's own currency, second is its parent's, as built by
            // getCurrencyNumberDynaByOrgId.
            Pair<String, String> queryResult = getCurrencyNumberDynaByOrgId(orgId);
            String parentC = queryResult.getSecond();
            String selfC = queryResult.getFirst();
            // 变动类型、流程、币种、往来对象
            String changeType = null;
            String process = null;
            String currency = null;
            String audittrial = "";
            // When comb is null, process stays null, so the null check below returns false.
            if (comb != null) {
                changeType = comb.get(DimTypesEnum.CHANGETYPE.getNumber());
                process = comb.get(DimTypesEnum.PROCESS.getNumber());
                currency = comb.get(DimTypesEnum.CURRENCY.getNumber());
                audittrial = comb.get(DimTypesEnum.AUDITTRIAL.getNumber());
            }
            // 任一维度为空，返回false
            if (process == null || currency == null || changeType == null || audittrial == null) {
                return false;
            }
            // 相同币种的流程，可控制 IRpt 的流程    往来对象必须是主体
            if (StringUtils.isNotEmpty(selfC) && selfC.equals(currency) && checkEcLock(process, audittrial)) {
                // Example: own currency CNY, requested CNY, process IRpt with audit trail
                // EntityInput gives locked, whatever the change type.
                return true;
            }
            Set<String> atCWPNums = _ctx.getEffCombChecker().getAtCWPNums();
            List<String> processList = Arrays.asList("EIRpt", "IRpt");
            // 该币种下的流程不可控制 AT穿透,EIRpt、EIRpt（主体）
            if ("BBOY01".equals(changeType) && (processList.contains(process) && "EntityInput".equals(audittrial) || atCWPNums.contains(audittrial) && "ERAdj".equals(process))) {
                // && binds tighter than ||, so this is BBOY01 with either EIRpt/IRpt at
                // EntityInput, or ERAdj at an audit trail listed by getAtCWPNums.
                return false;
            }
            Set<String> specialCTNumbers = _ctx.getEffCombChecker().getSpecialCTNumbers();
            // 本币或者本位币，根据业务规则 
            if ("PC".equals(currencyNum) || (currencyNum.equals(parentC) && !selfC.equals(parentC))) {
                // RAdj + AT 穿透
               if ("RAdj".equals(process) &&  atCWPNums.contains(audittrial)) {
                   // Example: own CNY, parent USD, requested USD, process RAdj with an audit trail
                   // in getAtCWPNums gives unlocked before change type is looked at.
                   return false;
               }
                // 如果变动类型是 BOP/BFLY
                boolean isBfly = "BFLY".equals(changeType);

                // The exemptions below apply only to special change types or BFLY; any other
                // change type in this branch goes straight to the lock.
                if (specialCTNumbers.contains(changeType) || isBfly) {
                    //所选流程穿透至非主体的责任节点，不锁定报表
                    if (atCWPNums.contains(audittrial) && "ERAdj".equals(process)) {
                        return false;
                    }
                    //所选流程为多个IRpt流程且穿透至主体；
                    if (isBfly && processList.contains(process) && "EntityInput".equals(audittrial)) {
                        return false;
                    }
                    //所选流程为多个IRpt流程且穿透至主体；
                    if (processList.contains(process) && "EntityInput".equals(audittrial) && !parentC.equals(currencyNum)) {
                        // Reached only by a non-BFLY special change type, since BFLY already
                        // returned for these processes. It unlocks only when the requested
                        // currency isn't the parent's, which in this branch means the PC case.
                        return false;
                    }
                } 
                // Every other PC or parent-currency combination is locked.
                return true;
            } else {
                //主体本位币转换币种
                if (specialCTNumbers.contains(changeType) && processList.contains(process) 
                        && "EntityInput".equals(audittrial)
                        && currency.equals(parentC)
                        && !currency.equals(selfC)) {
                    return true;
                }
            }
            
        } else {
            if (comb != null)
            {
                String process = comb.get(DimTypesEnum.PROCESS.getNumber());
                String currency = comb.get(DimTypesEnum.CURRENCY.getNumber());
                String atNumber = comb.get(DimTypesEnum.AUDITTRIAL.getNumber());
                // The entity is looked up by number in the query's model, not through the orgId
                // argument.
                IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(_ctx.getQueryCommandInfo().getModelNumber(), comb.get(DimTypesEnum.ENTITY.getNumber()));
                // Only p2 of the returned pair is used; it replaces the combination's currency
                // before the comparison.
                kd.fi.bcm.common.Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), orgNode.getId(), process, currency, 0L, 0L);
                currency = pair.p2;
                if (currency.equals(orgNode.getCurrency()) && checkEcLock(process, atNumber)) {
                    return true;
                }
            }
        }
        // Auto-convert cases that match no rule end unlocked, as does a null comb without
        // auto-convert.
        return false;
    }
    
    private boolean checkEcLock(String process, String atNumber) {
        // && binds tighter than ||: IRpt at EntityInput, or RAdj at an audit trail listed by
        // getAtCWPNums.
        return "IRpt".equals(process) && "EntityInput".equals(atNumber) || "RAdj".equals(process) && _ctx.getEffCombChecker().getAtCWPNums().contains(atNumber);
    }

    /**
     * 获取当前主体和父节点的本位币
     *
     * @param orgId 组织主键
     * @return 当前主体和父节点的本位币
     */
    private Pair<String, String> getCurrencyNumberDynaByOrgId(long orgId) {
        IDNumberTreeNode org = findNodeById(DimTypesEnum.ENTITY.getNumber(), orgId);
        // Returns own currency then parent currency; the parent comes from the node's position in
        // the entity tree.
        return new Pair(org.getCurrency(), org.getParent().getCurrency());
    }

    @Override
    public int getStatusCode() {
        // Ties this access to the PCControl status code defined in BizStatusAccessFactory.
        return BizStatusAccessFactory.StatusCodeEnum.PCControl.getCode();
    }
}
