/*
 * Carries balances and exchange rates from a source period into the opening of a target period in
 * a consolidation cube. simpleCarry first clears target cells under the CWP and AutoCWP
 * audit-trail members. It then copies ending balances with CarryInfo express rules, first from the
 * default source period and then from per-entity and per-account special source periods read from
 * bcm_carrymap. After that it copies rate accounts and bcm_exchagerate rate records.
 * getCarryLastSetting and getSpecialCarryLast decide which prior period, year and scenario feed
 * each current period, and both memoise their results per thread in ThreadCache. carryYear ties
 * these together: it resolves the setting, runs simpleCarry, and saves one bcm_carryentity status
 * record per organisation.
 */
package kd.fi.bcm.business.carry;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.exchangeRate.ExchageRateServiceHelper;
import kd.fi.bcm.business.exchangeRate.ExchangeRateShareSceneHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.SysMembConstant;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.dimension.DataFromEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.OlapCommandUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.util.BatchProcessHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Every member is static and the class holds no instance state; all reads and writes go through
 * platform query, save and OLAP helpers.
 */
@SuppressWarnings("all")
public class CarryServiceHelper {

    /**
     * Seven change-type member numbers exposed to callers; Arrays.asList gives a fixed-size list,
     * so add or remove on it throws.
     */
    public static final List<String> CT_DATAFROMISNULL = Arrays.asList("BBOY", "BBOY01", "BBOY02",
            "BBOY03", "BBOY04", "BFLY", "BOP");
    /**
     * Key of each {id, scope} map in a special-rule JSON; its value is parsed as an integer and
     * resolved with RangeEnum.getRangeByVal.
     */
    private static final String SCOPE ="scope";
    /**
     * Joins entity and account, or entity and source period, into composite map keys; splitting
     * must use the escaped form "\\|", because a bare "|" is regex alternation and would split
     * between every character.
     */
    private static final String KEY_SPLIT ="|";

    /**
     * Source coordinates are lastScenario/fyNum/perNum and target coordinates are
     * scenario/tarFyNum/tarPerNum; an empty or null accountNums means all non-rate accounts plus
     * every rate account, and a null currency adds no currency filter. The returned builder holds
     * "number@rangeName," pieces for special-rule members, and it is emptied when no special pair
     * applies.
     */
    public static StringBuilder simpleCarry(long modelId, String cube, String lastScenario, String fyNum,
            String perNum, String scenario, String tarFyNum, String tarPerNum, Set<String> orgNums,
            Set<String> accountNums, String currency) {
        StringBuilder sb = new StringBuilder();
        String[] mainAccounts;
        Set<String> exchangeRateAccounts = new HashSet<>();
        // A caller-supplied account list is split in two: exchange-rate-type accounts go only to
        // the rate carry below, all others become the main balance accounts.
        if (!CollectionUtils.isEmpty(accountNums)) {

            QFilter modelFilter = new QFilter("model", "=", modelId);
            QFilter accountFilter = new QFilter("number", "in", accountNums);
            DynamicObjectCollection cols = QueryServiceHelper.query("bcm_accountmembertree", "number,accounttype",
                    new QFilter[] { modelFilter, accountFilter });
            Set<String> normalNums = new HashSet();
            for (DynamicObject dyn : cols) {
                // Accounts with no type are dropped from both groups, and the check also keeps the
                // equals call below from hitting null.
                if (dyn.getString("accounttype") == null) {
                    continue;
                }
                if (dyn.getString("accounttype").equals(AccountTypeEnum.EXCHANGERATE.index)) {
                    exchangeRateAccounts.add(dyn.getString("number"));
                    continue;
                }
                normalNums.add(dyn.getString("number"));
            }
            mainAccounts = normalNums.toArray(new String[0]);
        } else {
            // With no account list, every account of the model whose type is not exchange rate is
            // carried.
            mainAccounts = getAccount(modelId);
        }

        // When every listed account is a rate account, mainAccounts is empty, the balance carry is
        // skipped and only the rate carry below runs.
        if (mainAccounts.length > 0) {
            boolean existChangeTypeDimension = MemberReader.isExistChangeTypeDimension(modelId);
            // Target coordinates shared by the default run and every special run: year and period,
            // BFLY on the change-type dimension when the model has one, and the currency when
            // given.
            PairList<String, String> targPairList = PairList.newWithParam(DimTypesEnum.YEAR.getNumber(), tarFyNum);
            targPairList.addPair(DimTypesEnum.PERIOD.getNumber(), tarPerNum);
            /* BFLY-期初权益-BOP */
            if (existChangeTypeDimension) {
                targPairList.addPair(DimTypesEnum.CHANGETYPE.getNumber(), "BFLY");
            }
            if (currency != null) {
                targPairList.addPair(DimTypesEnum.CURRENCY.getNumber(), currency);
            }

            // Target cells under the CWP/AutoCWP audit trails are cleared before any balance is
            // written, so a rerun does not keep earlier values in cells the new run leaves
            // untouched.
            doDeleteCWP(modelId, cube, tarFyNum, tarPerNum, orgNums, mainAccounts, currency);
            // Default carry for all requested organisations and main accounts from the default
            // source period perNum.
            runCommonV( cube, lastScenario, scenario, fyNum, perNum, orgNums, currency, mainAccounts, existChangeTypeDimension, targPairList);

            // Shape is target period number -> source period number -> list of JSON scope rules;
            // the first argument is the cube and is used as the model number.
            Map<String, Map<String, List<String>>> carrySpecialSetting = getCarrySpecialSetting(cube, scenario,
                    tarFyNum);
            // A null here means no special rule targets this period, so only the default carry
            // stands.
            Map<String, List<String>> specials = carrySpecialSetting.get(tarPerNum);
            if (specials != null) {
                // 核心map，一个科目或实体只需要一次结转
                Map<String, String> specialMap = new HashMap<>(16);
                specials.forEach((key, val) -> {
                    // Rules whose source period equals the default perNum are skipped because the
                    // default run already read that period.
                    if (!key.equals(perNum)) {
                        for (String v : val) {
                            // Each rule parses to a map from dimension sign to a list of {id,
                            // scope} maps.
                            Map<String, List<Map<String, String>>> tempMapList = SerializationUtils.fromJsonString(v,
                                    Map.class);
                            Set<String> entities = new HashSet<>(16);
                            Set<String> accounts = new HashSet<>(16);
                            tempMapList.forEach((dim, scopes) -> {
                                // Within one dimension a repeated member id keeps the scope of its
                                // last occurrence.
                                Map<String, Integer> idScopeMap = new HashMap<>(16);
                                if (CollectionUtils.isNotEmpty(scopes)) {
                                    scopes.forEach(map -> {
                                        Integer integer = idScopeMap.put(map.get("id"),
                                                Integer.valueOf(map.get(SCOPE)));
                                    });
                                }
                                // Each account member is expanded by its range through
                                // MembRangeItem into the account numbers it covers, and it is also
                                // recorded in sb as "number@rangeName,".
                                if (dim.equals(SysDimensionEnum.Account.getSign())) {
                                    idScopeMap.forEach((id, scope) -> {

                                        String accountNum = MemberReader
                                                .findMemberById(modelId, "bcm_accountmembertree", Long.valueOf(id))
                                                .getNumber();
                                        new MembRangeItem("bcm_accountmembertree", Long.valueOf(id), accountNum,
                                                RangeEnum.getRangeByVal(scope), false, Long.valueOf(modelId))
                                                        .matchItems(c -> accounts.add(c.number));

                                        sb.append(accountNum).append("@")
                                                .append(RangeEnum.getRangeByVal(scope).getName()).append(",");
                                    });
                                } else if (dim.equals(SysDimensionEnum.Entity.getSign())) {
                                    idScopeMap.forEach((id, scope) -> {
                                        String entityNum = MemberReader
                                                .findMemberById(modelId, "bcm_entitymembertree", Long.valueOf(id))
                                                .getNumber();
                                        new MembRangeItem("bcm_entitymembertree", Long.valueOf(id), entityNum,
                                                RangeEnum.getRangeByVal(scope), false, Long.valueOf(modelId))
                                                        .matchItems(c -> entities.add(c.number));
                                        sb.append(entityNum).append("@")
                                                .append(RangeEnum.getRangeByVal(scope).getName()).append(",");
                                    });
                                }
                            });
                            // A rule that names no members of a dimension does not restrict it, so
                            // it falls back to all requested organisations or all main accounts.
                            Set<String> specialEntities = entities;
                            Set<String> specialAccounts = accounts;
                            HashSet<String> mainAs = new HashSet<>(Arrays.asList(mainAccounts));
                            if (specialEntities.isEmpty()) {
                                specialEntities = orgNums;
                            }
                            if (specialAccounts.isEmpty()) {
                                specialAccounts = mainAs;
                            }

                            for (String entity : specialEntities) {
                                for (String account : specialAccounts) {
                                    // Only pairs inside this run's scope are kept; e.g. orgNums
                                    // {E1,E2}, rule entities {E2,E3}, rule accounts {A1},
                                    // mainAccounts {A1,A2} leaves only "E2|A1" mapped to the
                                    // rule's source period.
                                    if (orgNums.contains(entity) && mainAs.contains(account)) {
                                        specialMap.put(entity + KEY_SPLIT + account, key);
                                    }
                                }
                            }

                        }
                    }
                });

                if (specialMap.size() > 0) {
                    /*
                     * 汇总结转
                     */
                    Map<String, Set<String>> entPeriodAccounts = new HashMap<>(16);
                    // Regroups pairs per entity and source period so each group needs one run;
                    // e.g. {"E2|A1":"M03","E2|A2":"M03"} becomes {"E2|M03":{A1,A2}}.
                    specialMap.forEach((key, value) -> {
                        String[] splits = key.split("\\"+KEY_SPLIT);
                        String ent = splits[0];
                        String acc = splits[1];
                        entPeriodAccounts.putIfAbsent(ent + KEY_SPLIT + value, new HashSet<>());
                        entPeriodAccounts.get(ent + KEY_SPLIT + value).add(acc);
                    });
                    
                    // Each group re-runs the balance carry from its own source period for one
                    // entity and its accounts, writing to the same target coordinates as the
                    // default run; BatchProcessHelper.handleSync executes each group's task.
                    entPeriodAccounts.forEach((key, value) -> BatchProcessHelper.handleSync(() -> {
                        String[] splits = key.split("\\"+KEY_SPLIT);
                        runCommonV(cube, lastScenario, scenario, fyNum, splits[1], Collections.singleton(splits[0]),
                                currency, value.toArray(new String[0]), existChangeTypeDimension, targPairList);
                    }));
                } else if (sb.length() > 0) {
                    sb.setLength(0);
                }
            }
        }

        // Maps each source rate account to its beginning-of-year target account.
        Map<String, String> carrymap = new HashMap<>();
        // A full carry (no account list) always carries the three standard rate accounts plus the
        // user-defined ones.
        if (CollectionUtils.isEmpty(accountNums)) {
            carrymap.put("ClosingRate", "BOYRate"); // 期末汇率
            carrymap.put("UserdefinedRate", "BOYUserdefinedRate"); // 自定义内外汇率
            carrymap.put("AverageRate", "BOYAverageRate"); // 平均汇率
            handleUserDefineN(modelId, carrymap);//处理业务台账自定义n
        } else {
            // With an account list, a rate account is carried only when the caller listed its
            // target beginning-of-year account.
            if (!exchangeRateAccounts.isEmpty()) {
                if (exchangeRateAccounts.contains("BOYRate")) {
                    carrymap.put("ClosingRate", "BOYRate");
                }
                if (exchangeRateAccounts.contains("BOYUserdefinedRate")) {
                    carrymap.put("UserdefinedRate", "BOYUserdefinedRate");
                }
                if (exchangeRateAccounts.contains("BOYAverageRate")) {
                    carrymap.put("AverageRate", "BOYAverageRate");
                }
            }
        }
        if (!carrymap.isEmpty()) {// 汇率结转
            Map<String, Long> exchangeScheme = new HashMap<>(16);
            // Entities flagged as having an exchange-rate scheme in this model, keyed by number to
            // their id.
            QueryServiceHelper
                    .query("bcm_entitymembertree",
                            "id,number", new QFBuilder(
                                    "model", "=", modelId).add("isexchangerate", "=", "1").toArray())
                    .forEach(o3 -> {
                        exchangeScheme.put(o3.getString("number"), o3.getLong("id"));
                    });

            // 找出模型中含有汇率方案的 leftOrg
            Set<String> leftOrg = orgNums.stream().filter(exchangeScheme::containsKey).collect(Collectors.toSet());
            // Organisations without a rate scheme take no part in the rate carry; if none remain,
            // both the rate-account copy and the rate-record copy are skipped.
            if (!leftOrg.isEmpty()) {
                // No account filter is set here; each express names its own source and target
                // account instead.
                CarryInfo info = getComCarryInfo(cube, scenario, leftOrg);
                info.prepareRun();
                info.setOlapSourceType(OlapSourceEnum.S2);
                // One express per rate account; the source adds scenario lastScenario explicitly,
                // while the target takes the scenario filter of the CarryInfo.
                carrymap.forEach((key, value) -> {
                    PairList<String, String> targPairList1 = PairList.newWithParam(DimTypesEnum.ACCOUNT.getNumber(),
                            value);
                    targPairList1.addPair(DimTypesEnum.YEAR.getNumber(), tarFyNum);
                    targPairList1.addPair(DimTypesEnum.PERIOD.getNumber(), tarPerNum);

                    PairList<String, String> srcPairList = PairList.newWithParam(DimTypesEnum.ACCOUNT.getNumber(),
                            key);
                    srcPairList.addPair(DimTypesEnum.SCENARIO.getNumber(), lastScenario);
                    srcPairList.addPair(DimTypesEnum.YEAR.getNumber(), fyNum);
                    srcPairList.addPair(DimTypesEnum.PERIOD.getNumber(), perNum);
                    if (currency != null) {
                        targPairList1.addPair(DimTypesEnum.CURRENCY.getNumber(), currency);
                        srcPairList.addPair(DimTypesEnum.CURRENCY.getNumber(), currency);
                    }
                    info.addOneRunExpress(targPairList1, srcPairList);
                });
                info.runVExpress();

                // Besides the cube cells, the rate records of the same organisations are copied
                // into the target period.
                Set<Long> leftOrgId = leftOrg.stream().map(exchangeScheme::get).collect(Collectors.toSet());
                getExchangeData(modelId, cube, scenario, tarFyNum, tarPerNum, lastScenario, fyNum, perNum, leftOrgId);
            }
        }
        return sb;
    }
    
    /**
     * Adds each user-defined rate account that does not already start with "boy" as a source
     * mapped to "boy" plus its name, e.g. "X" -> "boyX"; the prefix test is case-sensitive.
     */
    private static void handleUserDefineN(Long modelId, Map<String, String> carrymap) {
        Set<String> userdefinedRates = ExchageRateServiceHelper.getUserdefinedrateAccountIgnoreCase(modelId);
        userdefinedRates.stream()
                .filter(s->
                 !s.startsWith("boy"))
                .forEach(v->carrymap.put(v, "boy"+v));
    }
    
    /**
     * Field-level twin of the method above: for each such account name, copies the rate record's
     * field of that name into the "boy"-prefixed field of the target record.
     */
    private static void handleUserDefineN(Long modelId, DynamicObject source, DynamicObject target) {
        Set<String> userdefinedRates = ExchageRateServiceHelper.getUserdefinedrateAccountIgnoreCase(modelId);
        userdefinedRates.stream()
                .filter(s->
                 !s.startsWith("boy"))
                .forEach(v->{
                    // Null and zero values are skipped, so the target keeps whatever that field
                    // already held.
                    if(source.get(v)!=null&&source.getBigDecimal(v).compareTo(BigDecimal.ZERO)!=0) {
                        target.set("boy"+v, source.get(v));    
                    }
                });
    }

    /**
     * Builds one express from the source year, scenario, period and ending-balance change type
     * into tarPairList, restricted by the scenario, organisations and accounts; filters must be
     * added before prepareRun, and the source type is set before expresses are added and run.
     */
    private static void runCommonV(String cube, String lastScenario, String scenario, String fyNum, String perNum,
            Set<String> orgNums, String currency, String[] mainAccounts, boolean existChangeTypeDimension,
            PairList<String, String> tarPairList) {
        CarryInfo info = getComCarryInfo(cube, scenario, orgNums);
        PairList<String, String> srcPairList = PairList.newWithParam(DimTypesEnum.YEAR.getNumber(), fyNum).addPair(
                DimTypesEnum.SCENARIO.getNumber(), lastScenario);
        info.addFilter(DimTypesEnum.ACCOUNT.getNumber(), mainAccounts);
        info.prepareRun();
        info.setOlapSourceType(OlapSourceEnum.S2);

        /* BFLY-期初权益-BOP */
        srcPairList.addPair(DimTypesEnum.PERIOD.getNumber(), perNum);
        if (existChangeTypeDimension) {
            // The source is read at EndingBalance and the callers' target pair list writes to
            // BFLY, so closing balances become opening balances.
            srcPairList.addPair(DimTypesEnum.CHANGETYPE.getNumber(), "EndingBalance");
        }
        if (currency != null) {
            srcPairList.addPair(DimTypesEnum.CURRENCY.getNumber(), currency);
        }
        info.addOneRunExpress(tarPairList, srcPairList);
        info.runVExpress();
    }

    /**
     * Returns target period number -> source period number -> JSON scope strings; the map is empty
     * when no bcm_carrymap exists for the model, scenario and year, or when it has no special
     * entries.
     */
    public static Map<String, Map<String, List<String>>> getCarrySpecialSetting(String modelNum, String scenario,
            String yearNum) {
        Map<String, Map<String, List<String>>> map = new HashMap<>(16);// 本期：{上期：规则列表[{维度：维度成员[scope]}]}
        QFilter qfModel = new QFilter("model", "=", MemberReader.findModelIdByNum(modelNum));
        QFilter qfScenario = new QFilter("scenario", "=",
                MemberReader.findScenaMemberByNum(modelNum, scenario).getId());
        QFilter qfYear = new QFilter("year", "=", MemberReader.findFyMemberByNum(modelNum, yearNum).getId());

        // Only the id is queried first; the full record with its entry collections is then loaded
        // from cache.
        DynamicObject carryObj = QueryServiceHelper.queryOne("bcm_carrymap", "id",
                new QFilter[] { qfModel, qfScenario, qfYear });
        if (carryObj != null) {
            DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache(carryObj.getLong("id"),
                    "bcm_carrymap");
            if (dyn != null && !dyn.getDynamicObjectCollection("specialentry").isEmpty()) {
                DynamicObjectCollection carryObjs = dyn.getDynamicObjectCollection("specialentry");
                for (DynamicObject carry : carryObjs) {
                    String accountScope = carry.getString("accountscope");
                    // Entries that carry an accountscope value yield an empty scope and are
                    // skipped; only dimensionscope rules are collected.
                    String scopes = StringUtils.isEmpty(accountScope) ? carry.getString("dimensionscope") : "";
                    if (StringUtils.isNotEmpty(scopes)) {
                        String sourceNum = carry.getDynamicObject("sourceperiod").getString("number");
                        DynamicObjectCollection colls = carry.getDynamicObjectCollection("beforeperiod");
                        if (!kd.bos.orm.util.CollectionUtils.isEmpty(colls)) {
                            for (DynamicObject coll : colls) {
                                // One rule can target several periods through the beforeperiod
                                // multi-select, and it is added under each of them; LinkedHashMap
                                // keeps source periods in first-seen order, which fixes the order
                                // in which simpleCarry lets later rules overwrite earlier ones.
                                map.putIfAbsent(coll.getString("fbasedataid.number"),
                                        new LinkedHashMap<>(16));
                                Map<String, List<String>> tem = map.get(coll.getString("fbasedataid.number"));
                                tem.putIfAbsent(sourceNum, new ArrayList<>());
                                tem.get(sourceNum).add(scopes);
                            }
                        }
                    }
                }
            }
        }
        return map;
    }

    /**
     * Carries each non-merge change-type member that has a data source: last year's value of the
     * mapped change type is written to this year's member, within the context's organisations,
     * accounts, period and optional currency.
     */
    public static void carry(CarryContext ctx) {
        boolean isFalse = false;
        // An unavailable context does nothing and returns silently.
        if (!ctx.isAvailable()) {
            return;
        }
        CarryInfo info = getComCarryInfo(ctx.getModel().p2, ctx.getScene().p2, ctx.getOrgs());
        info.addFilter(PresetConstant.ACCOUNT_DIM, ctx.getAccounts().toArray(new String[0]));
        info.addFilter(PresetConstant.PERIOD_DIM, ctx.getPeriod().p2);
        if (ctx.getCurrency() != null) {
            info.addFilter(PresetConstant.CURRENCY_DIM, ctx.getCurrency().p2);
        }
        info.prepareRun();
        // This run uses source type S3, whereas the balance and rate carries use S2.
        info.setOlapSourceType(OlapSourceEnum.S3);

        QFBuilder qf = new QFBuilder(); // 找出取数时段有的非区间值
        qf.add("model", "=", ctx.getModel().p1);
        qf.add("ismerge", "=", isFalse);// 不含合并

        // Change types whose datafrom is the NULL value are excluded; the optional list narrows
        // the query to the given numbers.
        qf.add("datafrom", "!=", DataFromEnum.NULL.getValue());// 创建来源
        if (ctx.getChangetypes() != null) {
            qf.add("number", "in", ctx.getChangetypes());
        }

        DynamicObjectCollection col = QueryServiceHelper.query("bcm_changetypemembertree",
                "id, number, datafrom", qf.toArray());

        // For example "FY2024" gives "FY2023"; a year not starting with "FY" gives null.
        String lastYear = getLastYear(ctx.getYear().p2);

        MemberReader.isExistChangeTypeDimension(ctx.getModel().p1);
        col.forEach(e -> {// 结转
            String datafrom = e.getString("datafrom");
            String number = e.getString("number");
            String fromNumber = null;
            // Without a change-type dimension fromNumber stays null, so no express is added for
            // any member.
            if (MemberReader.isExistChangeTypeDimension(ctx.getModel().p1)) {
                // The three last-period data sources map to the YTD, CurrentPeriod and
                // EndingBalance members; any other datafrom value is used as the member number
                // itself.
                if (datafrom.equals(String.valueOf(DataFromEnum.LSP_YTD.getValue()))) {
                    fromNumber = "YTD";
                } else if (datafrom.equals(String.valueOf(DataFromEnum.LSP_CURRENTPERIOD.getValue()))) {
                    fromNumber = "CurrentPeriod";
                } else if (datafrom.equals(String.valueOf(DataFromEnum.LSP_ENDBALANCE.getValue()))) {
                    fromNumber = "EndingBalance";
                } else {
                    fromNumber = datafrom;
                }
            }
            if(StringUtils.isNotBlank(fromNumber)) {
            info.addOneRunExpress(
                    PairList.newWithParam(PresetConstant.CHANGETYPE_DIM, number).addPair(PresetConstant.FY_DIM,
                            ctx.getYear().p2),
                    PairList.newWithParam(PresetConstant.CHANGETYPE_DIM, fromNumber).addPair(PresetConstant.FY_DIM,
                            lastYear));
            
            // The run sits inside the loop, so it is triggered once for each change-type member
            // that got an express.
            info.runVExpress();
        }
        });
    }

    /**
     * 上一年：FY开头的年份编码减一
     * 
     * @param year
     * @return
     */
    private static String getLastYear(String year) {
        // A suffix that is not an integer makes parseInt throw NumberFormatException.
        if (year != null && year.startsWith("FY")) {
            year = year.substring(2);
            return "FY" + (Integer.parseInt(year) - 1);
        }
        return null;
    }

    /**
     * 获取按场景和组织过滤的CarryInfo，调用方再追加维度并准备环境
     */
    private static CarryInfo getComCarryInfo(String cube, String scenario, Collection<String> orgnumbers) {
        // With null or empty organisations no entity filter is set, so the run is limited only by
        // scenario and whatever the caller adds.
        CarryInfo info = new CarryInfo(cube);
        info.addFilter(PresetConstant.SCENE_DIM, scenario);
        if (orgnumbers != null && !orgnumbers.isEmpty()) {
            info.addFilter(PresetConstant.ENTITY_DIM, orgnumbers.toArray(new String[orgnumbers.size()]));
        }
        return info;
    }

    /*
     * 获取模型下所有科目类型不为汇率的科目
     */
    private static String[] getAccount(long modelid) {
        // Excludes exchange-rate accounts; used when simpleCarry is given no account list.
        QFBuilder qb = new QFBuilder();
        qb.add("accounttype", "!=", AccountTypeEnum.EXCHANGERATE.index);
        qb.add("model", "=", modelid);
        DynamicObjectCollection cols = QueryServiceHelper.query("bcm_accountmembertree", "number", qb.toArray());
        List<String> list = new ArrayList<>();
        if (cols != null) {
            cols.forEach(c -> list.add(c.getString("number")));
            return list.toArray(new String[0]);
        }
        return null;
    }

    /**
     * Finds target-period cells under the CWP/AutoCWP audit trails for the given accounts and
     * organisations and saves a null money value for each, skipping currency-variable members.
     */
    private static void doDeleteCWP(long modelid, String cube, String tarFyNum, String tarPerNum, Set<String> orgnumbers,
            String[] accountNums, String currency) {

        DynamicObjectCollection audittirals = QueryServiceHelper.query("bcm_audittrialmembertree", "id, number",
                new QFBuilder().add("model", "=", modelid).add("number", "in", new String[] { "CWP", "AutoCWP" })
                        .toArray(),
                "dseq");
        // A model with neither audit-trail member has nothing to clear.
        if (audittirals == null || audittirals.isEmpty()) {
            return;
        }

        String[] audittiralsNum = new String[audittirals.size()];
        int num = 0;
        for (DynamicObject audittiral : audittirals) {
            audittiralsNum[num] = audittiral.getString("number");
            num++;
        }

        // The audit-trail filter is applied only when the model has that dimension; the
        // change-type filter BFLY is applied the same way.
        SQLBuilder sql = new SQLBuilder(cube);
        sql.addFilter(DimTypesEnum.YEAR.getNumber(), tarFyNum);
        sql.addFilter(DimTypesEnum.PERIOD.getNumber(), tarPerNum);
        if (MemberReader.isExistChangeTypeDimension(modelid)) {
            // 结转删除$CWP ＝ 期初权益
            sql.addFilter(DimTypesEnum.CHANGETYPE.getNumber(), "BFLY");
        }
        sql.addFilter(DimTypesEnum.ACCOUNT.getNumber(), accountNums);
        sql.addFilter(DimTypesEnum.ENTITY.getNumber(), orgnumbers.toArray(new String[0]));
        if (MemberReader.isExistAuditTrailDimension(modelid)) {
        sql.addFilter(DimTypesEnum.AUDITTRIAL.getNumber(), audittiralsNum);
        }
        if (currency != null) {
            sql.addFilter(DimTypesEnum.CURRENCY.getNumber(), currency);
        }

        // All model dimensions are selected in dseq order, and each result key is later split and
        // used as coordinates for dimKeys in this same order.
        String[] dimKeys = getDimensions(modelid).toArray(new String[0]);
        sql.addSelectField(dimKeys);
        MDResultSet rs = OlapServiceHelper.queryData(sql);
        Map<String, Object> map = new HashMap<>(16);

        String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();

        SaveCommandInfo sinfo = new SaveCommandInfo();
        sinfo.setMeasures(new String[] { measure });
        OlapCommandUtil.addSourceMeasure(cube, sinfo, OlapSourceEnum.S2.getType());
        sinfo.setDimensions(dimKeys);

        CellSet cellSets = new CellSet(dimKeys, new String[] { measure });
        // The result is taken as a map through asMap after a single advance; with no rows the map
        // stays empty and the save below carries no cells.
        if (rs != null && rs.next()) {
            map.putAll(rs.asMap());
        }

        // If the model has no Currency dimension the index stays 0 and the first dimension is
        // checked against the currency-variable list.
        int currencyIndex = 0;
        for (int i = 0; i < dimKeys.length; i++) {
            if (DimTypesEnum.CURRENCY.getNumber().equals(dimKeys[i])) {
                currencyIndex = i;
                break;
            }
        }

        for (String key : map.keySet()) {
            String[] temp = key.split("\\|");
            if (!SysMembConstant.CurrencyVariable.contains(temp[currencyIndex])) { // 排除货币纬度中的关联关系
                // Sets the money measure to null for this coordinate so the save below writes an
                // empty value.
                cellSets.set(temp, measure, null);
            }

        }
        OlapServiceHelper.saveData(sinfo, cellSets, cube, false);
        return;
    }

    /*
     * 获取模型所有维度
     */
    private static List<String> getDimensions(long modelId) {
        // Ordered by dseq so the dimension list matches the order doDeleteCWP uses for select
        // fields and cell coordinates.
        DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "number",
                new QFBuilder().add("model", "=", modelId).toArray(), "dseq");
        List<String> list = new ArrayList<>(dims.size());
        for (DynamicObject dim : dims) {
            list.add(dim.getString("number"));
        }
        return list;
    }

    /**
     * 结转年初期期末汇率
     * 
     * @param cube
     * @param scenarioNum
     * @param yearNum
     * @param periodNum
     * @param rateIds
     */
    public static void getExchangeData(Long modelId, String cube, String scenarioNum, String yearNum, String periodNum,
            String lastScenarioNum, String lastYearNum, String lastPeriodNum, Set<Long> rateIds) {
        List<DynamicObject> addExchanges = new ArrayList<>();
        List<DynamicObject> updateExchanges = new ArrayList<>();
        IDNumberTreeNode scenarioNode = MemberReader.findScenaMemberByNum(cube, scenarioNum);
        IDNumberTreeNode lastScenarioNode = MemberReader.findScenaMemberByNum(cube, lastScenarioNum);
        IDNumberTreeNode yearNode = MemberReader.findFyMemberByNum(cube, yearNum);
        IDNumberTreeNode lastYearNode = MemberReader.findFyMemberByNum(cube, lastYearNum);
        IDNumberTreeNode periodNode = MemberReader.findPeriodMemberByNum(cube, periodNum);
        IDNumberTreeNode lastPeriodNode = MemberReader.findPeriodMemberByNum(cube, lastPeriodNum);
        Long scenarioId = scenarioNode.getId();
        Long lastScenarioId = lastScenarioNode.getId();
        Long yearId = yearNode.getId();
        Long lastYearId = lastYearNode.getId();
        Long periodId = periodNode.getId();
        Long lastPeriodId = lastPeriodNode.getId();
        QFBuilder qfb = new QFBuilder();
        qfb.add("model", "=", modelId);
        qfb.add("entity", "in", rateIds);
        // Rows tied to the source scenario and rows with scene 0 are both read; scene 0 rows
        // appear to be shared across scenarios, as they keep scene 0 below.
        qfb.add(new QFilter("scene", "=", lastScenarioId)
                .or(new QFilter("scene", "=", 0L)));
        qfb.add("fy", "=", lastYearId);
        qfb.add("period", "=", lastPeriodId);
        // All fields of the entity are loaded; sorting by fromid places rows with fromid 0 before
        // rows pointing to a positive id.
        DynamicObjectCollection exchange = QueryServiceHelper.query("bcm_exchagerate",
                String.join(",", EntityMetadataCache.getDataEntityType("bcm_exchagerate").getAllFields().keySet())
                        + ",id,source.number,target.number",
                qfb.toArray(), "fromid");
        if (exchange.isEmpty()) {
            return;
        }
        // Only entities whose rates are open for the target scenario, year and period are written;
        // others are skipped in the loop.
        Set<Long> openRateIds = ExchangeRateShareSceneHelper.checkRatePeriodSceneOpen(modelId, rateIds,
                scenarioId, yearId, periodId);

        QFBuilder qfb2 = new QFBuilder();
        qfb2.add("model", "=", modelId);
        qfb2.add(new QFilter("scene", "=", scenarioId)
                .or(new QFilter("scene", "=", 0L)));
        qfb2.add("fy", "=", yearId);
        qfb2.add("period", "=", periodId);

        // Existing target-period rows, whose values are searched for a match for each source row.
        Map<Object, DynamicObject> targetDys = BusinessDataServiceHelper.loadFromCache("bcm_exchagerate", 
                String.join(",", EntityMetadataCache.getDataEntityType("bcm_exchagerate").getAllFields().keySet())
                +",id", qfb2.toArray(), "fromid");
        for (DynamicObject dynamicObject : exchange) {
            if (!openRateIds.contains(dynamicObject.getLong("entity"))) {
                continue;
            }
            // Scene 0 rows stay shared and the rest move to the target scenario; the value is
            // written back onto the source row so getDysBObj compares against the target scene.
            long curSceneId = dynamicObject.getLong("scene") == 0 ? 0 : scenarioId;
            dynamicObject.set("scene", curSceneId);
            // A null result means no target row has this model, scene, entity, source and target,
            // so a new row is built.
            DynamicObject obj = getDysBObj(targetDys.values(), dynamicObject);
            if (obj == null) {
                obj = BusinessDataServiceHelper.newDynamicObject("bcm_exchagerate");
                obj.set("id", GlobalIdUtil.genGlobalLongId());
                obj.set("model", modelId);
                obj.set("scene", curSceneId);
                obj.set("fy", yearId);
                obj.set("period", periodId);
                obj.set("entity", dynamicObject.get("entity"));
                obj.set("source", dynamicObject.get("source"));
                obj.set("target", dynamicObject.get("target"));
                obj.set("mutual", false);
                // A source row with a valid fromid is one half of a mutual pair; the new row is
                // linked to an already-added row in this batch that has the reverse source and
                // target.
                if(LongUtil.isvalidLong(dynamicObject.getLong("fromid"))) {
                    Long formid = getMutualDyId(addExchanges, obj);
                    // getMutualDyId returns 0 when no reverse row was added yet, and the new row
                    // then stays non-mutual.
                    if (formid != 0) {
                        obj.set("fromid", formid);
                        obj.set("mutual", true);
                    }
                }
                
                obj.set("precision", dynamicObject.get("precision"));
                // Each new row takes the next sequence number for its scene, year, period and
                // entity.
                obj.set("eseq", ExchangeRateShareSceneHelper.getNextSeq(modelId, curSceneId, yearId, periodId, dynamicObject.getLong("entity")));
                addExchanges.add(obj);
            } else {
                // An existing row is reloaded by id with loadSingle, and the rate fields below are
                // set on that loaded record before update.
                obj = BusinessDataServiceHelper.loadSingle(obj.get("id"), "bcm_exchagerate");
                updateExchanges.add(obj);
            }

            // Zero rates never overwrite: e.g. a source periodend of 0 leaves beginyear as it was
            // on an existing row, or unset on a new one.
            if (dynamicObject.getBigDecimal("periodend").compareTo(BigDecimal.ZERO) != 0) {
                obj.set("beginyear", dynamicObject.get("periodend"));
            }
            if (dynamicObject.getBigDecimal("average").compareTo(BigDecimal.ZERO) != 0) {
                obj.set("boyaveragerate", dynamicObject.get("average"));
            }
            if (dynamicObject.getBigDecimal("userdefine").compareTo(BigDecimal.ZERO) != 0) {
                obj.set("boyuserdefinedrate", dynamicObject.get("userdefine"));
            }
            handleUserDefineN(modelId,dynamicObject, obj);
        }
        // New rows are inserted with save, and matched rows are written with update.
        if (addExchanges.size() > 0) {
            SaveServiceHelper.save(addExchanges.toArray(new DynamicObject[0]));
        }
        if (updateExchanges.size() > 0) {
            SaveServiceHelper.update(updateExchanges.toArray(new DynamicObject[0]));
        }
        // The cached rates of the target scenario, year and period are cleared so later reads see
        // the copied values.
        ExchangeQueryHelper.clearRateCache(new BaseData(modelId, scenarioNode, yearNode, periodNode));
    }

    /**
     * Searches rows added in this batch for one with the same model, scene, fy, period and entity
     * whose source number equals addObj's target number and whose target number equals addObj's
     * source number. If found, it is marked mutual and its id is returned; otherwise 0L. E.g.
     * adding X->Y matches an added Y->X.
     */
    public static Long getMutualDyId(List<DynamicObject> addExchanges, DynamicObject addObj) {
        Long modelId = addObj.getLong("model");
        String modelNum = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode source = MemberReader.findProcessMemberById(modelNum, addObj.getLong("source"));
        IDNumberTreeNode target = MemberReader.findCurrencyMemberById(modelNum, addObj.getLong("target"));
        Optional<DynamicObject> obj = addExchanges.stream().filter(s -> {
            IDNumberTreeNode ssource = MemberReader.findProcessMemberById(modelNum, s.getLong("source"));
            IDNumberTreeNode starget = MemberReader.findCurrencyMemberById(modelNum, s.getLong("target"));
            return Objects.equals(s.getString("model"), addObj.getString("model"))
                    && Objects.equals(s.getString("scene"), addObj.getString("scene"))
                    && Objects.equals(s.getString("fy"), addObj.getString("fy"))
                    && Objects.equals(s.getString("period"), addObj.getString("period"))
                    && Objects.equals(s.getString("entity"), addObj.getString("entity"))
                    && Objects.equals(ssource.getNumber(), target.getNumber())
                    && Objects.equals(starget.getNumber(), source.getNumber());
        }).findFirst();
        if (obj.isPresent()) {
            obj.get().set("mutual", true);
            return obj.get().getLong("id");
        }
        return 0L;
    }

    /**
     * Returns the first target row whose model, scene, entity, source and target ids equal the
     * source row's, compared as strings, or null. Year and period are not compared because the
     * caller already loaded only target-period rows.
     */
    public static DynamicObject getDysBObj(Collection<DynamicObject> targetDys, DynamicObject sourceDy) {
        
        Optional<DynamicObject> obj = targetDys.stream().filter(s ->
          Objects.equals(s.getString("model.id"), sourceDy.getString("model"))
                && Objects.equals(s.getString("scene.id"), sourceDy.getString("scene"))
                && Objects.equals(s.getString("entity.id"), sourceDy.getString("entity"))
                && Objects.equals(s.getString("source.id"), sourceDy.getString("source"))
                && Objects.equals(s.getString("target.id"), sourceDy.getString("target")))
                .findFirst();
        if(obj.isPresent()) {
            return obj.get();
        }
        return null;
        
        
    }

    /**
     * 因为目前有按照 某期间从某期间取的精细化配置，所以这边单独提取一个方法来取本期末结转期及上年的一些信息
     * 每一次调用都会从当前线程缓存中取，不需要最终外部进行缓存管理
     * 
     * @param modelId
     * @param scenario
     * @param year
     * @param period
     * @return pair(取值期id, 新的年number)
     */
    public static Pair<Long, String> getCarryLast(long modelId, long scenario, long year, long period) {
        // 先取到默认的
        Map<Long, List<Object>> result = getCarryLastSetting(modelId, scenario, year, period);
        // A period without an entry falls back to [0L, "", 0L], so the result is Pair(0, "").
        List<Object> objectList = result.getOrDefault(period, Arrays.asList(0L, "", 0L));
        // Only the source period id and year number are returned; the source scenario at index 2
        // is dropped.
        return Pair.of(LongUtil.toLong(objectList.get(0)), objectList.get(1).toString());

    }

    /**
     * 获取结转设置
     * 每一次调用都会从当前线程缓存中取，不需要最终外部进行缓存管理
     * 
     * @param modelId 模型id
     * @param scenario 场景
     * @param year 本期年
     * @param period 本期
     * @return 本期： [取值上期id, 上期年num, 取值上期场景id]
     * 
     */
    public static Map<Long, List<Object>> getCarryLastSetting(long modelId, long scenario, long year, long period) {
        // The key leaves out the period because the whole year's map is built once; calls for
        // other periods of the same model, scenario and year in this thread reuse it.
        return ThreadCache.get("getLastYearPeriod:" + modelId + "|" + scenario + "|" + year, ()->{
            String modelNum = MemberReader.findModelNumberById(modelId);
            String yearNum = MemberReader.findFyMemberById(modelNum, year).getNumber();
            String scenarioNum = MemberReader.findScenaMemberById(modelNum, scenario).getNumber();
            Optional<String> lastYearNumber = PeriodUtils.getLastYear(modelNum, yearNum);
            // Without a previous year the map is empty, so getCarryLast returns (0, "") and
            // carryYear refuses to run.
            if (!lastYearNumber.isPresent()) {
                return Collections.emptyMap();
            }

            // 返回结果看结转设置 本期：[上期, 新的年number，取值场景]
            Map<Long, List<Object>> periodMap = new HashMap<>(16);

            QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
            qfBuilder.and("scenario", "=", scenario);
            qfBuilder.add("year", "=", year);

            DynamicObject carryMap = BusinessDataServiceHelper.loadSingleFromCache("bcm_carrymap", qfBuilder.toArray());
            // 当前年下面的期间
            DynamicObject dot = BusinessDataServiceHelper.loadSingle(scenario, "bcm_scenemembertree", "sceneperiod");
            List<Long> ids = new ArrayList<>();
            DynamicObjectCollection scenePeriod = dot.getDynamicObjectCollection("sceneperiod");
            scenePeriod.forEach(p->ids.add(p.getDynamicObject("fbasedataid").getLong("id")));
            DynamicObjectCollection periods = QueryServiceHelper.query("bcm_periodmembertree",
                    "id,number,isadjust,useyear", new QFBuilder("id", "in", ids).toArray(), "dseq");

            /*************************获取某月结转到某月明确的时间*************************/
            // 本期定
            Map<String, DynamicObject> tempMap = new HashMap<>(16);
            Set<Long> currYearEffective = new HashSet<>();
            // 取值期定
            List<String> lastYearEffective = new LinkedList<>();
            for (DynamicObject dyn : periods) {
                tempMap.put(dyn.getString("number"), dyn);
                // An adjustment period counts for the current year only when its useyear text
                // contains the year number, e.g. "FY2023,FY2024" contains "FY2024"; non-adjustment
                // periods always count.
                if (!dyn.getBoolean("isadjust")
                        || dyn.getBoolean("isadjust") && dyn.getString("useyear").contains(yearNum)) {
                    currYearEffective.add(dyn.getLong("id"));
                }

                // Same test against last year; the list keeps dseq order, so its last element is
                // the latest effective period.
                if (!dyn.getBoolean("isadjust")
                        || (dyn.getBoolean("isadjust") && dyn.getString("useyear").contains(lastYearNumber.get()))) {
                    lastYearEffective.add(dyn.getString("number"));
                }
            }

            // With no carry map, every effective current period takes the default source period,
            // the previous year number and the same scenario.
            if (carryMap == null) {
                // 缺省的上年同期
                Optional<String> lastPeriod = PeriodUtils.getLastPeriod(modelNum, yearNum,
                        scenarioNum.contains("QRpt") ? "Q_Q1" : "M_M01", true);
                DynamicObject defaultLastPeriod = getDefaultLastPeriod(tempMap, lastYearEffective, modelNum, yearNum,
                        scenarioNum, lastPeriod);// 上期
                for (Long pId : currYearEffective) {
                    periodMap.put(pId,
                            Arrays.asList(defaultLastPeriod.getLong("id"), lastYearNumber.get(), scenario));
                }
            } else {
                DynamicObjectCollection entries = carryMap.getDynamicObjectCollection("entryentity");
                // 缺省的
                DynamicObject defaultLastPeriod = null;
                // An entry counts only if its current period is effective this year; its value is
                // [source period id, source year number, source scenario id].
                for (DynamicObject entry : entries) {
                    if (currYearEffective.contains(entry.getLong("curperiod.id"))) {
                        long lastSetting = entry.getLong("lastperiod.id");
                        long lastScenario = entry.getLong("lastscenario.id");
                        entry.getString("lastscenario.number");
                        entry.getString("lastperiod.number");
                        periodMap.put(entry.getLong("curperiod.id"), Arrays.asList(lastSetting,
                                entry.getString("lastyear.number"), lastScenario));
                    }
                }

                // Effective periods with no entry are filled with the default source period, last
                // year and the same scenario.
                if (currYearEffective.size() > periodMap.size()) {
                    if(defaultLastPeriod == null) {
                        // 缺省的上年同期
                        Optional<String> lastPeriod = PeriodUtils.getLastPeriod(modelNum, yearNum,
                                scenarioNum.contains("QRpt") ? "Q_Q1" : "M_M01", true);
                        defaultLastPeriod = getDefaultLastPeriod(tempMap, lastYearEffective, modelNum, yearNum,
                                scenarioNum, lastPeriod);// 上期
                    }
                    
                    for (Long cuP : currYearEffective) {
                        if (!periodMap.containsKey(cuP)) {
                            periodMap.putIfAbsent(cuP, Arrays.asList(defaultLastPeriod.getLong("id"),
                                    lastYearNumber.get(), scenario));
                        }
                    }
                }
            }
            return periodMap;
        });
    }

    /**
     * 获取本期结转取值的上期年number，如果没有配置，则为空
     * @param modelId
     * @param scenario
     * @param year
     * @param period
     * @return 年number
     */
    public static String getCarryLastYear(long modelId, long scenario, long year, long period) {
        // Gives "" when the period has no setting.
        return getCarryLast(modelId, scenario, year, period).getRight();
    }

    /**
     * 获取本期结转取值的上期期间id，如果没有配置，则为0
     * @param modelId
     * @param scenario
     * @param year
     * @param period
     * @return 取值期间id
     */
    public static long getCarryLastPeriod(long modelId, long scenario, long year, long period) {
        // Gives 0 when the period has no setting.
        return getCarryLast(modelId, scenario, year, period).getLeft();
    }

    /**
     * 获取某个实体在当前期间的结转期间设置页面的期间
     * @param modelId
     * @param scenario
     * @param year
     * @param period
     * @param entityId
     * @return pair(期间 法人 会计科目 取值, 新的年number)
     */
    @SDKMark
    public static Pair<Long, String> getEntityCarryLast(long modelId, long scenario, long year, long period, long entityId) {
        // Account id 0 tells getSpecialCarryLast to match on the entity only.
        return getSpecialCarryLast(modelId, scenario, year, period, entityId, 0L);
    }

    /**
     * 获取某个会计科目在当前期间的结转期间设置页面的期间
     * @param modelId
     * @param scenario
     * @param year
     * @param period
     * @param accountId
     * @return pair(期间 法人 会计科目 取值, 新的年number)
     */
    public static Pair<Long, String> getAccountCarryLast(long modelId, long scenario, long year, long period, long accountId) {
        // Entity id 0 tells getSpecialCarryLast to match on the account only.
        return getSpecialCarryLast(modelId, scenario, year, period, 0L, accountId);
    }

    /**
     * 获取特殊取值期间
     * @param modelId
     * @param scenario
     * @param year
     * @param period
     * @return pair(期间 法人 会计科目 取值, 新的年number)
     */
    public static Pair<Long, String> getSpecialCarryLast(long modelId, long scenario, long year, long period, long entityId, long accountId) {
        // Starts from the default source period of getCarryLast and replaces only the period id
        // when a special rule for this period covers the entity and account; the year number
        // always stays the default one. The cache key holds every argument.
        return ThreadCache.get("getSpecialCarryLast:" + modelId + "|" + scenario + "|" + year + "|" + period + "|"+entityId+"|" + accountId, ()->{
            QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
            qfBuilder.and("scenario", "=", scenario);
            qfBuilder.add("year", "=", year);

            DynamicObject carryMap = BusinessDataServiceHelper.loadSingleFromCache("bcm_carrymap", qfBuilder.toArray());
            Pair<Long, String> res = getCarryLast(modelId, scenario, year, period);

            if (carryMap != null && !carryMap.getDynamicObjectCollection("specialentry").isEmpty()) {
                Map<String, List<String>> mapped = new LinkedHashMap<>(16);
                DynamicObjectCollection carryObjs = carryMap.getDynamicObjectCollection("specialentry");
                for (DynamicObject carry : carryObjs) {
                    String accountScope = carry.getString("accountscope");
                    String scopes = StringUtils.isEmpty(accountScope) ? carry.getString("dimensionscope") : "";
                    if (StringUtils.isNotEmpty(scopes)) {
                        String sourceNum = carry.getDynamicObject("sourceperiod").getString("number");
                        DynamicObjectCollection colls = carry.getDynamicObjectCollection("beforeperiod");
                        if (!CollectionUtils.isEmpty(colls)) {
                            for (DynamicObject coll : colls) {
                                // Only rules that target this exact current period are gathered,
                                // grouped by source period number.
                                if (coll.getLong("fbasedataid.id") == period) {
                                    mapped.putIfAbsent(sourceNum, new ArrayList<>());
                                    mapped.get(sourceNum).add(scopes);
                                }
                            }
                        }
                    }
                }
                // 取当前实体和科目的编码
                String modelNum = MemberReader.findModelNumberById(modelId);
                String entityNumber = MemberReader.findEntityMemberById(modelId, entityId).getNumber();
                String accountNumber = MemberReader.findMemberById(modelId, "bcm_accountmembertree", accountId).getNumber();
                // Rules are checked in source-period insertion order and each match overwrites
                // res, so the last matching rule wins.
                for (Map.Entry<String, List<String>> entry : mapped.entrySet()) {
                    String key = entry.getKey();
                    List<String> val = entry.getValue();
                    for (String v : val) {
                        Map<String, List<Map<String, String>>> tempMapList = SerializationUtils.fromJsonString(v,
                                Map.class);
                        Set<String> entities = new HashSet<>(16);
                        Set<String> accounts = new HashSet<>(16);
                        for (Map.Entry<String, List<Map<String, String>>> te: tempMapList.entrySet()) {
                            String dim = te.getKey();
                            List<Map<String, String>> scopes = te.getValue();
                            Map<String, Integer> idScopeMap = new HashMap<>(16);
                            if (CollectionUtils.isNotEmpty(scopes)) {
                                scopes.forEach(map -> {
                                    Integer integer = idScopeMap.put(map.get("id"),
                                            Integer.valueOf(map.get(SCOPE)));
                                });
                            }
                            if (dim.equals(SysDimensionEnum.Account.getSign())) {
                                idScopeMap.forEach((id, scope) -> {
                                    String accountNum = MemberReader
                                            .findMemberById(modelId, "bcm_accountmembertree", Long.valueOf(id))
                                            .getNumber();
                                    new MembRangeItem("bcm_accountmembertree", Long.valueOf(id), accountNum,
                                            RangeEnum.getRangeByVal(scope), false, Long.valueOf(modelId))
                                                    .matchItems(c -> accounts.add(c.number));
                                });
                            } else if (dim.equals(SysDimensionEnum.Entity.getSign())) {
                                idScopeMap.forEach((id, scope) -> {
                                    String entityNum = MemberReader
                                            .findMemberById(modelId, "bcm_entitymembertree", Long.valueOf(id))
                                            .getNumber();
                                    new MembRangeItem("bcm_entitymembertree", Long.valueOf(id), entityNum,
                                            RangeEnum.getRangeByVal(scope), false, Long.valueOf(modelId))
                                                    .matchItems(c -> entities.add(c.number));
                                });
                            }
                        }

                        // Only entities restricted: the entity must match; only accounts
                        // restricted: the account must match; both restricted: both must match;
                        // neither: no override. E.g. rule entities {E1} with no accounts and
                        // entityNumber E1 switches to that rule's source period.
                        if (accounts.isEmpty() || entities.isEmpty()) {
                            if (accounts.isEmpty() && !entities.isEmpty()) {
                                if (entities.contains(entityNumber)) {
                                    res = Pair.of(MemberReader.findPeriodMemberByNum(modelNum, key).getId(), res.getRight());
                                }
                            } else if (!accounts.isEmpty() && accounts.contains(accountNumber)) {
                                res = Pair.of(MemberReader.findPeriodMemberByNum(modelNum, key).getId(), res.getRight());
                            }
                        } else {
                            if (entities.contains(entityNumber) && accounts.contains(accountNumber)) {
                                res = Pair.of(MemberReader.findPeriodMemberByNum(modelNum, key).getId(), res.getRight());
                            }
                        }
                    }
                }
            }
            return res;
        });

    }

    /**
     * Picks the effective last-year period equal to the given period number, computing one with
     * the false flag when none was given. It falls back to the latest effective period and returns
     * null only when there are none.
     */
    private static DynamicObject getDefaultLastPeriod(Map<String, DynamicObject> tempMap, List<String> lastYearEffective,
                                                      String modelNum, String yearNum, String scenarioNum, Optional<String> lastPeriod) {
        DynamicObject defaultLastPeriod = null;
        String lastP;
        if (!lastPeriod.isPresent()) {
            Optional<String> optional = PeriodUtils.getLastPeriod(modelNum, yearNum,
                    scenarioNum.contains("QRpt") ? "Q_Q1" : "M_M01", false);
            lastP = optional.orElse(null);
        } else {
            lastP = lastPeriod.get();
        }
        for (String lastPeriodNum : lastYearEffective) {
            if (lastPeriodNum.equals(lastP)) {
                defaultLastPeriod = tempMap.get(lastPeriodNum);
                break;
            }
        }
        if (defaultLastPeriod == null && !lastYearEffective.isEmpty()) {
            defaultLastPeriod = tempMap.get(lastYearEffective.get(lastYearEffective.size() - 1));
        }
        return defaultLastPeriod;
    }

    /**
     * 年初结转，并为每个组织保存一条结转状态为1的bcm_carryentity记录
     */
    @SuppressWarnings("all")
    public static void carryYear(long modelId, long scenario, long year, long period, Set<Long> orgIds) {
        if (CollectionUtils.isEmpty(orgIds)) {
            return;
        }
        Set<String> orgNums = new HashSet<>();
        List<IDNumberTreeNode> nodes = new ArrayList<>(10);
        List<IDNumberTreeNode> children = new ArrayList<>(10);
        // Not-found ids are skipped; a non-leaf organisation also brings its direct children,
        // carried under "parent_child" numbers, e.g. parent P with child C gives "P" and "P_C".
        for (Long id : orgIds) {
            IDNumberTreeNode member = MemberReader.findEntityMemberById(modelId, id);
            if (member != IDNumberTreeNode.NotFoundTreeNode) {
                nodes.add(member);
                if (!member.isLeaf()) {
                    children.addAll(member.getChildren());
                }
            }
        }
        nodes.forEach(re -> orgNums.add(re.getNumber()));
        children.forEach(re -> orgNums.add(re.getParent().getNumber() + "_" + re.getNumber()));

        // Nothing is carried or saved when no organisation id resolves to a member.
        if (orgNums.size() == 0) {
            return;
        }
        // Index 0 holds the source period id, 1 the source year number and 2 the source scenario
        // id; a null value means no source year exists, and a business exception is thrown.
        List<Object> carryLast = getCarryLastSetting(modelId, scenario, year, period).get(period);
        if (carryLast == null || CollectionUtils.isEmpty(orgNums)) {
            throw new KDBizException(ResManager.loadKDString("所选财年为当前体系的第一个财年，请选择其他财年后重试。", "BeginYearCarryPlugin_3",
                    "fi-bcm-formplugin", new Object[0]));
        }

        String cube = MemberReader.findModelNumberById(modelId);
        String scenarioNum = MemberReader.findScenaMemberById(modelId, scenario).getNumber();
        String lastScenarioNum = MemberReader.findScenaMemberById(modelId, LongUtil.toLong(carryLast.get(2))).getNumber();
        String lastYear = carryLast.get(1).toString();
        String thisYear = MemberReader.findFyMemberById(modelId, year).getNumber();
        String lastPeriod = MemberReader.findPeriodMemberById(modelId, LongUtil.toLong(carryLast.get(0))).getNumber();
        String thisPeriod = MemberReader.findPeriodMemberById(modelId, period).getNumber();

        // Passing null accounts and currency carries all non-rate accounts and every rate account,
        // with no currency filter.
        StringBuilder bu = simpleCarry(
                modelId, cube, 
                lastScenarioNum, lastYear, lastPeriod, 
                scenarioNum, thisYear, thisPeriod, 
                orgNums, null, null);

        // 本期：{上期：规则列表[{维度：维度成员[scope]}]}
        DynamicObject[] carryObjs = new DynamicObject[orgIds.size()];
        int index = 0;
        Map<String, Map<String, List<String>>> carrySpecialSetting = getCarrySpecialSetting(cube, scenarioNum, thisYear);
        Map<String, List<String>> specials = carrySpecialSetting.get(thisPeriod);
        for (Long orgId : orgIds) {
            carryObjs[index] = BusinessDataServiceHelper.newDynamicObject("bcm_carryentity");
            DynamicObject carryObj = carryObjs[index];
            carryObj.set("model", modelId);
            carryObj.set("scene", scenario);
            carryObj.set("lastscene", LongUtil.toLong(carryLast.get(2)));
            carryObj.set("year", year);
            carryObj.set("period", period);
            carryObj.set("lastperiod", LongUtil.toLong(carryLast.get(0)));
            carryObj.set("org", orgId);
            carryObj.set("carrystatus", "1");
            // Stamped with the current user and time; status "1" is set for every organisation.
            carryObj.set("modifier", Long.valueOf(RequestContext.get().getCurrUserId()));
            carryObj.set("modifydate", TimeServiceHelper.now());
            
            // 将满足条件的 期间-[{科目，范围}] 放入map
            Map<String, List<kd.fi.bcm.common.Pair<Long, String>>> sourcePeriod = new HashMap<>(16);
            DynamicObjectCollection colls = carryObj.getDynamicObjectCollection("entryentity");
            // Special entries are recorded only when simpleCarry kept its member description,
            // meaning some special pair applied, and rules exist for this period.
            if (bu.length() > 0 && specials != null) {
                specials.forEach((key, val) -> {
                    // As in simpleCarry, rules reading from the default source period add nothing.
                    if (!key.equals(lastPeriod)) {
                        for (String v : val) {
                            Map<String, List<Map<String, String>>> tempMapList = SerializationUtils.fromJsonString(v,
                                    Map.class);
                            Set<String> entities = new HashSet<>(16);
                            if (tempMapList.get(SysDimensionEnum.Entity.getSign()) != null) {
                                tempMapList.get(SysDimensionEnum.Entity.getSign()).forEach(map -> {
                                    Long id1 = Long.valueOf(map.get("id"));
                                    String scope = map.get(SCOPE);
                                    String entityNum = MemberReader
                                            .findMemberById(modelId, "bcm_entitymembertree", id1)
                                            .getNumber();
                                    // Entity ranges are expanded to member ids here, not numbers,
                                    // so they can be compared with orgId.
                                    new MembRangeItem("bcm_entitymembertree", id1, entityNum,
                                            RangeEnum.getRangeByVal(Integer.parseInt(scope)), false, Long.valueOf(modelId))
                                                    .matchItems(c -> entities.add(c.id.toString()));
                                });
                            }
                            // A rule with no entity restriction applies to every organisation.
                            if (entities.isEmpty() || entities.contains(orgId.toString())) {
                                sourcePeriod.putIfAbsent(key, new ArrayList<>(10));
                                // Account scopes are stored as given (id and scope text), not
                                // expanded through their range.
                                if (tempMapList.get(SysDimensionEnum.Account.getSign()) != null) {
                                    tempMapList.get(SysDimensionEnum.Account.getSign()).forEach(map -> sourcePeriod
                                            .get(key).add(new kd.fi.bcm.common.Pair<Long, String>(
                                                    Long.valueOf(map.get("id")), map.get(SCOPE))));
                                }
                            }
                        }
                    }
                });
                if (sourcePeriod.size() > 0) {
                    sourcePeriod.forEach((per, pairs) -> {
                        Long periodId = MemberReader.findPeriodMemberByNum(cube, per).getId();
                        // A rule without accounts yields one entry holding only the source period.
                        if (pairs.isEmpty()) {
                            DynamicObject temp = new DynamicObject(colls.getDynamicObjectType());
                            temp.set("sourceperiod", periodId);
                            colls.add(temp);
                        } else {
                            for (kd.fi.bcm.common.Pair<Long, String> pair : pairs) {
                                DynamicObject temp = new DynamicObject(colls.getDynamicObjectType());
                                temp.set("account", pair.p1);
                                temp.set("scope", pair.p2);
                                temp.set("sourceperiod", periodId);
                                colls.add(temp);
                            }
                        }
                    });
                }

            }
            index++;
        }

        // All records are saved in one call after the loop.
        SaveServiceHelper.save(carryObjs);
    }
}
