/*
 * Converts an organisation's cube money values from one currency to another and saves them under
 * the target currency; it also derives current-period amounts from YTD figures. getOrgConvertPath
 * yields the currency pair from the entity tree. convertByPath walks consecutive pairs and, for
 * each listed process, calls convert. convert fetches the rate model, queries source-currency
 * cells, converts each value through ConvertUtil and saves the batch. Missing rates come back as
 * messages in a set. getUserDefindedRateNumber picks a rate type from prioritised formula rows.
 */
package kd.fi.bcm.business.convert.util;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.exception.CvtExchangeException;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ChangewayEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.util.OlapCommandUtil;

/**
 * Currency conversion of an organisation's cube data: each cell in the source currency is
 * converted with the organisation's rates (the account's exchange type and the change type's way
 * choose the rate) and written to the same cell in the target currency.
 */
public class ConvertServiceHelper {

    /**
     * Process members converted for each currency step, in this order; each process runs its own
     * query and save.
     */
    private static final String[] PROCESSES = {"IRpt", "RAdj"};

    /**
     * The conversion path of an organisation: its own currency, then its parent's when that
     * differs; empty when there is nothing to convert.
     */
    public static PairList<Long, String> getOrgConvertPath(BaseData baseData, SimpleVo org) {
        // Ends up with either no entries or two: the organisation's currency, then its parent's,
        // each as (currency id, number).
        PairList<Long, String> path = new PairList<>();
        IDNumberTreeNode node = MemberReader.findEntityMemberById(baseData.getModel().id, org.id);
        IDNumberTreeNode parent = node.getParent();
        // Returns empty when the entity is not found, has no parent, its parent has no currency,
        // or both carry the same currency.
        if (node == IDNumberTreeNode.NotFoundTreeNode || parent == null || parent.getCurrency() == null || parent.getCurrency().equals(node.getCurrency())) {
            return path;
        }
        String modelNum = baseData.getCube();
        // Currency ids are looked up by number in this model, so each currency must exist as a
        // member there.
        path.addPair(MemberReader.findCurrencyMemberByNum(modelNum, node.getCurrency()).getId(), node.getCurrency());
        path.addPair(MemberReader.findCurrencyMemberByNum(modelNum, parent.getCurrency()).getId(), parent.getCurrency());
        return path;
    }

    /** Converts along the path (each currency into the next); returns the problems met. */
    public static Set<String> convertByPath(List<Pair<Long, String>> path, Pair<Long, String> model, Pair<Long, String> entity, Pair<Long, String> fy,
                                           Pair<Long, String> period, Pair<Long, String> scenario, boolean onlyRule, boolean forceExec) {
        Set<String> msgs = new LinkedHashSet<>();
        // With onlyRule set, nothing is converted and the returned set is empty.
        if (onlyRule) {
            return msgs;
        }
        // Walks consecutive pairs. A path of n currencies gives n-1 steps, each run once per
        // process: [A, B] gives A->B for IRpt, then for RAdj. Fewer than two entries means no
        // step.
        for (int i = 0; i + 1 < path.size(); i++) {
            for (String process : PROCESSES) {
                // Messages from every step and process are merged. The LinkedHashSet keeps
                // first-seen order and drops repeated texts, and a failed step does not stop the
                // next one.
                msgs.addAll(convert(model.p2, scenario.p2, fy.p2, period.p2, entity.p2, process, path.get(i).p2, path.get(i + 1).p2));
            }
        }
        return msgs;
    }

    /** As {@link #convertByPath}, for one template's data (the template's accounts). */
    public static Set<String> convertByPath(long tmplId, List<Pair<Long, String>> path, Pair<Long, String> model, Pair<Long, String> entity,
                                           Pair<Long, String> fy, Pair<Long, String> period, Pair<Long, String> scenario) {
        // Passes onlyRule=false, so every step of the path is converted.
        return convertByPath(path, model, entity, fy, period, scenario, false, false);
    }

    /** Converts one process of an organisation from its own currency into another. */
    public static Set<String> convert4ProcessSpilt(long modelId, String scene, String fy, String period, String entity, String process,
                                                  String cvtCurrency, boolean forceExec) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        // The source currency is the entity's own. If it is missing or already the target, an
        // empty set is returned with no query.
        String ec = MemberReader.findEntityMemberByNum(modelNum, entity).getCurrency();
        if (ec == null || ec.equals(cvtCurrency)) {
            return new LinkedHashSet<>();
        }
        return convert(modelNum, scene, fy, period, entity, process, ec, cvtCurrency);
    }

    /**
     * Returns the problems met. An empty set means the cells were saved or no source cell was
     * found.
     */
    private static Set<String> convert(String modelNum, String scene, String fy, String period, String entity, String process, String src, String tgt) {
        Set<String> msgs = new LinkedHashSet<>();
        Long modelId = MemberReader.findModelIdByNum(modelNum);
        // Members are looked up by number; the resulting baseData keys the rate lookups below.
        BaseData baseData = new BaseData(modelId, MemberReader.findScenaMemberByNum(modelNum, scene), MemberReader.findFyMemberByNum(modelNum, fy),
                MemberReader.findPeriodMemberByNum(modelNum, period));
        RateModel rate = ConvertUtil.getExchangeRateDetail(baseData, entity, src, tgt);
        // Without a rate model, no query is made and a single message names the organisation and
        // both currencies.
        if (rate == null || rate == RateModel.EMPTY_RATE_MODEL) {
            msgs.add(String.format(ResManager.loadKDString("组织%1$s缺少%2$s到%3$s的汇率。", "ConvertServiceHelper_0", "fi-bcm-business"), entity, src, tgt));
            return msgs;
        }
        // Full dimension numbers of the model, used as query columns, as save dimensions and as
        // the member order in cells.
        String[] dims = MemberReader.getDimensionShortNumber2NumberMap(modelNum).values().toArray(new String[0]);
        String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
        SQLBuilder sql = new SQLBuilder(modelNum);
        sql.addSelectField(dims);
        sql.addMeasures(measure);
        sql.addFilter(DimTypesEnum.SCENARIO.getNumber(), scene);
        sql.addFilter(DimTypesEnum.YEAR.getNumber(), fy);
        sql.addFilter(DimTypesEnum.PERIOD.getNumber(), period);
        sql.addFilter(DimTypesEnum.ENTITY.getNumber(), entity);
        sql.addFilter(DimTypesEnum.PROCESS.getNumber(), process);
        sql.addFilter(DimTypesEnum.CURRENCY.getNumber(), src);
        MDResultSet rs = OlapServiceHelper.queryData(sql);
        // The change type dimension is optional per model and decides how each row's rate is
        // chosen.
        boolean hasChangeType = Arrays.asList(dims).contains(DimTypesEnum.CHANGETYPE.getNumber());
        Map<String, ExchangeEnum> exchanges = new HashMap<>();
        Map<String, ChangewayEnum> ways = new HashMap<>();
        CellSet cells = new CellSet(dims, new String[]{measure});
        int count = 0;
        while (rs != null && rs.next()) {
            String account = rs.getString(DimTypesEnum.ACCOUNT.getNumber());
            String changeType = hasChangeType ? rs.getString(DimTypesEnum.CHANGETYPE.getNumber()) : null;
            // The exchange type is read once per account and cached, so each distinct account
            // costs one query per call. Change ways are cached per change type in the same way.
            ExchangeEnum exc = exchanges.computeIfAbsent(account, a -> ExchangeEnum.getExchangeEnumByIndex(property("bcm_accountmembertree", modelId, a, "exchange")));
            // without a change type dimension the data are balances: they convert as at the period end
            ChangewayEnum way = changeType == null ? ChangewayEnum.End : ways.computeIfAbsent(changeType, c -> ChangewayEnum.getChangewayEnumByIndex(property("bcm_changetypemembertree", modelId, c, "changeway")));
            BigDecimal value = rs.getBigDecimal(measure);
            // The same members as the source row, except currency becomes tgt, so the converted
            // value lands in the matching target-currency cell.
            String[] members = new String[dims.length];
            for (int i = 0; i < dims.length; i++) {
                members[i] = DimTypesEnum.CURRENCY.getNumber().equals(dims[i]) ? tgt : rs.getString(dims[i]);
            }
            try {
                // A null source value is stored as null rather than converted.
                cells.set(members, measure, value == null ? null : ConvertUtil.convert(baseData, entity, src, tgt, account, changeType, exc, way, value));
            } catch (CvtExchangeException e) {
                // an account's rate is missing: the problem is reported and nothing is written
                msgs.add(e.getMessage());
                return msgs;
            }
            // Counts rows put into cells; only a non-zero count leads to a save.
            count++;
        }
        if (count > 0) {
            // One save per call covers every converted row. The S3 source type is added to the
            // command through addSourceMeasure.
            SaveCommandInfo info = new SaveCommandInfo();
            info.setMeasures(new String[]{measure});
            info.setDimensions(dims);
            OlapCommandUtil.addSourceMeasure(modelNum, info, OlapSourceEnum.S3.getType());
            OlapServiceHelper.saveData(info, cells, modelNum);
        }
        return msgs;
    }

    /**
     * Reads one field of the member with that number in the model, as a string; null when no row
     * matches.
     */
    private static String property(String entity, long modelId, String number, String field) {
        DynamicObject dy = QueryServiceHelper.queryOne(entity, field, new QFilter[]{new QFilter("model", "=", modelId).and("number", "=", number)});
        return dy == null ? null : dy.getString(field);
    }

    /**
     * Writes the current-period amounts of an organisation's currency data: the period's YTD less
     * the previous period's (change types "YTD" and "CurrentPeriod").
     */
    public static void generateDataOfCurrPeriodOrYDT(Pair<Long, String> model, Pair<Long, String> org, Pair<Long, String> fy, Pair<Long, String> period,
                                                     Pair<Long, String> scenario, Pair<Long, String> currency, boolean forceExec) {
        String modelNum = model.p2;
        String[] dims = MemberReader.getDimensionShortNumber2NumberMap(modelNum).values().toArray(new String[0]);
        // Models without a change type dimension have no YTD data to derive from, so nothing
        // happens.
        if (!Arrays.asList(dims).contains(DimTypesEnum.CHANGETYPE.getNumber())) {
            return;
        }
        // last holds [year, period] of the preceding period. When it or its period is null,
        // previous stays empty and each current-period value equals its YTD.
        String[] last = kd.fi.bcm.common.util.PeriodUtils.getLastPeriodIncludeYear(modelNum, fy.p2, period.p2, false);
        // Map keys are the members of a cell joined by "|" in dims order; both maps hold change
        // type "YTD" in that slot, so their keys line up.
        Map<String, BigDecimal> current = ytd(modelNum, dims, scenario.p2, fy.p2, period.p2, org.p2, currency.p2);
        Map<String, BigDecimal> previous = last == null || last[1] == null ? new HashMap<>() : ytd(modelNum, dims, scenario.p2, last[0], last[1], org.p2, currency.p2);
        String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
        CellSet cells = new CellSet(dims, new String[]{measure});
        int ct = Arrays.asList(dims).indexOf(DimTypesEnum.CHANGETYPE.getNumber());
        // Each current YTD cell gets its previous-period counterpart subtracted: YTD 150 now and
        // 100 before gives a CurrentPeriod value of 50.
        current.forEach((key, v) -> {
            // The -1 limit keeps trailing empty members, so the array length stays dims.length and
            // indexes match dims.
            String[] members = key.split("\\|", -1);
            String[] prevKey = members.clone();
            int y = Arrays.asList(dims).indexOf(DimTypesEnum.YEAR.getNumber());
            int p = Arrays.asList(dims).indexOf(DimTypesEnum.PERIOD.getNumber());
            // The previous cell's key differs only in year and period, which are swapped to last's
            // before the lookup.
            if (last != null) {
                prevKey[y] = last[0];
                prevKey[p] = last[1];
            }
            // No previous cell counts as zero, so a cell new this period gets its full YTD.
            BigDecimal prev = previous.getOrDefault(String.join("|", prevKey), BigDecimal.ZERO);
            members[ct] = "CurrentPeriod";
            cells.set(members, measure, v.subtract(prev));
        });
        // Cells that had YTD last period but none now are moved to the current year and period. If
        // no current cell matches, the negation is written: 80 before and nothing now gives -80.
        previous.forEach((key, v) -> {
            String[] members = key.split("\\|", -1);
            members[Arrays.asList(dims).indexOf(DimTypesEnum.YEAR.getNumber())] = fy.p2;
            members[Arrays.asList(dims).indexOf(DimTypesEnum.PERIOD.getNumber())] = period.p2;
            if (!current.containsKey(String.join("|", members))) {
                members[ct] = "CurrentPeriod";
                cells.set(members, measure, v.negate());
            }
        });
        // Saves only when either period had data.
        if (!current.isEmpty() || !previous.isEmpty()) {
            SaveCommandInfo info = new SaveCommandInfo();
            info.setMeasures(new String[]{measure});
            info.setDimensions(dims);
            OlapCommandUtil.addSourceMeasure(modelNum, info, OlapSourceEnum.S3.getType());
            OlapServiceHelper.saveData(info, cells, modelNum);
        }
    }

    /**
     * Reads money in the YTD change type for one period, keyed like the maps above. Null values
     * become zero, and a repeated key keeps the last row read.
     */
    private static Map<String, BigDecimal> ytd(String modelNum, String[] dims, String scene, String fy, String period, String org, String currency) {
        String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
        SQLBuilder sql = new SQLBuilder(modelNum);
        sql.addSelectField(dims);
        sql.addMeasures(measure);
        sql.addFilter(DimTypesEnum.SCENARIO.getNumber(), scene);
        sql.addFilter(DimTypesEnum.YEAR.getNumber(), fy);
        sql.addFilter(DimTypesEnum.PERIOD.getNumber(), period);
        sql.addFilter(DimTypesEnum.ENTITY.getNumber(), org);
        sql.addFilter(DimTypesEnum.CURRENCY.getNumber(), currency);
        sql.addFilter(DimTypesEnum.CHANGETYPE.getNumber(), "YTD");
        MDResultSet rs = OlapServiceHelper.queryData(sql);
        Map<String, BigDecimal> map = new HashMap<>();
        while (rs != null && rs.next()) {
            String[] members = new String[dims.length];
            for (int i = 0; i < dims.length; i++) {
                members[i] = rs.getString(dims[i]);
            }
            BigDecimal v = rs.getBigDecimal(measure);
            map.put(String.join("|", members), v == null ? BigDecimal.ZERO : v);
        }
        return map;
    }

    /**
     * The rate (by number) a user defined conversion formula sets for the organisation and
     * currencies, or null when none applies: the lists hold the formulas (ratetype, currency,
     * cvtcurrency) by priority.
     */
    public static String getUserDefindedRateNumber(List<Pair<Long, String>> path, Pair<Long, String> model, Pair<Object, Object> org,
                                                   Pair<Long, String> year, Pair<Long, String> period, Pair<Long, String> scene,
                                                   Map<String, String[]> scopeMap, Map<Integer, List<DynamicObject>> userDefindedList) {
        // Needs at least a source and a target currency; only the first two path entries are used.
        if (path.size() < 2 || userDefindedList == null) {
            return null;
        }
        String src = path.get(0).p2;
        String tgt = path.get(1).p2;
        // Lists are tried in ascending key order, and each list in its own order. The first row
        // whose currency and cvtcurrency both match supplies ratetype. Example: {1:[USD->EUR],
        // 2:[row without currency fields]} with path USD->HKD fails row 1 on cvtcurrency, matches
        // row 2, and returns row 2's ratetype.
        return userDefindedList.entrySet().stream().sorted(Map.Entry.comparingByKey()).flatMap(e -> e.getValue().stream())
                .filter(f -> matches(f, "currency", src) && matches(f, "cvtcurrency", tgt))
                .map(f -> f.getString("ratetype")).findFirst().orElse(null);
    }

    private static boolean matches(DynamicObject f, String field, String number) {
        // An absent or null field matches any currency.
        if (!f.containsProperty(field) || f.get(field) == null) {
            return true;
        }
        Object v = f.get(field);
        // A reference value is compared by its "number"; any other value by its string form.
        return number.equals(v instanceof DynamicObject ? ((DynamicObject) v).getString("number") : String.valueOf(v));
    }
}
