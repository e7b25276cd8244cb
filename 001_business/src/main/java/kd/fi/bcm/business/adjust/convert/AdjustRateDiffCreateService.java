/*
 * Generates exchange-rate-difference rows for converted adjustment entries and returns them next
 * to the rows they come from. createRateDiffSingleElim groups the input rows and preloads rates
 * for their entities. For each group it calls createRateDiffGroupBy, which relies on
 * groupByCombKey2dc to net each row's pre-conversion amounts, times the gap between the account
 * rate and the row's own rate, into a debit or credit bucket per dimension combination and
 * currency. integrationData keeps only the buckets that pass the creation test, and dealScale
 * rounds each amount to the currency scale while extending a readable formula. The change type,
 * rate schemes and sequence counter set up in the constructor are shared by every call on one
 * instance.
 */
package kd.fi.bcm.business.adjust.convert;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.scheme.RateCvtSetScheme;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.adjust.AdjustEntryRowTypeEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.LongUtil;

import org.apache.commons.collections.CollectionUtils;

public class AdjustRateDiffCreateService {
    /**
     * Format for one side of a row's difference: %1$s is the side label, %2$s the pre-conversion
     * amount, %3$s the account rate, %4$s the row's own rate and %5$s the change type sign. For
     * example, a credit of 100 at 7.1 against 7 with sign 1 renders as
     * (CVT_BEFORE_CREDIT(100)*(ACC_RATE(7.1)-REALITY_RATE(7))*CT_AGGOPRT(1)).
     */
    private static final String RATE_SUB_FORMUAL = "(%1$s(%2$s)*(ACC_RATE(%3$s)-REALITY_RATE(%4$s))*CT_AGGOPRT(%5$s))";
    /**
     * Counter feeding the dseq and showseq of generated rows; nothing here resets it, so numbers
     * keep rising across groups and across calls on the same instance.
     */
    private AtomicInteger seq = new AtomicInteger(0);
    private final Long modelId;
    private final Long scene;
    private final Long tarYear;
    private final Long tarPeriod;
    /**
     * When null, each generated row is copied according to whether its source row reports being
     * loaded from the database; otherwise this value decides the copy mode for every copy.
     */
    private Boolean isFromDataBase;
    /**
     * Change type member flagged as exchange for this model and set on each main difference row;
     * when it is null, createRateDiffSingleElim throws once it reaches the point of computing
     * differences.
     */
    private final DynamicObject changeType;
    private final SchemeContext sctx;
    /**
     * Rate conversion schemes; a row whose dimension combination matches one of them gets no
     * difference.
     */
    private final List<RateCvtSetScheme> rateCvtRiffSchemes;

    public AdjustRateDiffCreateService(Long modelId, Long scene, Long tarYear, Long tarPeriod) {
        this.modelId = modelId;
        this.tarPeriod = tarPeriod;
        this.scene = scene;
        this.tarYear = tarYear;
        this.sctx = new SchemeContext(modelId);
        this.rateCvtRiffSchemes = AdjustConvertUtil.queryRateCvtSetSchemes(getModelId(), 1);
        changeType = ThreadCache.get("cvtChangeTypeAdj" + modelId, () -> {
            QFilter filter = new QFilter("model", "=", modelId);
            filter.and(new QFilter("isexchange", "=", "1"));
            return BusinessDataServiceHelper.loadSingle("bcm_changetypemembertree", "id", new QFilter[]{filter});
        });
    }

    public void setFromDataBase(Boolean fromDataBase) {
        isFromDataBase = fromDataBase;
    }

    /**
     * Returns the input list itself when it is empty, and an unchanged copy when multi-currency is
     * off and the first row's source currency cannot be found; only the first row is checked.
     * Otherwise the result holds each kept input row followed by the differences for its group,
     * and all rows are renumbered by resetSeq. Rows whose entryrowtype passes the diff test are
     * left out.
     */
    public List<DynamicObject> createRateDiffSingleElim(List<DynamicObject> convertDatas, boolean isMutiCurrency) {
        if (convertDatas.isEmpty()) {
            return convertDatas;
        }
        IDNumberTreeNode srcCur = MemberReader.findMemberById(modelId, "bcm_currencymembertree"
                , DynUtils.getBaseId(convertDatas.get(0), "adjust.cvtbeforecurrency"));
        if (!isMutiCurrency && srcCur == IDNumberTreeNode.NotFoundTreeNode) {
            return new ArrayList<>(convertDatas);
        }
        // The check comes after the early returns, so a missing change type only fails when
        // differences would actually be computed.
        if (this.changeType == null) {
            throw new KDBizException(ResManager.loadKDString("没有找到用于生成汇率差的变动类型，请联系管理员在维度管理-变动类型中处理。", "AdjustRateDiffCreateService_0", "fi-bcm-business"));
        }
        List<DynamicObject> rateDiffs = new ArrayList<>(10);
        Set<Long> orgSet = new HashSet<>();
        // 统计分录记录关联关系
        Map<String, List<DynamicObject>> groupBy = convertDatas.stream()
                .filter(p -> !AdjustConvertUtil.getDiffTest().test(p.getInt("entryrowtype")))
                .peek(p -> orgSet.add(DynUtils.getBaseId(p, "entity")))
                .collect(Collectors.groupingBy(p -> p.getString("groupnum")
                        + EntrySourceEnum.getLinkList().contains(p.getInt("entrysource"))));
        // The group key is groupnum followed by true or false for whether entrysource is in the
        // link list, so linked and unlinked rows that share a groupnum are processed separately.
        // Entity ids gathered in the same stream pass let rates be requested for all of them
        // before any group is handled.
        prepareRateData(orgSet);
        // Each group's own rows go in before its differences, keeping the generated rows next to
        // their sources in the returned order.
        groupBy.forEach((sign, groupList) -> {
            rateDiffs.addAll(groupList);
            rateDiffs.addAll(createRateDiffGroupBy(groupList));
        });
        AdjustConvertUtil.resetSeq(rateDiffs, Boolean.FALSE);
        return rateDiffs;
    }

    /**
     * Removes entity id 0 from the caller's set in place. It then queries rates for the remaining
     * entities at the target scene, year and period, with empty account and currency filters. An
     * empty set makes it return without querying.
     */
    public void prepareRateData(Set<Long> orgSet) {
        orgSet.remove(0L);
        if (CollectionUtil.isEmpty(orgSet)) {
            return;
        }
        BaseData baseData = new BaseData(getModelId(), scene, tarYear, tarPeriod);
        ExchangeQueryHelper.getMultiRateDatasByOrgIds(baseData, orgSet, CollectionUtils.EMPTY_COLLECTION, CollectionUtils.EMPTY_COLLECTION);
    }

    /**
     * Turns one group into difference rows: one main-currency row per debit or credit bucket and
     * dimension combination, plus one row per other currency whose amount survived filtering. Each
     * row is copied from the last main-currency source row seen for that combination. A bucket
     * without such a row is skipped, so its other-currency amounts produce nothing.
     */
    @SuppressWarnings("unchecked")
    private List<DynamicObject> createRateDiffGroupBy(List<DynamicObject> convertDatas) {
        Map<String, DynamicObject> tempMap = new HashMap<>(10);
        Table<String, String, Map<String, Pair<BigDecimal, String>>> result = groupByCombKey2dc(convertDatas, tempMap);
        List<DynamicObject> rateDiffs = new ArrayList<>(10);
        // The row key of each cell is "debit" or "credit" and names the field that receives the
        // amount; the column key is the dimension combination.
        for (Table.Cell<String, String, Map<String, Pair<BigDecimal, String>>> cell : result.cellSet()) {
            Pair<Pair<BigDecimal, String>, Map<String, Pair<BigDecimal, String>>> integrationData = integrationData(cell);
            if (integrationData == null) {
                continue;
            }
            DynamicObject srcEntry = tempMap.get(cell.getColumnKey());
            if (srcEntry == null) {
                continue;
            }
            // The copy mode chosen here is reused for the other-currency rows copied from the main
            // row.
            boolean isOrmCopy;
            if (isFromDataBase == null) {
                isOrmCopy = srcEntry.getDataEntityState() != null && srcEntry.getDataEntityState().getFromDatabase();
            } else {
                isOrmCopy = isFromDataBase;
            }
            DynamicObject mainEntry = AdjustOperationHelper.copyDynamicObject(srcEntry, isOrmCopy);

            // Linked rows keep their own dseq with a counter suffix, for example "12-3". Other
            // rows get a fixed prefix plus the counter, and a showseq from a second increment. A
            // counter at 4 gives dseq "1000000000005" and showseq 10006.
            if (EntrySourceEnum.getLinkList().contains(mainEntry.getInt("entrysource"))) {
                mainEntry.set("dseq", mainEntry.getString("dseq") + "-" + seq.incrementAndGet());
            } else {
                mainEntry.set("dseq", "100000000000" + seq.incrementAndGet());
                mainEntry.set("showseq", 10000 + seq.incrementAndGet());
            }
            // Amounts, rate and calculation text from the source are cleared so that only the
            // values computed below remain.
            mainEntry.set("calculatecontent", null);
            mainEntry.set("changeType", changeType);

            mainEntry.set("credit", null);
            mainEntry.set("debit", null);
            mainEntry.set("summoney", null);
            mainEntry.set("cvtbeforesummoney", null);
            mainEntry.set("cvtbeforecredit", null);
            mainEntry.set("cvtbeforedebit", null);
            mainEntry.set("rate", null);
            mainEntry.set("isdefaultcurrency", "1");
            mainEntry.set("description", ResManager.loadKDString("汇率差", "AdjustRateDiffCreateService_5", "fi-bcm-business"));
            mainEntry.set("entryrowtype", AdjustEntryRowTypeEnum.RATE_DIFF.getValue());
            StringJoiner sj = new StringJoiner("\n ");
            // With no main-currency value the main row is still emitted, with summoney and both
            // sides left null.
            if (integrationData.p1 != null) {
                Pair<BigDecimal, String> money2formula = dealScale(integrationData.p1, DynUtils.getBaseId(mainEntry, "currency"), DynUtils.getBaseId(mainEntry, "account"));

                mainEntry.set("summoney", money2formula.p1);
                mainEntry.set(cell.getRowKey(), money2formula.p1);
                sj.add("mainCurr:" + money2formula.p2);
            }
            rateDiffs.add(mainEntry);
            if (integrationData.p2 != null) {
                sj.add(" otherCurr:");
                integrationData.p2.forEach((curr, value) -> {
                    // Keys other than the main marker are target currency ids as strings; empty
                    // and "0" keys are skipped.
                    if (StringUtils.isNotEmpty(curr) && !"0".equals(curr)) {
                        // The copy is taken after the main amount was set, so credit and debit are
                        // cleared again before this currency's own amount is written. Its
                        // calculatecontent holds only this currency's formula.
                        DynamicObject otherEntry = AdjustOperationHelper.copyDynamicObject(mainEntry, isOrmCopy);
                        otherEntry.set("currency", BusinessDataServiceHelper.loadSingleFromCache(LongUtil.toLong(curr), "bcm_currencymembertree"));
                        otherEntry.set("credit", null);
                        otherEntry.set("debit", null);
                        Pair<BigDecimal, String> money2formula1 = dealScale(value, DynUtils.getBaseId(otherEntry, "currency"), DynUtils.getBaseId(otherEntry, "account"));
                        otherEntry.set("summoney", money2formula1.p1);
                        otherEntry.set(cell.getRowKey(), money2formula1.p1);
                        otherEntry.set("calculatecontent", money2formula1.p2);
                        otherEntry.set("isdefaultcurrency", "0");
                        sj.add(money2formula1.p2);
                        rateDiffs.add(otherEntry);
                    }
                });
            }
            // Written last so that the main row's text gathers the main formula and every other
            // currency's formula, joined by a newline and a space.
            mainEntry.set("calculatecontent", sj.toString());
        }
        return rateDiffs;
    }

    /**
     * Rounds half up to the scale CurrencyScaleHandler gives for the scenario, currency and
     * account, and appends the result to the formula. For example, 12.3456 at precision 2 yields
     * 12.35 and "ROUND(f,2)=12.35;", where f is the incoming formula.
     */
    private Pair<BigDecimal, String> dealScale(Pair<BigDecimal, String> money2formula, Long currencyId, Long accountId) {
        int prec = CurrencyScaleHandler.getNewCurrencyScale(modelId, MemberReader.findScenaMemberById(sctx.getModelNumber(), scene).getNumber(),
                MemberReader.findCurrencyMemberById(sctx.getModelNumber(), currencyId).getNumber(),
                MemberReader.findMemberById(modelId, "bcm_accountmembertree", accountId).getNumber());
        BigDecimal money = money2formula.p1.setScale(prec, BigDecimal.ROUND_HALF_UP);
        return Pair.onePair(money, "ROUND(" + money2formula.p2 + "," + prec + ")=" + money.stripTrailingZeros().toPlainString() + ";");
    }

    /**
     * 剔除公式结果为0的币别
     */
    private Pair<Pair<BigDecimal, String>, Map<String, Pair<BigDecimal, String>>> integrationData(Table.Cell<String, String,
            Map<String, Pair<BigDecimal, String>>> cell) {
        // Keeps only currencies whose amount passes the diff-create test, then splits off the
        // main-currency entry stored under the "isdefaultcurrency" key; null means nothing is left
        // to generate.
        Map<String, Pair<BigDecimal, String>> otherCurrValue = cell.getValue().keySet().stream().filter(p -> AdjustConvertUtil.getDiffCreateTest().test(cell.getValue().get(p).p1))
                .collect(Collectors.toMap(p -> p, p -> cell.getValue().get(p)));
        Pair<BigDecimal, String> mainValue = otherCurrValue.remove("isdefaultcurrency");
        if (mainValue == null && otherCurrValue.isEmpty()) {
            return null;
        }
        return Pair.onePair(mainValue, otherCurrValue);
    }


    /**
     * 按照维度组合聚合数据
     *
     * @param convertDatas 抵销源数据
     * @param tempMap      记录该维度组合的主币记录
     * @return 公式表达式
     */
    private Table<String, String, Map<String, Pair<BigDecimal, String>>> groupByCombKey2dc(List<DynamicObject> convertDatas, Map<String, DynamicObject> tempMap) {
        // For each row, every scheme dimension is resolved to a member number and a combination
        // key is built without change type and currency. The row's signed difference is then added
        // to the bucket for the account's balance side.
        RateModel rateModel = null;
        Table<String, String, Map<String, Pair<BigDecimal, String>>> result = HashBasedTable.create();
        Map<String, String> dimMap = new HashMap<>(16);
        boolean isdefaultcurrency = true;
        for (DynamicObject convertData : convertDatas) {
            StringBuilder creditBuilder = new StringBuilder();
            StringBuilder debitBuilder = new StringBuilder();
            dimMap.clear();

            Long tarCurrId = AdjustmentServiceHelper.transformDimid(convertData, "currency");
            String srcCurr = MemberReader.findCurrencyMemberById(sctx.getModelNumber(),
                    AdjustmentServiceHelper.transformDimid(convertData, "adjust.cvtbeforecurrency")).getNumber();
            String tarCurr = MemberReader.findCurrencyMemberById(sctx.getModelNumber(), tarCurrId).getNumber();

            sctx.getDimensions().forEach(p -> dimMap.put(p.getNumber(), MemberReader.findMemberById(getModelId(),
                    p.getEntity(), AdjustmentServiceHelper.transformDimid(convertData, p.getFieldmapped())).getNumber()));

            // Every scheme dimension must resolve to a real member; a missing or unresolved one
            // aborts the whole run.
            if (dimMap.size() != sctx.getDimensions().size() || dimMap.containsValue(IDNumberTreeNode.NotFoundTreeNode.getNumber())) {
                throw new KDBizException(String.format(ResManager.loadKDString("存在维度成员不完整的数据,请检查，维度组合为：%s",
                        "AdjustRateDiffCreateService_4", "fi-bcm-business"), dimMap.toString()));
            }
            isdefaultcurrency = convertData.getBoolean("isdefaultcurrency");
            // Change type and currency are dropped from the key so that rows differing only in
            // those dimensions land in the same bucket, with one map entry per currency.
            dimMap.remove("ChangeType");
            dimMap.remove("Currency");
            String combKey = String.join("_", dimMap.values());
            // The main-currency row is recorded before the scheme and same-currency checks, so
            // even a row that gets no difference can serve as the template for its combination. A
            // later main-currency row with the same key replaces an earlier one.
            if (isdefaultcurrency) {
                // 保存主币记录
                tempMap.put(combKey, convertData);
            }

            // 所有维度的取值在任一规则范围内 则不需要生成汇率差
            if (AdjustmentServiceHelper.searchSchemeByDimComb(dimMap, rateCvtRiffSchemes, false) != null || StringUtils.equals(srcCurr, tarCurr)) {
                continue;
            }

            BaseData baseData = new BaseData(modelId, scene, tarYear, tarPeriod);
            Long orgId = DynUtils.getBaseId(convertData, "entity");
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
            // The rate table for converting the row's source currency to its target currency is
            // looked up for the row's entity.
            rateModel = ExchangeQueryHelper.getRateData(baseData, SimpleVo.newOne(orgNode), srcCurr, tarCurr);
            // The rate type comes from the account's entryrate property. A divide-style rate is
            // inverted to 16 decimals so that both styles act as multipliers: 8 becomes 0.125. A
            // zero rate is left as zero.
            BigDecimal accRateValue = rateModel.getRateByNumber(queryAccRateNumber(AdjustmentServiceHelper
                    .transformDimid(convertData, "account")));
            if (BigDecimal.ZERO.compareTo(accRateValue) != 0) {
                accRateValue = rateModel.isMultiply() ? accRateValue : BigDecimal.ONE.divide(accRateValue, 16, BigDecimal.ROUND_HALF_UP);
            }
            // rateSubtract is the account rate minus the row's own rate; with 7.1 and 7.0 it is
            // 0.1.
            BigDecimal rateAnnexed = convertData.getBigDecimal("rate");
            BigDecimal rateSubtract = accRateValue.subtract(rateAnnexed);
            //变动类型聚合运算
            BigDecimal aggOprt = queryChangeTypeAgg(AdjustmentServiceHelper.transformDimid(convertData, "changetype"));
            //拼接公式
            BigDecimal creditValue;
            BigDecimal cvtbeforedebit = convertData.getBigDecimal("cvtbeforedebit");
            BigDecimal cvtbeforecredit = convertData.getBigDecimal("cvtbeforecredit");
            // A side that is null or zero contributes 0 and the literal "0" in the formula.
            // Otherwise it is amount times rate gap times change type sign: a credit of 100 gives
            // 100 × 0.1 × 1 = 10.
            if (cvtbeforecredit != null && cvtbeforecredit.compareTo(BigDecimal.ZERO) != 0) {
                creditValue = cvtbeforecredit.multiply(rateSubtract).multiply(aggOprt);
                creditBuilder.append(String.format(RATE_SUB_FORMUAL, "CVT_BEFORE_CREDIT", cvtbeforecredit.stripTrailingZeros().toPlainString(),
                        accRateValue.stripTrailingZeros().toPlainString(), rateAnnexed.stripTrailingZeros().toPlainString(), aggOprt.stripTrailingZeros().toPlainString()));
            } else {
                creditValue = BigDecimal.ZERO;
                creditBuilder.append("0");
            }
            BigDecimal debitValue;
            if (cvtbeforedebit != null && cvtbeforedebit.compareTo(BigDecimal.ZERO) != 0) {
                debitValue = cvtbeforedebit.multiply(rateSubtract).multiply(aggOprt);
                debitBuilder.append(String.format(RATE_SUB_FORMUAL, "CVT_BEFORE_DEBIT", cvtbeforedebit.stripTrailingZeros().toPlainString(),
                        accRateValue.stripTrailingZeros().toPlainString(), rateAnnexed.stripTrailingZeros().toPlainString(), aggOprt.stripTrailingZeros().toPlainString()));
            } else {
                debitValue = BigDecimal.ZERO;
                debitBuilder.append("0");
            }

            IDNumberTreeNode accNode = MemberReader.findMemberById(getModelId(), "bcm_accountmembertree", AdjustmentServiceHelper.transformDimid(convertData, "account"));
            // Accounts whose drcrdirect matches BORROW_PLUS_lOAN_MINUS net debit minus credit into
            // the "debit" bucket; all others net credit minus debit into "credit". With debit 50,
            // credit 100 and a gap of 0.1, the first case gives 5 - 10 = -5.
            if (DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS.getOIndex().equals(accNode.getProperty("drcrdirect"))) {
                Pair<BigDecimal, String> pair = Pair.onePair(debitValue.add(creditValue.negate()), debitBuilder.append("-").append(creditBuilder).toString());
                // Main-currency rows are filed under the fixed key "isdefaultcurrency" and others
                // under their target currency id; integrationData and createRateDiffGroupBy rely
                // on this to tell them apart.
                addValueMap(result, "debit", combKey, pair, isdefaultcurrency ? "isdefaultcurrency" : Long.toString(tarCurrId));
            } else {
                Pair<BigDecimal, String> pair = Pair.onePair(creditValue.add(debitValue.negate()), creditBuilder.append("-").append(debitBuilder).toString());
                addValueMap(result, "credit", combKey, pair, isdefaultcurrency ? "isdefaultcurrency" : Long.toString(tarCurrId));
            }

        }
        return result;
    }


    /**
     * 获取数据格式，每行确定一个维度组合
     *
     * @param result     返回结果
     * @param dc         credit、debit
     * @param combKey    维度组合
     * @param value      金额和录入记录
     * @param currencyNum 币别
     */
    private void addValueMap(Table<String, String, Map<String, Pair<BigDecimal, String>>> result, String dc, String combKey, Pair<BigDecimal, String> value, String currencyNum) {
        // Zero nets are dropped here, so a cell exists only when at least one row added a nonzero
        // amount.
        if (value == null || BigDecimal.ZERO.compareTo(value.p1) == 0) {
            return;
        }
        if (!result.contains(dc, combKey)) {
            result.put(dc, combKey, new HashMap<>());
        }
        Map<String, Pair<BigDecimal, String>> currMap = result.get(dc, combKey);

        // Repeated currencies in one cell accumulate: amounts add and formulas join with "+", so
        // 10 and -5 give 5 with "f1+f2".
        Pair<BigDecimal, String> bigDecimalStringPair = currMap.get(currencyNum);
        if (bigDecimalStringPair == null) {
            currMap.put(currencyNum, value);
        } else {
            currMap.put(currencyNum, Pair.onePair(bigDecimalStringPair.p1.add(value.p1), bigDecimalStringPair.p2 + "+" + value.p2));
        }

        result.put(dc, combKey, currMap);
    }

    /**
     * Cached per thread by account id alone; an unknown account throws. It maps the account's
     * entryrate property to the rate number used by getRateByNumber.
     */
    private String queryAccRateNumber(long accId) {
        return ThreadCache.get(accId + "entryrate", () -> {
            IDNumberTreeNode dimNode = MemberReader.findMemberById(getModelId(), "bcm_accountmembertree", accId);
            if (IDNumberTreeNode.NotFoundTreeNode.equals(dimNode)) {
                throw new KDBizException(String.format(ResManager.loadKDString("科目id不存在：%d", "AdjustRateDiffCreateService_2", "fi-bcm-business"), accId));
            }
            return AdjustConvertUtil.getRateNumberByEnumValue((String) dimNode.getProperty("entryrate"));
        });
    }

    /**
     * Returns -1 for a change type whose aggregation is SUBSTRACT and 1 otherwise, so subtracting
     * change types flip the sign of the difference. The result is cached per thread by change type
     * id, and an unknown id throws.
     */
    private BigDecimal queryChangeTypeAgg(long ctId) {
        return ThreadCache.get(ctId + "ChangeTypeAgg", () -> {
            IDNumberTreeNode dimNode = MemberReader.findMemberById(getModelId(), "bcm_changetypemembertree", ctId);
            if (IDNumberTreeNode.NotFoundTreeNode.equals(dimNode)) {
                throw new KDBizException(String.format(ResManager.loadKDString("变动类型id不存在：%d", "AdjustRateDiffCreateService_3", "fi-bcm-business"), ctId));
            }
            AggOprtEnum aggoprt = AggOprtEnum.getAggOprtEnumByname(dimNode.getAggOprt());
            if (aggoprt == AggOprtEnum.SUBSTRACT) {
                return BigDecimal.ONE.negate();
            } else {
                return BigDecimal.ONE;
            }
        });
    }

    private Long getModelId() {
        return modelId;
    }
}
