/*
 * Static helpers for consolidation currency conversion and its status records. convert takes a
 * rate model from the organisation's rate schema through ModelRate, picks one rate from the
 * exchange type and change way, then multiplies or divides the amount at the model's precision.
 * Rate-model and rate lookups are cached in ThreadCache under string keys. Other methods turn
 * objects, strings and arrays into sets of Long ids. Still others read and write bcm_convertstatus
 * records that mark a dimension combination as converted or updated, and check whether a
 * conversion path has a rate set.
 */
package kd.fi.bcm.business.convert.util;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.exception.CvtExchangeException;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.convert.query.ModelRate;
import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.business.convert.query.RateSchema;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ChangewayEnum;
import kd.fi.bcm.common.enums.ConvertStatusEnum;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;

public class ConvertUtil {

    /**
     * 获取指定金额的折算金额
     *
     * @param baseData   界面数据
     * @param orgNum     单位编码
     * @param srcNum     源币种编码
     * @param tgtNum     目标币种编码
     * @param account    科目编码
     * @param changeType 变动类型编码
     * @param exc        当前汇率类型
     * @param ct         变动时点
     * @param oriVal     原币金额
     * @return 折算金额，无汇率时为0
     */
    public static BigDecimal convert(BaseData baseData, String orgNum, String srcNum, String tgtNum, String account,
                                     String changeType, ExchangeEnum exc, ChangewayEnum ct, BigDecimal oriVal) {
        // An empty rate model means no rate is set between the two currencies, and the result is
        // zero rather than an exception.
        RateModel rm = getExchangeRateDetail(baseData, orgNum, srcNum, tgtNum);
        if (rm == null || rm == RateModel.EMPTY_RATE_MODEL) {
            return BigDecimal.ZERO;
        }
        // getRate returns zero only for null type, change way or model; a missing configured rate
        // throws CvtExchangeException instead.
        BigDecimal rate = getRate(account, changeType, exc, ct, rm);
        if (rate == null || rate.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }

        BigDecimal result;
        // Example: 100 at rate 6.5 with precision 2 gives 650.00 when multiplying, and 100 / 6.5 =
        // 15.3846… rounds half-up to 15.38 when dividing.
        if (rm.isMultiply()) {
            result = oriVal.multiply(rate).setScale(rm.getPrecision(), RoundingMode.HALF_UP);
        } else {
            result = oriVal.divide(rate, rm.getPrecision(), RoundingMode.HALF_UP);
        }
        return result;
    }

    /**
     * 获取多维模型下汇率设置
     * 线程级缓存,单位/币种级别,避免每次重复查询
     */
    public static RateModel getExchangeRateDetail(BaseData baseData, String orgNum, String srcNum, String tgtNum) {
        // A missing or empty BaseData gives the empty rate model, which convert treats as zero.
        if (baseData == null || baseData == BaseData.EMPTY_BASEDATA) {
            return RateModel.EMPTY_RATE_MODEL;
        }
        // The key joins the BaseData string form with the three numbers. The supplier runs only
        // when the key is absent, walking BaseData to ModelRate, then the organisation's
        // RateSchema, then the source-to-target rate model.
        return (RateModel) ThreadCache.get(baseData + orgNum + srcNum + tgtNum, () -> {
            ModelRate modelRate = ExchangeQueryHelper.getModeRate(baseData);
            RateSchema rateSchema = modelRate.getRateSchemaByOrgNum(orgNum);
            return rateSchema.getRateModelBySrcTgt(srcNum, tgtNum);
        });
    }

    /**
     * 获取汇率
     *
     * @param acctNum   科目编码
     * @param chgTypeNum   变动类型编码
     */
    public static BigDecimal getRate(String acctNum, String chgTypeNum, ExchangeEnum exc, ChangewayEnum incw, RateModel rm) {
        // Null inputs give zero instead of an exception and are not cached.
        if (exc == null || incw == null || rm == null ) {
            return BigDecimal.ZERO;
        }
        // An opening-balance change type is always valued as period end, so TERMINAL uses the
        // period-end rate, AVERAGE the average rate, and CUSTOM the user-defined rate.
        if("BOP".equals(chgTypeNum)){
            incw = ChangewayEnum.End;
        }

        // Effectively final copy, needed because the reassigned parameter cannot be captured by
        // the lambda.
        final ChangewayEnum cw = incw;
        // The key includes the rate model tag, so rate models with different tags do not share
        // cached rates.
        return (BigDecimal) ThreadCache.get(acctNum + chgTypeNum + exc.name() + cw.name() + rm.getTag(), () -> {
            BigDecimal rate = null;
            String msg = exc.getName();
            switch (exc) {
                // End, CREATE and THIS take the period-end rate, EARLYYEARADJUST takes the
                // beginning-of-year rate, and any other change way leaves rate null for the
                // fallback below.
                case TERMINAL:
                    if (ChangewayEnum.End != cw && ChangewayEnum.CREATE != cw && ChangewayEnum.THIS != cw) {
                        if (ChangewayEnum.EARLYYEARADJUST == cw) {
                            rate = rm.getBeginyearRate();
                            msg = ResManager.loadKDString("年初汇率", "ConvertUtil_0", "fi-bcm-business");
                        }
                        break;
                    }
                    rate = rm.getPeriodendRate();
                    break;
                // Same branching as TERMINAL, using the average rate and the beginning-of-year
                // average rate.
                case AVERAGE:
                    if (ChangewayEnum.End != cw && ChangewayEnum.CREATE != cw && ChangewayEnum.THIS != cw) {
                        if (ChangewayEnum.EARLYYEARADJUST == cw) {
                            rate = rm.getBeginyearAvgRate();
                            msg = ResManager.loadKDString("年初平均汇率", "ConvertUtil_3", "fi-bcm-business");
                        }
                        break;
                    }
                    rate = rm.getAverageRate();
                    break;
                // Only EARLYYEARADJUST differs here; every other change way, including End, takes
                // the user-defined rate.
                case CUSTOM:
                    if (ChangewayEnum.EARLYYEARADJUST == cw) {
                        rate = rm.getBeginyearUfRate();
                        msg = ResManager.loadKDString("年初自定义汇率", "ConvertUtil_4", "fi-bcm-business");
                        break;
                    }
                    rate = rm.getUserdefineRate();
                    break;
                // A fixed rate of 1 leaves the amount unchanged whether the model multiplies or
                // divides.
                case ONE:
                    rate = BigDecimal.ONE;
                    break;
                default:
                    break;
            }

            //用户自定义按照项目类别设置汇率，根据项目类别加上汇率标识取值
            Object userdefinedN = rm.getRateByNumber(exc.name());
            if (rate == null && Objects.nonNull(userdefinedN)) {
                rate = rm.getRateByNumber(exc.name());
            }

            // A null or zero rate throws with the account, change type and rate label. The label
            // is the exchange type's display name unless an early-year branch replaced it.
            if (rate == null || rate.compareTo(BCMConstant.Zero) == 0) {
                throw new CvtExchangeException(String.format(ResManager.loadKDString("科目[%1$s],变动类型[%2$s]设置的[%3$s]不存在，请先在汇率管理中维护对应汇率。", "ConvertUtil_11", "fi-bcm-business", new Object[0]), acctNum, chgTypeNum, msg));
            }
            return rate;
        });
    }

    public static String[] copyArr(String[] src) {
        // Shallow copy; the String elements are shared and a null array throws
        // NullPointerException.
        String[] copy = new String[src.length];
        System.arraycopy(src, 0, copy, 0, src.length);
        return copy;
    }


    public static Long convertObjToLong(Object obj) {
        // Null becomes 0, a String is parsed (NumberFormatException if not numeric), and any other
        // value is cast to Long, so an Integer throws ClassCastException.
        if (obj == null) {
            return 0L;
        }
        if (obj instanceof String) {
            return Long.valueOf((String) obj);
        }
        return (Long) obj;

    }

    public static Set<Long> convertListToLong(Collection<String> list) {
        // Duplicates collapse into one id; a null element makes Long.valueOf throw
        // NumberFormatException.
        Set<Long> result = new HashSet<>(list.size());
        for (String s : list) {
            result.add(Long.valueOf(s));
        }
        return result;
    }

    public static Set<Long> convertObjsToLongs(Collection<Object> list) {
        Set<Long> result = new HashSet<>(list.size());
        for (Object s : list) {
            result.add(convertObjToLong(s));
        }
        return result;
    }

    public static Set<Long> convertArrayToLong(Object[] array) {
        Set<Long> result = new HashSet<>(array.length);

        for (Object s : array) {
            // Null elements and those whose text is empty are skipped rather than turned into 0.
            if(s == null || !StringUtils.isNotEmpty(s.toString())){
                continue;
            }
            result.add(convertObjToLong(s));
        }
        return result;
    }

    public static Long convertStrToLong(String str) {
        // Null becomes 0, and other text is parsed with Long.valueOf.
        if (str == null) {
            return 0L;
        }
        return Long.valueOf(str);
    }

    public static Set<Long> convertObjsToLongArray(Collection<String> list) {
        // Each String goes through convertObjToLong's String branch.
        Set<Long> result = new HashSet<>(list.size());
        for (Object s : list) {
            result.add(convertObjToLong(s));
        }
        return result;
    }


    public static Set<String> convertLongListToStringList(Object[] list) {
        Set<String> result = new HashSet<>(list.length);
        for (Object s : list) {
            // String concatenation turns a null element into the text "null".
            result.add("" + s);
        }
        return result;
    }


    /**
     * 判断折算是否完成
     */
    public static boolean isConvertFinish(String model, String scene, String year, String period, String entity, String currency, String process, String cvtCurrency) {
        // Each member number is resolved to its id within the model. The entity number is compared
        // with the stored orgwithparent text, not with an entity id.
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", MemberReader.findModelIdByNum(model));
        qf.add("scene", "=", MemberReader.findScenaMemberByNum(model, scene).getId());
        qf.add("year", "=", MemberReader.findFyMemberByNum(model, year).getId());
        qf.add("period", "=", MemberReader.findPeriodMemberByNum(model, period).getId());
        qf.add("currency", "=", MemberReader.findCurrencyMemberByNum(model, currency).getId());
        qf.add("process", "=", MemberReader.findProcessMemberByNum(model, process).getId());
        qf.add("orgwithparent", "=", entity);
        qf.add("cvtcurrency", "=", MemberReader.findCurrencyMemberByNum(model, cvtCurrency).getId());
        // Sorted by modification time, newest first, so index 0 is the record whose status counts.
        DynamicObjectCollection collections = QueryServiceHelper.query("bcm_convertstatus", "id,status",
                qf.toArray(), "modifytime desc");

        if (collections.size() > 0) {
            DynamicObject status = collections.get(0);
            //清理重复数据，只保留最新一条，以其状态判断是否折算完成
            if (collections.size() > 1) {
                // All older duplicates are deleted, so this check also writes to the database when
                // more than one record matches.
                int count = collections.size();
                Set<Long> deleteIds = new HashSet<>(count);
                for (int i = 1; i < count; i++) {
                    deleteIds.add(collections.get(i).getLong("id"));
                }
                QFilter qFilter = new QFilter("id", "in", deleteIds);
                DeleteServiceHelper.delete("bcm_convertstatus", qFilter.toArray());
            }
            // Only the FINISH status counts as done; no matching record also gives false.
            return status.getInt("status") == ConvertStatusEnum.FINISH.getIndex();
        }
        return false;
    }

    /**
     * 批量修改多个维度组合的折算状态
     * 指定折算币种时置为已折算(不存在则新增)，否则将已有记录置为已更新
     *
     * @param cube 模型编码
     * @param rows 每行为map,key为维度,value为成员编码
     */
    public static void updateConvertStatusBatch(String cube, Set<Map<String, String>> rows, String cvtCurrency) {
        // A null conversion currency selects the "mark updated" mode; otherwise records are marked
        // finished or created.
        boolean isCvt = cvtCurrency != null;
        Map<String, Set<Long>> filters = new HashMap<>();
        Set<String> orgNumberSet = new HashSet<>(16);
        // Collects the member ids per dimension key over all rows. Entity numbers are kept apart
        // because records store them as orgwithparent text.
        for (Map<String, String> row : rows) {
            for (Map.Entry<String, String> entry : row.entrySet()) {
                Set<Long> members = filters.computeIfAbsent(entry.getKey(), k -> new HashSet<>());
                IDNumberTreeNode node = MemberReader.findMemberByNumber(cube, entry.getKey(), entry.getValue());
                members.add(node.getId());
                if (PresetConstant.ENTITY_DIM.equals(entry.getKey())) {
                    orgNumberSet.add(entry.getValue());
                }
            }
        }

        Long modelId = MemberReader.findModelIdByNum(cube);
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", modelId);
        if(!orgNumberSet.isEmpty()){
           qf.add("orgwithparent", "in", orgNumberSet);
        }
        // Dimension keys become query field names: the scenario key maps to "scene" and the entity
        // key is skipped, so every other key must already match a field name.
        for (Map.Entry<String, Set<Long>> entry : filters.entrySet()) {
            String field = entry.getKey();
            if (PresetConstant.SCENE_DIM.equals(field)) {
                field = "scene";
            } else if (PresetConstant.ENTITY_DIM.equals(field)) {
                //已经获取单位字段
                continue;
            }
            if (!entry.getValue().isEmpty()) {
                qf.add(field,"in",entry.getValue());
            }
        }
        if (isCvt) {
            qf.add("cvtcurrency", "=", MemberReader.findCurrencyMemberByNum(cube, cvtCurrency).getId());
        }
        List<DynamicObject> listToUpdate = new ArrayList<>(10);
        List<DynamicObject> listToAdd = new ArrayList<>(10);
        DynamicObject[] dos = BusinessDataServiceHelper.load("bcm_convertstatus", "scene.id, scene.number, year.id, year.number, period.id, period.number, " +
                "entity.id, entity.number, orgwithparent," +
                "currency.id, currency.number, process.id, process.number, cvtcurrency.id, cvtcurrency.number, status, modifier, modifytime", qf.toArray());
        // Existing records are grouped by a six-key map of scenario, year, period, entity,
        // currency and process numbers. An incoming row only matches if its map has exactly these
        // keys and values.
        Multimap<Map<String, String>, DynamicObject> existMap = HashMultimap.create();
        for (DynamicObject dyn : dos) {
            Map<String, String> row = new HashMap<>();
            row.put(PresetConstant.SCENE_DIM, dyn.getString("scene.number"));
            row.put(PresetConstant.FY_DIM, dyn.getString("year.number"));
            row.put(PresetConstant.PERIOD_DIM, dyn.getString("period.number"));
            row.put(PresetConstant.ENTITY_DIM, dyn.getString("orgwithparent"));
            row.put(PresetConstant.CURRENCY_DIM, dyn.getString("currency.number"));
            row.put(PresetConstant.PROCESS_DIM, dyn.getString("process.number"));
            existMap.put(row, dyn);
        }

        if (isCvt) {
            for (Map<String, String> row : rows) {
                // Rows already in the conversion currency are skipped.
                if (Objects.equals(row.get(PresetConstant.CURRENCY_DIM), cvtCurrency)) {
                    continue;
                }

                Collection<DynamicObject> existDyn = existMap.get(row);
                if (!existDyn.isEmpty()) {
                    for (DynamicObject dynamicObject : existDyn) {
                        dynamicObject.set("status", ConvertStatusEnum.FINISH.getIndex());
                        dynamicObject.set("modifier", RequestContext.get().getUserId());
                        dynamicObject.set("modifytime", TimeServiceHelper.now());
                        listToUpdate.add(dynamicObject);
                    }
                } else {
                    // No record exists for this combination, so a new one is built from the row's
                    // members and the conversion currency, then marked finished.
                    DynamicObject info = BusinessDataServiceHelper.newDynamicObject("bcm_convertstatus");
                    info.set("id", GlobalIdUtil.genGlobalLongId());
                    info.set("model", modelId);
                    info.set("scene", MemberReader.findScenaMemberByNum(cube, row.get(PresetConstant.SCENE_DIM)).getId());
                    info.set("year", MemberReader.findFyMemberByNum(cube, row.get(PresetConstant.FY_DIM)).getId());
                    info.set("period", MemberReader.findPeriodMemberByNum(cube, row.get(PresetConstant.PERIOD_DIM)).getId());
                    info.set("currency", MemberReader.findCurrencyMemberByNum(cube, row.get(PresetConstant.CURRENCY_DIM)).getId());
                    info.set("cvtcurrency", MemberReader.findCurrencyMemberByNum(cube, cvtCurrency).getId());
                    info.set("entity", MemberReader.findEntityMemberByNum(cube, row.get(PresetConstant.ENTITY_DIM)).getId());
                    info.set("process", MemberReader.findProcessMemberByNum(cube, row.get(PresetConstant.PROCESS_DIM)).getId());
                    info.set("orgwithparent", row.get(PresetConstant.ENTITY_DIM));

                    info.set("status", ConvertStatusEnum.FINISH.getIndex());
                    info.set("modifier", RequestContext.get().getUserId());
                    info.set("modifytime", TimeServiceHelper.now());
                    listToAdd.add(info);
                }
            }
        } else {
            // Update mode only changes existing records to UPDATED; rows without a currency are
            // skipped and nothing is created.
            for (Map<String, String> row : rows) {

                if (row.get(PresetConstant.CURRENCY_DIM) == null) {
                    continue;
                }
                Collection<DynamicObject> existDyn = existMap.get(row);
                if (!existDyn.isEmpty()) {
                    for (DynamicObject dynamicObject : existDyn) {
                        dynamicObject.set("status", ConvertStatusEnum.UPDATED.getIndex());
                        dynamicObject.set("modifier", RequestContext.get().getUserId());
                        dynamicObject.set("modifytime", TimeServiceHelper.now());
                        listToUpdate.add(dynamicObject);
                    }
                }
            }
        }
        // Existing records go through update and new ones through save, each in one batch call and
        // only when non-empty.
        if (listToUpdate.size() > 0) {
            SaveServiceHelper.update(listToUpdate.toArray(new DynamicObject[]{}));
        }
        if (listToAdd.size() > 0) {
            SaveServiceHelper.save(listToAdd.toArray(new DynamicObject[]{}));
        }
    }

    /**
     * 判断当前折算路径下是否未设置汇率
     *
     * @param coverttxt 执行上下文
     * @return 未设置汇率时为true
     */
    public static boolean checkFromReportAndNoExchange(ExecuteContext coverttxt) {
        // Builds the query context from the execution context's model, scenario, year and period.
        BaseData baseData = new BaseData(coverttxt.getModel().getId(), coverttxt.getScenario(), coverttxt.getFy(), coverttxt.getPeriod());
        RateSchema exchangeRate = ExchangeQueryHelper.getRateSchemaByOrg(baseData, SimpleVo.newOne(coverttxt.getOrg()));
        List<Pair<Long, String>> paths = coverttxt.getNowPaths();
        // The first two entries of the current path supply the source and target currency numbers,
        // so the path needs at least two entries.
        RateModel rm = exchangeRate.getRateModelBySrcTgt(paths.get(0).p2, paths.get(1).p2);
        // Reference comparison with the empty sentinel, which getRateModelBySrcTgt returns when no
        // rate is set for the pair.
        if (rm == RateModel.EMPTY_RATE_MODEL) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

}
