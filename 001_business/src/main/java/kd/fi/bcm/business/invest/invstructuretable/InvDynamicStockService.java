/*
 * Computes and stores dynamic shareholding ratios for the merge organizations listed in an
 * InvDynamicStockParam. The constructor copies the merge id and share case id into the shared
 * InvStructureContext that every calculator later reads. calcShareHolding must run prepareData
 * before buildDynamicStockResult, because prepareData sets the effective organizations and the
 * precision that the calculators are handed. buildDynamicStockResult runs a chain of calculators
 * and concatenates their rows. It then replaces the stored rows for the scenario, year, period and
 * merge organizations in one transaction, keeping certain edited rows when calType is 2.
 */
package kd.fi.bcm.business.invest.invstructuretable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.invest.helper.InvDynamicStockRatioHelper;
import kd.fi.bcm.business.invest.helper.InvRelationSetHelper;
import kd.fi.bcm.business.invest.invstructuretable.model.InvStructureContext;
import kd.fi.bcm.business.invest.model.BusinessResult;
import kd.fi.bcm.business.invest.model.InvDynamicStockParam;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.sharerela.InvDynamicStockRatioConstant;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.QFBuilder;

public class InvDynamicStockService {

    /**
     * Shared with every calculator; the constructor mutates it, so building the service already
     * changes the context.
     */
    private final InvStructureContext ctx;
    private final InvDynamicStockParam param;
    /**
     * Stays null until prepareData parses it; buildDynamicStockResult passes it to each
     * calculator, so reordering those two calls would hand the calculators a null precision.
     */
    private Integer scale;
    /**
     * Returned as the result on both the early-exit and the normal path; the shown code never adds
     * anything to it.
     */
    private final BusinessResult resultMsg = new BusinessResult();

    public InvDynamicStockService(InvStructureContext ctx, InvDynamicStockParam param) {
        this.ctx = ctx;
        // Set before any calculator exists, because the calculators read the merge org and share
        // case from this context.
        this.ctx.setMergeOrgId(param.mergeId());
        this.ctx.setShareCaseId(param.shareCaseId());
        ctx.addTag(ResManager.loadKDString("设置投资方案", "ShareHoldingCalcService_11", "fi-bcm-business"), param::shareCaseId);
        this.param = param;
    }

    /**
     * 动态算法流程
     */
    public BusinessResult calcShareHolding() {
        ctx.addTag("start", () -> ResManager.loadKDString("动态股比开始计算", "InvDynamicStockService_1", "fi-bcm-business"));
        // With no organization numbers the method returns before querying or deleting anything, so
        // the later "in" filter on merge.number never runs with an empty list.
        if (CollectionUtil.isEmpty((param.getOrgUnitNumLists()))) {
            ctx.addTag("end", () -> ResManager.loadKDString("动态股比计算结束 - 没有要生成的组织节点", "InvDynamicStockService_2", "fi-bcm-business"));
            return resultMsg;
        }
        // 数据准备
        prepareData();
        // 构建生成及删除动态股比结果
        buildDynamicStockResult();
        ctx.addTag("end", () -> ResManager.loadKDString("动态股比计算结束", "InvDynamicStockService_3", "fi-bcm-business"));
        return resultMsg;
    }

    /**
     * 数据准备
     */
    private void prepareData() {
        // 按合并架构过滤出有效组织
        ctx.setEffectiveOrg(EntityVersioningUtil.filterEffectiveOrgByMergeStruct(new FilterOrgStructParam(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyNum(), ctx.getPeriodId()), new ArrayList<>(MemberReader.getAllNodeFromCache("bcm_entitymembertree", ctx.getModelNum()).keySet())).keySet());
        ctx.addTag(ResManager.loadKDString("有效组织树获取", "InvDynamicStockService_4", "fi-bcm-business"), () -> ctx.getEffectiveOrg().size());

        // 获取设置精度
        scale = Integer.parseInt(InvRelationSetHelper.queryAccuracy(ctx.getModelId()));
        ctx.addTag(ResManager.loadKDString("设置精度", "InvDynamicStockService_5", "fi-bcm-business"), () -> scale);
    }

    /**
     * 计算动态股比并生成结果
     */
    private void buildDynamicStockResult() {
        // 创建计算链
        List<AbstractDynamicStockCalculate> calculateChainList = new ArrayList<>(2);
        // The minimum-common-parent calculator always runs first; the common-parent one is
        // appended only when a relation set exists and its includesameparent flag is true.
        calculateChainList.add(new MinParentDynamicStockCalculate(ctx, param));
        DynamicObject config = InvRelationSetHelper.queryRelationSet(ctx.getModelId());
        if (Objects.nonNull(config) && config.getBoolean("includesameparent")) {
            calculateChainList.add(new CommonParentDynamicStockCalculate(ctx, param));
        }
        // 查询修改后的动态股比，该修改后的动态股比在重算时要保留
        Map<String, DynamicObject> modifyDynamicStockMap = getModifyDynamicStock();
        // 计算结果
        List<DynamicObject> resultList = new ArrayList<>(50);
        calculateChainList.forEach(chain -> {
            chain.setScale(scale);
            chain.setModifyDynamicStockMap(modifyDynamicStockMap);
            resultList.addAll(chain.calculateResult());
        });
        // 在新事务中删除旧结果并保存新结果
        PlatUtil.executeWithTXNew(tx -> {
            // 删除场景 + 年 + 期间 + 合并公司下的旧结果
            QFBuilder qf = new QFBuilder();
            qf.add("scenario", "=", ctx.getScenarioId());
            qf.add("year", "=", ctx.getFyId());
            qf.add("period", "=", ctx.getPeriodId());
            qf.add("merge.number", "in", param.getOrgUnitNumLists()); // 合并范围为空时不会执行到此
            // 保留未关联投资方案且状态为0的已修改动态股比
            if (modifyDynamicStockMap != null) {
                qf.add("id", "not in", modifyDynamicStockMap.values().stream()
                        .filter(ds -> ds.getLong("sharecase") == 0L && 0 == ds.getInt("status"))
                        .map(it -> it.getLong("id"))
                        .collect(Collectors.toSet()));
            }
            // The delete runs before the save inside the same callback, so the freshly saved rows
            // are never matched by this filter.
            DeleteServiceHelper.delete("bcm_dynamicstockratio", qf.toArray());
            SaveServiceHelper.save(resultList.toArray(new DynamicObject[0]));
        });
    }

    /**
     * 查询重算时需要保留的已修改动态股比，仅在calType为2时查询
     *
     * @return key: 合并公司 + 股东 + 被投资公司 + 投资变动类型, value: 对应的动态股比条目
     */
    private Map<String, DynamicObject> getModifyDynamicStock() {
        if (param.calType() != 2) {
            return null;
        }
        Map<String, DynamicObject> kvMap = new HashMap<>();
        // Limited to rows at the GROUP_CHANGE_TYPE level for the same scenario, year, period and
        // merge organizations that the delete targets.
        QFBuilder qb = new QFBuilder("scenario", "=", ctx.getScenarioId())
                .add("year", "=", ctx.getFyId())
                .add("period", "=", ctx.getPeriodId())
                // 按合并公司过滤
                .add("merge.number", "in", param.getOrgUnitNumLists())
                .add("level", "=", InvDynamicStockRatioConstant.LevelEnum.GROUP_CHANGE_TYPE.getCode());
        // Each row is keyed by merge, shareholder, investee and change-type numbers; if two rows
        // pack to the same key, the later one overwrites the earlier in the HashMap.
        QueryServiceHelper
                .query("bcm_dynamicstockratio", "seqnum,id,sharecase,status,openscale,changescale,confirmopenscale,confirmchangescale," +
                                "confirmsharescale,merge.number,shareholder.number,investeecompany.number,invchangetype.number",
                        qb.toArray(), null)
                .forEach(row -> kvMap.put(InvDynamicStockRatioHelper.packKey(row.getString("merge.number"),
                        row.getString("shareholder.number"),
                        row.getString("investeecompany.number"),
                        row.getString("invchangetype.number")
                ), row));
        return kvMap;
    }

    public enum CalcRangeEnum {
        /**
         * 包含本公司及子公司
         */
        includeSub(3),
        /**
         * 仅本公司
         */
        selfOnly(4);

        int code;

        CalcRangeEnum(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
