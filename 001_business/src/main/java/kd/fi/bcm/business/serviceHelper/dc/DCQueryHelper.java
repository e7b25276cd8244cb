/*
 * Rewrites an OLAP select command for dynamic-scope queries, runs it, and returns the results.
 * queryData first rejects a command in which any filter dimension outside the row/column
 * dimensions has other than one value. It then copies the command and expands "LastPeriod" into
 * concrete year and period members. Next it converts entity, currency and process members, either
 * across every combination (when entity, process or currency is a row/column dimension) or once
 * for the main org. The rewritten command goes to OlapServiceHelper; when the original command
 * needs key translation, the results are wrapped in a DCResultsMap.
 */
package kd.fi.bcm.business.serviceHelper.dc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * 动态口径工具类
 *
 */
public class DCQueryHelper {

    public static final String ENTITY = DimTypesEnum.ENTITY.getNumber();

    public static final String PROCESS = DimTypesEnum.PROCESS.getNumber();

    public static final String CURRENCY = DimTypesEnum.CURRENCY.getNumber();

    /**
     * Entity, process, currency: packInRCInfo appends missing ones in this order and DCResultsMap
     * assigns their key slots in the same order, so reordering misaligns result keys.
     */
    public static final List<String> dcdims = new ArrayList<>();

    /**
     * Period before fiscal year; packLastPeriondInfo appends missing ones and DCResultsMap assigns
     * slots in this order, ahead of the entity/process/currency slots.
     */
    public static final List<String> VARDIMS = new ArrayList<>();

    static {
        dcdims.add(ENTITY);
        dcdims.add(PROCESS);
        dcdims.add(CURRENCY);

        VARDIMS.add(PresetConstant.PERIOD_DIM);
        VARDIMS.add(PresetConstant.FY_DIM);
    }

    /**
     * 转换bp
     *
     * @param number bp编码
     * @return
     */
    public static String toNEProcess(String number) {
        // Only these two process members are mapped; every other number, null included, is
        // returned unchanged.
        if ("EIRpt".equals(number)) {
            return "IRpt";
        } else if ("ERAdj".equals(number)) {
            return "RAdj";
        }
        return number;
    }

    /**
     * 底层接口查询，兼容多组织模式, 以及维度变量场景
     *
     * @param queryInfo    动态口径查询条件
     * @param cubeCatalog  模型
     * @param mainOrgId    主体ID
     * @param periodSupplier 取期间
     * @return
     */
    public static Map<String, Object> queryData(SelectCommandInfo queryInfo, String cubeCatalog, long mainOrgId, IRelaMembSupplier<String, String> periodSupplier) {
        // Checked on the caller's command before copying; for example two entity members in the
        // filter while Entity is not a row/column dimension throws here.
        if (!checkCanTrans(queryInfo)) {
            throw new KDBizException(ResManager.loadKDString("请检查行列维设置，当前场景查询兼容错误。", "DCQueryHelper_1", "fi-bcm-business", new Object[0]));
        }

        SelectCommandInfo newInfo = packComInfo(queryInfo, cubeCatalog, mainOrgId, periodSupplier);
        // null comes from packInRCInfo when the entity, process or currency filter is absent, so
        // the caller gets an empty map instead of an error.
        if (newInfo == null) {
            return new HashMap<>();
        }

        // Runs for both conversion paths, so ERAdj is also turned into RAdj here, which the pack
        // methods do not do.
        for (DimensionFilterItem fil : newInfo.getFilter()) {
            if (fil.getName().equals(DimTypesEnum.PROCESS.getNumber())) {
                fil.getValues().replaceAll(DCQueryHelper::toNEProcess);
            }
        }

        Map<String, Object> pakresults = OlapServiceHelper.queryData(newInfo, cubeCatalog);

        // Both checks use the original command, not the rewritten one with appended dimensions;
        // without either condition the raw OLAP keys already match the caller's keys.
        if ((!isECPInRC(queryInfo) && !hasLastPeriod(queryInfo))) {
            return pakresults;
        }

        // 动态口径结果拆解
        DCResultsMap map = new DCResultsMap(queryInfo, cubeCatalog, periodSupplier);
        // Results are stored under the widened keys; translation from caller keys happens only in
        // DCResultsMap.get.
        map.putAll(pakresults);
        return map;
    }

    public static boolean hasLastPeriod(SelectCommandInfo queryInfo) {
        // True when any Period filter contains the literal member LastPeriod, whatever its other
        // values.
        return queryInfo.getFilter().stream().anyMatch(f -> PresetConstant.PERIOD_DIM.equals(f.getName()) && f.getValues().stream().anyMatch(e -> "LastPeriod".equals(e)));
    }

    /**
     * 记录行列点等维度的位置信息
     *
     * @param queryInfo 查询条件
     * @return k-dim | v-index
     */
    private static Map<String, Integer> getRCIndex(SelectCommandInfo queryInfo) {
        Map<String, Integer> changeIndex = new HashMap<>();
        int offset = 0;
        for (String ebc : dcdims) {
            int index = queryInfo.getDimensions().indexOf(ebc);

            if (index >= 0) {
                changeIndex.put(ebc, index);
            } else {
                changeIndex.put(ebc, queryInfo.getDimensions().size() + offset++);
            }
        }
        return changeIndex;
    }

    /**
     * 判断行列维中是否包含动态口径维度
     *
     * @param queryInfo 查询条件
     * @return
     */
    public static boolean isECPInRC(SelectCommandInfo queryInfo) {

        // Retained on a copy so the command's own dimension list is not altered.
        List<String> li = new ArrayList<>(queryInfo.getDimensions());
        li.retainAll(dcdims);

        return li.size() > 0;
    }

    /**
     * 拼装查询条件
     * <pre>
     * 1. 变量维度展开
     * 2. 数据兼容
     * </pre>
     *
     * @param queryInfo 动态口径查询条件
     * @param cubeCatalog 模型
     * @param mainOrgId 主体ID
     * @param periodSupplier 取期间
     * @return
     */
    private static SelectCommandInfo packComInfo(SelectCommandInfo queryInfo, String cubeCatalog, long mainOrgId, IRelaMembSupplier<String, String> periodSupplier) {

        // Working on a copy keeps the caller's command intact, which DCResultsMap later needs with
        // its original dimensions and filter members.
        SelectCommandInfo qicopy = copyInfo(queryInfo);
        Map<String, List<String>> fs = new HashMap<>();
        // fs holds the copy's own value lists, so the clear/addAll calls in the pack methods
        // change these same lists; each pack method therefore snapshots the values into sets
        // before clearing.
        qicopy.getFilter().forEach(f -> fs.put(f.getName(), f.getValues()));
        // 期间展开
        if (hasLastPeriod(qicopy) && periodSupplier != null) {
            packLastPeriondInfo(qicopy, fs,periodSupplier);
        }

        if (isECPInRC(qicopy)) {
            qicopy = packInRCInfo(qicopy, cubeCatalog, fs);
        } else {
            packNotInRCInfo(qicopy, cubeCatalog, mainOrgId, fs);
        }

        return qicopy;

    }

    private static void packLastPeriondInfo(SelectCommandInfo queryInfo, Map<String, List<String>> fs, IRelaMembSupplier<String, String> periodSupplier) {
        List<String> fys = fs.get(PresetConstant.FY_DIM);
        List<String> periods = fs.get(PresetConstant.PERIOD_DIM);
        // Without both a year and a period filter nothing is expanded and no dimensions are
        // appended.
        if (null == fys || null == periods) {
            return;
        }
        // Period and year become result columns because one LastPeriod can resolve to a different
        // year/period pair per year, and the values must stay apart.
        VARDIMS.forEach(dim->{
            if(!queryInfo.getDimensions().contains(dim)){
                queryInfo.addDims(dim);
            }
        });
        // The sets keep the original members, LastPeriod included, and add resolved ones without
        // duplicates; years {Y1, Y2} resolving to (Y1, P12) and (Y2, P03) give periods
        // {LastPeriod, P12, P03}.
        Set<String> newFys = new HashSet<>(fys);
        Set<String> newPeriods = new HashSet<>(periods);
        periods.forEach(e ->{
            // 最近期间
            if ("LastPeriod".equals(e)) {
                fys.forEach(year -> {
                    // 年份数据不展开
                    if (!Arrays.asList("LastYear", "CurrentYear", "AllYear", "Year").contains(year)) {
                        // Resolution is relative to the supplier's model, current scenario and
                        // current period.
                        Pair<String, String> yearAndPeriod = PeriodUtils.trans2SpecificPeriodForReport(periodSupplier.getModelNumber(),
                                periodSupplier.getCurrentScenario(), periodSupplier.getCurrentPeriod(), year, e);
                        // 存在具体的期间数据
                        if(StringUtils.isNotEmpty(yearAndPeriod.p2) && !"LastPeriod".equals(yearAndPeriod.p2)){
                            newPeriods.add(yearAndPeriod.p2);
                            // 确保维度下含该年份
                            if(StringUtils.isNotEmpty(yearAndPeriod.p1)){
                                newFys.add(yearAndPeriod.p1);
                            }
                        }
                    }
                });
            }
        });
        // 用展开后的年份与期间替换过滤条件
        queryInfo.getFilter().forEach(f ->{
            if (PresetConstant.FY_DIM.equals(f.getName())) {
                f.getValues().clear();
                f.getValues().addAll(newFys);
            }else if (PresetConstant.PERIOD_DIM.equals(f.getName())) {
                f.getValues().clear();
                f.getValues().addAll(newPeriods);
            }
        });
    }

    /**
     * 拷贝一份, 避免影响
     *
     * @param queryInfo
     */
    private static SelectCommandInfo copyInfo(SelectCommandInfo queryInfo) {
        // Lists are copied so later clear/addAll on the copy leave the original command's lists
        // untouched.
        SelectCommandInfo qicopy = new SelectCommandInfo();
        qicopy.setMeasures(new ArrayList<>(queryInfo.getMeasures()));
        qicopy.setTop(queryInfo.getTop());
        qicopy.setDimensions(new ArrayList<>(queryInfo.getDimensions()));
        queryInfo.getFilter().forEach(f -> qicopy.addFilter(f.getName(), f.getValues().toArray(new String[0])));
        qicopy.setExcludeDynamicCalcResult(queryInfo.getExcludeDynamicCalcResult());
        qicopy.setIncludeDynamicMemberWhenNullFilter(queryInfo.getIncludeDynamicMemberWhenNullFilter());
        return qicopy;
    }

    /**
     * 动态口径查询, 转换组织与币种, 并把e, p, c维度补全到行列维
     *
     * @param queryInfo   查询条件
     * @param cubeCatalog 模型
     * @param fs          维度与成员 映射关系
     */
    private static SelectCommandInfo packInRCInfo(SelectCommandInfo queryInfo, String cubeCatalog, Map<String, List<String>> fs) {
        List<String> orgs = fs.get(ENTITY);
        List<String> bps = fs.get(PROCESS);
        List<String> curs = fs.get(CURRENCY);

        if (null == orgs || null == bps || null == curs) {
            return null;
        }

        // Seeded with the original members, so converted members are queried alongside them.
        Set<String> neworgs = new HashSet<>(orgs);
        Set<String> newcurs = new HashSet<>(curs);

        // Converts every currency × entity × process combination; two entities, two processes and
        // one currency give four conversions.
        for (String cur : curs) {
            for (String org : orgs) {
                for (String bp : bps) {
                    IDNumberTreeNode numberTreeNode = MemberReader.findMemberByNumber(cubeCatalog, ENTITY, org);
                    // An id of -1 means the entity number was not found.
                    if (numberTreeNode.getId().longValue() == -1) {
                        // 跳过找不到的组织成员
                        continue;
                    }
                    Pair<String, String> p = TransMemberUtil.transOrgAndCurbyOrgId(cubeCatalog, numberTreeNode.getId(), bp, cur, 0L, 0L);
                    neworgs.add(p.p1);
                    // A null converted currency adds nothing; the original currencies stay in the
                    // set.
                    if (p.p2 != null) {
                        newcurs.add(p.p2);
                    }
                }
            }
        }

        queryInfo.getFilter().forEach(f -> {
            if (f.getName().equals(CURRENCY)) {
                f.getValues().clear();
                f.getValues().addAll(newcurs);
            } else if (f.getName().equals(ENTITY)) {
                f.getValues().clear();
                f.getValues().addAll(neworgs);
            } else if (f.getName().equals(PROCESS) && f.getValues().contains("EIRpt")) {
                // EIRpt 替换为 IRpt
                f.getValues().remove("EIRpt");
                f.getValues().add("IRpt");
            }
        });

        // Appended after any period/year dimensions added earlier, in dcdims order.
        for (String dim : dcdims) {
            if (!queryInfo.getDimensions().contains(dim)) {
                queryInfo.addDims(dim);
            }
        }

        return queryInfo;
    }

    /**
     * 走兼容路径的, 必定为单组织, 单币
     *
     * @param queryInfo   查询条件
     * @param cubeCatalog 模型
     * @param mainOrgId   主体ID
     * @param fs          维度与成员 映射关系
     */
    private static void packNotInRCInfo(SelectCommandInfo queryInfo, String cubeCatalog, long mainOrgId, Map<String, List<String>> fs) {

        // checkCanTrans has ensured each filter dimension outside the rows/columns has exactly one
        // value, so the first member is the only one.
        String bp = fs.get(PROCESS).get(0);

        String cur = fs.get(CURRENCY).get(0);

        // Converts from the main org id rather than from the entity filter member; the entity
        // filter is then replaced by the converted number.
        Pair<String, String> p = TransMemberUtil.transOrgAndCurbyOrgId(cubeCatalog, mainOrgId, bp, cur, 0L, 0L);

        queryInfo.getFilter().forEach(f -> {
            // Currency is replaced only when conversion returned a non-empty member; otherwise the
            // requested currency stays.
            if (f.getName().equals(CURRENCY) && StringUtils.isNotEmpty(p.p2)) {
                f.getValues().clear();
                f.getValues().add(p.p2);
            } else if (f.getName().equals(ENTITY)) {
                f.getValues().clear();
                f.getValues().add(p.p1);
            } else if (f.getName().equals(PROCESS) && f.getValues().contains("EIRpt")) {
                // EIRpt 替换为 IRpt
                f.getValues().remove("EIRpt");
                f.getValues().add("IRpt");
            }
        });

    }

    /**
     * 检查查询记录是否可转化
     *
     * @param queryInfo 动态口径查询条件
     * @return true 可转化 false 不可转化
     */
    private static boolean checkCanTrans(SelectCommandInfo queryInfo) {
        // Filter dimensions that are rows/columns may carry any number of values; all others must
        // carry exactly one.
        return queryInfo.getFilter().stream()
                .noneMatch(f -> !queryInfo.getDimensions().contains(f.getName()) && f.getValues().size() != 1);
    }

    /**
     * 判断页面维与视图维是否未包含全部动态口径维度
     *
     * @param sm 查询条件
     * @return
     */
    public static boolean isECPInRC(SpreadManager sm) {

        List<String> pageAndViewDim = new ArrayList<>();
        sm.getFilter().getPageDomain().getDimensions().forEach(p -> pageAndViewDim.add(p.getNumber()));
        sm.getFilter().getViewPointDomain().getDimensions()
                .forEach(v -> pageAndViewDim.add(v.getNumber()));
        pageAndViewDim.retainAll(dcdims);

        // True unless exactly three entity/process/currency entries occur among page and viewpoint
        // dimensions; a dimension listed in both domains counts twice.
        return pageAndViewDim.size() != 3;
    }

}
