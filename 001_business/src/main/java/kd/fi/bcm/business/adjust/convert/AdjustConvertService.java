/*
 * Converts adjustment entry amounts from a source currency into the entry's currency for one
 * model, scenario, year and period. The constructor turns those ids into member numbers and loads
 * the rate conversion schemes, scheme context and user-defined rate settings that later steps
 * read. batchConvert removes rows the diff test flags, fetches rates for the rows' organizations
 * in one call, then converts the rows grouped by adjustment id. Each eligible row gets its rate
 * from resolveConvertPathRate and its amounts rounded to currency scales. Rate lookup tries a
 * user-defined rule first, then account and change-type rules, then the account's entry rate.
 */
package kd.fi.bcm.business.adjust.convert;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.RateCvtSetScheme;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ChangewayEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.collections.CollectionUtils;

public class AdjustConvertService {
    /**
     * Each pair holds a member id and its number; the numbers feed rate queries, scale lookups and
     * user-defined rule matching.
     */
    private final Pair<Long, String> modelPair;
    private final Pair<Long, String> scene;
    private final Pair<Long, String> tarYear;
    private final Pair<Long, String> tarPeriod;

    private SchemeContext sctx;
    /**
     * Conversion set schemes for the model; an entry whose dimension combination matches none of
     * them is eligible for conversion in checkConvertAvailable.
     */
    private List<RateCvtSetScheme> rateCvtSetSchemes;
    /**
     * User-defined rate settings for the target year, scenario and period, grouped by
     * AdjustConvertUtil.createSeqGroup and passed to ConvertServiceHelper when matching a rule.
     */
    private Map<Integer, List<DynamicObject>> userDefindedList;
    private WatchLogger log = BcmLogFactory.getWatchLogInstance(true, this.getClass());

    public AdjustConvertService(Long modelId, Long scene, Long tarYear, Long tarPeriod) {
        this.modelPair = Pair.onePair(modelId, MemberReader.findModelNumberById(modelId));
        // modelPair must be built first, because the period, scenario and year lookups need the
        // model number in p2.
        this.tarPeriod = Pair.onePair(tarPeriod, MemberReader.findPeriodMemberById(modelPair.p2, tarPeriod).getNumber());
        this.scene = Pair.onePair(scene, MemberReader.findScenaMemberById(modelPair.p2, scene).getNumber());
        this.tarYear = Pair.onePair(tarYear, MemberReader.findFyMemberById(modelPair.p2, tarYear).getNumber());
        // initData reads the target year, scenario and period ids, so it runs only after those
        // pairs are set.
        initData();
    }

    private void initData() {
        rateCvtSetSchemes = AdjustConvertUtil.queryRateCvtSetSchemes(getModelId(), 0);
        sctx = new SchemeContext(getModelId());
        userDefindedList = AdjustConvertUtil.createSeqGroup(AdjustConvertUtil.getUserDefindedList(getModelId(), tarYear.p1, scene.p1, tarPeriod.p1));
    }

    public void setSkipRateModelErr(boolean skipRateModelErr){
    }

    /**
     * Rewrites the caller's collection in place, so it must be mutable. Rows for which
     * getDiffTest() is true are removed and not restored; all others come back regrouped by
     * adjustment id, so their order follows HashMap iteration rather than the input order.
     */
    public void batchConvert(Collection<DynamicObject> newEntries) {
        Set<Long> orgSet = new HashSet<>();
        Map<Long, List<DynamicObject>> groupByElims = new HashMap<>();
        for (DynamicObject p : newEntries) {
            if (!AdjustConvertUtil.getDiffTest().test(p.getInt("entryrowtype"))) {
                // Rows without an entity are still grouped and returned, but convert leaves them
                // untouched because checkConvertAvailable rejects them.
                if (p.get("entity") != null) {
                    orgSet.add(DynUtils.getBaseId(p, "entity"));
                }
                groupByElims.computeIfAbsent(p.getLong("adjust.id"), k -> new ArrayList<>()).add(p);
            }
        }
        // Rates for all organizations are requested in one call before any row is converted.
        prepareRateData(orgSet);
        newEntries.clear();
        // 按抵销数据分组折算
        groupByElims.forEach((id, entries) -> newEntries.addAll(convert(entries)));
        groupByElims.clear();
    }

    /**
     * Removes the 0 id from the caller's own set, and does nothing if no organization id remains.
     */
    public void prepareRateData(Set<Long> orgSet) {
        orgSet.remove(0L);
        if (CollectionUtil.isEmpty(orgSet)) {
            return;
        }
        BaseData baseData = new BaseData(modelPair.p1, scene, tarYear, tarPeriod);
        ExchangeQueryHelper.getMultiRateDatasByOrgIds(baseData, orgSet, CollectionUtils.EMPTY_COLLECTION, CollectionUtils.EMPTY_COLLECTION);
    }

    /**
     * Returns the entries in input order, each converted in place or left as is. convertPath is
     * one object reused for every row, so each field it needs is overwritten before each rate
     * lookup.
     */
    private List<DynamicObject> convert(List<DynamicObject> entries) {
        List<DynamicObject> result = new ArrayList<>(entries.size());
        DynamicObject entry = null;
        BigDecimal rateValue = null;
        AdjustConvertPathNode convertPath = new AdjustConvertPathNode();
        int prec = 2;
        for (int i = 0; i < entries.size(); i++) {
            entry = entries.get(i);
            if (checkConvertAvailable(entry)) {
                //设置折算路径节点
                convertPath.setCvtOrg(DynUtils.getBaseId(entry, "entity"));
                convertPath.setSrcCurrency(DynUtils.getBaseId(entry, "adjust.cvtbeforecurrency"));
                convertPath.setTarCurrency(DynUtils.getBaseId(entry, "currency"));
                // The Account, ChangeType and Currency members queried later are read back from
                // these dimension values.
                for (Dimension dim : sctx.getDimensions()) {
                    convertPath.setDimComb(dim.getNumber(), DynUtils.getBaseId(entry, dim.getFieldmapped()));
                }
                //汇率解析路径
                rateValue = resolveConvertPathRate(convertPath);
                String accountNum = convertPath.queryDimMemNode(getModelId(), "Account").getNumber();
                // Source amounts are rounded to the scale for the source currency and account;
                // with scale 2, 100.005 becomes 100.01.
                prec = CurrencyScaleHandler.getNewCurrencyScale(getModelId(), scene.p2, MemberReader.findCurrencyMemberById(sctx.getModelNumber(), convertPath.getSrcCurrency()).getNumber(), accountNum);

                BigDecimal beforeDebit = entry.getBigDecimal("cvtbeforedebit").setScale(prec, BigDecimal.ROUND_HALF_UP);
                BigDecimal beforeCredit = entry.getBigDecimal("cvtbeforecredit").setScale(prec, BigDecimal.ROUND_HALF_UP);
                BigDecimal summoney = entry.getBigDecimal("cvtbeforesummoney").setScale(prec, BigDecimal.ROUND_HALF_UP);

                //写回
                entry.set("rate", rateValue);
                entry.set("cvtbeforedebit", beforeDebit);
                entry.set("cvtbeforecredit", beforeCredit);
                entry.set("cvtbeforesummoney", summoney);
                // Converted amounts use the scale of the path's Currency member. With rate 0.5,
                // 100.01 becomes 50.005, which rounds half-up to 50.01.
                prec = CurrencyScaleHandler.getNewCurrencyScale(getModelId(), scene.p2, convertPath.queryDimMemNode(getModelId(), "Currency").getNumber(), accountNum);
                entry.set("debit", beforeDebit.multiply(rateValue).setScale(prec, BigDecimal.ROUND_HALF_UP));
                entry.set("credit", beforeCredit.multiply(rateValue).setScale(prec, BigDecimal.ROUND_HALF_UP));
                entry.set("summoney", summoney.multiply(rateValue).setScale(prec, BigDecimal.ROUND_HALF_UP));
            }
            // Rows rejected by checkConvertAvailable are returned unchanged, rate included.
            result.add(entry);
        }
        return result;
    }

    /**
     * @Description 汇率逻辑
     * @Param [convertPath]
     * @Return java.math.BigDecimal
     **/
    public BigDecimal resolveConvertPathRate(AdjustConvertPathNode convertPath) {
        // Every failure, including the business exceptions thrown in this block, is caught below
        // and rethrown with the path description in front.
        try {
            Long modelId = getModelId();
            checkConvertPathNotNull(convertPath);
            //核心维度
            IDNumberTreeNode accNode = convertPath.queryDimMemNode(modelId, "Account");

            // The account's entryrate code is required even when the currencies match, because
            // this check runs before the same-currency shortcut.
            if (StringUtils.isEmpty((String) accNode.getProperty("entryrate"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("科目维度成员%s不存在或者未定义分录用汇率。", "AdjustConvertService_13", "fi-bcm-business", new Object[0]), accNode.getNumber()));
            }

            BigDecimal resultRate = BigDecimal.ONE;
            //源币别+目标币别

            IDNumberTreeNode srcCurrNode = MemberReader.findCurrencyMemberById(sctx.getModelNumber(), convertPath.getSrcCurrency());
            IDNumberTreeNode tarCurrNode = MemberReader.findCurrencyMemberById(sctx.getModelNumber(), convertPath.getTarCurrency());
            //1、源币别等于目标币别，直接返回1
            if (srcCurrNode.getNumber().equals(tarCurrNode.getNumber())) {
                return resultRate;
            }

            BaseData baseData = new BaseData(modelPair.p1, scene, tarYear, tarPeriod);
            Long orgId = convertPath.getCvtOrg();
            RateModel rateModel = ExchangeQueryHelper.getRateData(baseData, orgId, srcCurrNode.getNumber(), tarCurrNode.getNumber());
            // accRateValue is the fallback, used only when the chosen rule yields null.
            BigDecimal accRateValue = rateModel.getRateByNumber(AdjustConvertUtil.getRateNumberByEnumValue((String) accNode.getProperty("entryrate")));
            // 获取组织所有的用户自定义汇率科目设置
            // 找到匹配的对象

            //2.1、解析自定义汇率  规则选中(是),取规则对应的汇率
            String rateAnnexedNumber = getUserDefindedRateNumber(convertPath, Pair.onePair(srcCurrNode.getId(), srcCurrNode.getNumber()),
                    Pair.onePair(tarCurrNode.getId(), tarCurrNode.getNumber()));
            // An empty result means no user-defined rule matched, so the rate follows the
            // account's exchange setting and the change type's change way.
            if (StringUtil.isEmpty(rateAnnexedNumber)) { //没有匹配的折算配置

                IDNumberTreeNode changeNode = convertPath.queryDimMemNode(getModelId(), "ChangeType");
                // 2.2、无匹配折算汇率配置时，按科目和变动类型解析汇率
                resultRate = ConvertUtil.getRate(accNode.getNumber(), changeNode.getNumber(), ExchangeEnum.getExchangeEnumByIndex((String) accNode.getProperty("exchange")),
                        ChangewayEnum.getChangewayEnumByIndexkdec((String) changeNode.getProperty("changeway")), rateModel);

            } else if (!"hasCvtNumber".equals(rateAnnexedNumber)) { //有匹配的折算配置
                // A matched rule names a rate to read. The marker hasCvtNumber skips this read and
                // leaves resultRate at ONE, so the fallback below does not apply and the returned
                // rate is 1.
                resultRate = rateModel.getRateByNumber(rateAnnexedNumber);
            }

            if (resultRate == null) {
                resultRate = accRateValue;
            }

            // Zero is returned as is, so nothing is divided by it. Otherwise a model that is not
            // multiply-based is inverted to 15 decimals; a rate of 4 becomes 0.250000000000000.
            return BigDecimal.ZERO.compareTo(resultRate) == 0 ? resultRate : (rateModel.isMultiply() ? resultRate : BigDecimal.ONE.divide(resultRate, 15, BigDecimal.ROUND_HALF_UP));
        } catch (Throwable t) {
            log.error(t);
            // The caught message becomes the reason part, so the account and empty-field messages
            // appear inside this wrapper.
            throw new KDBizException
                    (String.format(
                            ResManager.loadKDString("%1$s折算失败,失败原因为：%2$s", "AdjustConvertService_5", "fi-bcm-business", new Object[0]),
                            convertPath.getShowMsg(getModelId()), t.getMessage()));
        }
    }

    /**
     * 校验源币别、目标币别、折算主体、科目、变动类型为空信息。
     */
    private void checkConvertPathNotNull(AdjustConvertPathNode convertPath) {
        // Missing members are collected first, so one exception lists every empty field instead of
        // stopping at the first.
        String modelNum = MemberReader.findModelNumberById(getModelId());
        Set<String> emptyFieldSet = new HashSet<>(5);
        if (IDNumberTreeNode.NotFoundTreeNode == MemberReader.findCurrencyMemberById(modelNum, convertPath.getSrcCurrency()))
            emptyFieldSet.add(ResManager.loadKDString("源币别", "AdjustConvertService_7", "fi-bcm-business", new Object[0]));
        if (IDNumberTreeNode.NotFoundTreeNode == MemberReader.findCurrencyMemberById(modelNum, convertPath.getTarCurrency()))
            emptyFieldSet.add(ResManager.loadKDString("目标币别", "AdjustConvertService_8", "fi-bcm-business", new Object[0]));
        if (IDNumberTreeNode.NotFoundTreeNode == MemberReader.findEntityMemberById(modelNum, convertPath.getCvtOrg()))
            emptyFieldSet.add(ResManager.loadKDString("组织", "AdjustConvertService_9", "fi-bcm-business", new Object[0]));
        if (IDNumberTreeNode.NotFoundTreeNode == convertPath.queryDimMemNode(getModelId(), "Account"))
            emptyFieldSet.add(ResManager.loadKDString("科目", "AdjustConvertService_10", "fi-bcm-business", new Object[0]));
        if (IDNumberTreeNode.NotFoundTreeNode == convertPath.queryDimMemNode(getModelId(), "ChangeType"))
            emptyFieldSet.add(ResManager.loadKDString("变动类型", "AdjustConvertService_11", "fi-bcm-business", new Object[0]));
        if (!emptyFieldSet.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s不能为空。", "AdjustConvertService_12", "fi-bcm-business", new Object[0]), emptyFieldSet));
        }
    }

    /**
     * The scope map keys each scheme dimension number to the path's member number, then sets Year
     * and Period to the service's target. Collectors.toMap throws if two dimensions share a
     * number.
     */
    private String getUserDefindedRateNumber(AdjustConvertPathNode convertPath, Pair<Long, String> srcCur, Pair<Long, String> tarCur) {
        Map<String, String[]> scopeMap = sctx.getDimensions().stream().collect(
                Collectors.toMap(Dimension::getNumber, p -> new String[]{convertPath.queryDimMemNode(getModelId(), p.getNumber()).getNumber()}));
        scopeMap.put("Year", new String[]{tarYear.p2});
        scopeMap.put("Period", new String[]{tarPeriod.p2});

        // The currency path has a single step, from source to target.
        PairList<Long, String> path = new PairList<>();
        path.addPair(srcCur.p1, srcCur.p2);
        path.addPair(tarCur.p1, tarCur.p2);
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(sctx.getModelNumber(), convertPath.getCvtOrg());
        return ConvertServiceHelper.getUserDefindedRateNumber(path.toList(),
                modelPair, Pair.onePair(orgNode.getId(), orgNode.getNumber()), tarYear, tarPeriod, scene, scopeMap, userDefindedList);
    }

    /**
     * Rejects rows without an entity, diff-test rows and rows missing either currency id. A
     * remaining row is eligible when it is a share-type adjustment with an empty rate whose
     * currency is not among the adjusting entity's multiple currencies for its business type, or
     * when no conversion set scheme matches its dimension combination.
     */
    private boolean checkConvertAvailable(DynamicObject entry) {
        if (entry.get("entity") == null) {
            return false;
        }
        // 过滤系统行
        if (AdjustConvertUtil.getDiffTest().test(entry.getInt("entryrowtype"))) {
            return false;
        }

        Long srcCurrid = AdjustmentServiceHelper.transformDimid(entry, "adjust.cvtbeforecurrency");
        Long tarCurrid = AdjustmentServiceHelper.transformDimid(entry, "currency");
        if (srcCurrid == null || srcCurrid == 0 || tarCurrid == null || tarCurrid == 0) {
            return false;
        }
        // && binds tighter than ||, so a missing scheme match alone makes a row eligible.
        return (ElimRptAdjSourceTypeEnum.SHARE.getValue() == entry.getInt("adjust.sourcetype")
                && AdjustConvertUtil.isBigDecimalEmpty(entry.getBigDecimal("rate"))
                && !AdjustConvertUtil
                .getMultipleCurrency(modelPair.p1, AdjustmentServiceHelper.transformDimid(entry, "adjust.entity"), entry.getString("adjust.bussnesstype"))
                .contains(AdjustmentServiceHelper.transformDimid(entry, "currency")))
                || AdjustmentServiceHelper.searchSchemeByDimComb(getCombKey(entry), rateCvtSetSchemes, false) == null;
    }

    /**
     * Maps each scheme dimension number to the entry's member number in that dimension's member
     * model; searchSchemeByDimComb matches schemes against this key.
     */
    private Map<String, String> getCombKey(DynamicObject entry) {
        return sctx.getDimensions().stream()
                .collect(Collectors.toMap(Dimension::getNumber,
                        p -> MemberReader.findMemberById(getModelId(), p.getMembermodel(), AdjustmentServiceHelper.transformDimid(entry, p.getFieldmapped())).getNumber()));
    }

    private Long getModelId() {
        return modelPair.p1;
    }

}
