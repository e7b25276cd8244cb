/*
 * Holds the results of a command rewritten by DCQueryHelper.queryData, keyed by its widened keys.
 * The constructor records, from the original command, the key slot of each dimension that the
 * rewrite may append: slots for existing dimensions are their positions, and appended ones follow.
 * get turns a caller key built from the original dimensions into a stored key by appending the
 * single filter member for each appended dimension, resolving LastPeriod to a concrete
 * year/period, and converting entity, currency and process members. Only get translates keys;
 * other map methods see the widened keys.
 */
package kd.fi.bcm.business.serviceHelper.dc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.PeriodUtils;

/**
 * 对key做兼容, 取结果时进行key的转化
 * 结果容器 展开维度 e, p, c 以及期间、年份
 */
public class DCResultsMap extends HashMap<String, Object> {

    private SelectCommandInfo queryInfo;

    private String cubeCatalog;

    /**
     * Dimension number mapped to its position in the pipe-separated result key.
     */
    private Map<String, Integer> rcIndexs;

    /**
     * Filter members of the original command, so LastPeriod and unconverted members remain here;
     * get uses the first value of each.
     */
    private Map<String, List<String>> fs;

    private IRelaMembSupplier<String, String> periodSupplier;

    public DCResultsMap(SelectCommandInfo queryInfo, String cubeCatalog, IRelaMembSupplier<String, String> periodSupplier) {
        this.queryInfo = queryInfo;
        this.cubeCatalog = cubeCatalog;
        this.periodSupplier = periodSupplier;

        rcIndexs = new HashMap<>(16);
        // Variable dimensions are indexed first, so their appended slots precede those of entity,
        // process and currency, matching the order packComInfo appends them. packComInfo appends
        // them only with a period supplier, so without one they get no slot.
        if (periodSupplier != null) {
            addDimIndex(queryInfo, true, rcIndexs);
        }
        // Example: dimensions [Account, Entity] with LastPeriod and a supplier give Period→2,
        // FY→3, Entity→1, Process→4, Currency→5.
        addDimIndex(queryInfo, false, rcIndexs);
        fs = new HashMap<>();
        queryInfo.getFilter().forEach(f -> fs.put(f.getName(), f.getValues()));
    }

    /**
     * 判断维度索引信息
     * @param queryInfo 查询条件
     * @param isVar 是否是变量维
     * @param changeIndex 索引信息
     */
    private static void addDimIndex(SelectCommandInfo queryInfo, boolean isVar, Map<String, Integer> changeIndex) {
        // 如果行列维度中缺少，则附加在查询条件后
        if(isVar && !DCQueryHelper.hasLastPeriod(queryInfo)){
            return;
        }
        if(!isVar && !DCQueryHelper.isECPInRC(queryInfo)){
            return;
        }

        int offset = 0;
        // offset counts slots already appended by the variable-dimension pass, so
        // entity/process/currency slots continue after them.
        if(!changeIndex.isEmpty()) {
            for(Map.Entry<String,Integer> entry : changeIndex.entrySet()){
                if (queryInfo.getDimensions().indexOf(entry.getKey()) == -1) {
                    offset++;
                }
            }
        }
        for (String ebc : isVar? DCQueryHelper.VARDIMS : DCQueryHelper.dcdims) {
            int index = queryInfo.getDimensions().indexOf(ebc);
            if (index >= 0) {
                changeIndex.put(ebc, index);
            } else {
                changeIndex.put(ebc, queryInfo.getDimensions().size() + offset++);
            }
        }
    }


    @Override
    public Object get(Object key) {
        // An empty map answers null before the key is parsed.
        if (this.isEmpty()) {
            return null;
        }

        String strKey = (String) key;

        List<String> mems = new ArrayList<>();
        // The caller's key lists members in the original dimension order, separated by "|".
        Collections.addAll(mems, strKey.split("\\|"));

        // 先处理期间展开的数据
        if(DCQueryHelper.hasLastPeriod(queryInfo) && periodSupplier != null){
            for (String ebc : DCQueryHelper.VARDIMS) {
                // Appending in VARDIMS order puts each member at its rcIndexs slot only because
                // slots were assigned in the same order.
                if (rcIndexs.get(ebc) >= queryInfo.getDimensions().size()) {
                    mems.add(fs.get(ebc).get(0));
                }
            }
            String period = mems.get(rcIndexs.get(PresetConstant.PERIOD_DIM));
            String year = mems.get(rcIndexs.get(PresetConstant.FY_DIM));
            // 这些年份成员不取值
            if(Arrays.asList("LastYear","AllYear","Year").contains(year)){
                return null;
            }
            Pair<String, String> yearAndPeriod = PeriodUtils.trans2SpecificPeriodForReport(cubeCatalog, periodSupplier.getCurrentScenario(),
                    periodSupplier.getCurrentPeriod(), year, period);
            // 更新期间-年份
            if(yearAndPeriod.p2 != null && !period.equals(yearAndPeriod.p2)){
                mems.set(rcIndexs.get(PresetConstant.PERIOD_DIM), yearAndPeriod.p2);
            }
            if(yearAndPeriod.p1 != null && !year.equals(yearAndPeriod.p1)){
                mems.set(rcIndexs.get(PresetConstant.FY_DIM), yearAndPeriod.p1);
            }
        }

        // 再处理动态口径数据
        if (DCQueryHelper.isECPInRC(queryInfo)) {
            for (String ebc : DCQueryHelper.dcdims) {
                // Appended after the variable dimensions, matching the slot order from the
                // constructor.
                if (rcIndexs.get(ebc) >= queryInfo.getDimensions().size()) {
                    mems.add(fs.get(ebc).get(0));
                }
            }

            IDNumberTreeNode numberTreeNode = MemberReader.findMemberByNumber(cubeCatalog, DCQueryHelper.ENTITY, mems.get(rcIndexs.get(DCQueryHelper.ENTITY)));
            // An unknown entity gives null instead of a lookup.
            if (numberTreeNode.getId().longValue() == -1) {
                // 找不到组织成员时无值
                return null;
            }

            // 过程成员转换: EIRpt -> IRpt, ERAdj -> RAdj
            int pidex = rcIndexs.get(DCQueryHelper.PROCESS);

            String bpNum = mems.get(pidex);
            // 转换组织与币种
            Pair<String, String> p = TransMemberUtil.transOrgAndCurbyOrgId(cubeCatalog, numberTreeNode.getId(), bpNum, mems.get(rcIndexs.get(DCQueryHelper.CURRENCY)), 0L, 0L);
            mems.set(rcIndexs.get(DCQueryHelper.ENTITY), p.p1);
            // Currency is set to the converted value even when that value is null.
            mems.set(rcIndexs.get(DCQueryHelper.CURRENCY), p.p2);
            mems.set(pidex, DCQueryHelper.toNEProcess(bpNum));
        }

        // Members are rejoined with "|" in slot order to form the stored key.
        String pakkey = String.join("|", mems);

        return super.get(pakkey);
    }

}
