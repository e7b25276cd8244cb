/*
 * Abstract base for the dynamic equity-ratio calculators. Each subclass implements calculateResult
 * and reads the context, parameters and decimal scale held here. The two static sets hold the
 * same-control new-add and disposal change-type codes, each under its current value and its old
 * code. keepModifyDynamicStock carries values from a previously saved row onto a newly built one,
 * but only when setModifyDynamicStockMap was called with a non-null map beforehand.
 */
package kd.fi.bcm.business.invest.invstructuretable;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.invest.helper.InvDynamicStockRatioHelper;
import kd.fi.bcm.business.invest.invstructuretable.model.InvStructureContext;
import kd.fi.bcm.business.invest.model.InvDynamicStockParam;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;

/**
 * @descrition: 动态股权计算抽象父类
 *
 */
abstract class AbstractDynamicStockCalculate {

    /**
     * 真实发生的新增单据类型
     */
    protected static final Set<String> newlyBizTypeScope = new HashSet<>(2);

    /**
     * 真实发生的处置单据类型
     */
    protected static final Set<String> disposalBizTypeScope = new HashSet<>(2);

    /**
     * 动态权益信息上下文
     */
    private InvStructureContext ctx;

    /**
     * 参数集合
     */
    private InvDynamicStockParam param;

    /**
     * 手工修改动态权益数据集合
     */
    private Map<String, DynamicObject> modifyDynamicStockMap;

    /**
     * 保留小数位数
     */
    private Integer scale;

    /**
     * Each subclass builds and returns its rows; this base class supplies only shared state and
     * the manual-edit merge step.
     */
    abstract List<DynamicObject> calculateResult();

    static {
        // 只处理同控下的新增和处置
        newlyBizTypeScope.add(OrgBizChangeTypeEnum.sameControlNewlyAdded.getValue());
        // 兼容老数据
        newlyBizTypeScope.add(OrgBizChangeTypeEnum.sameControlNewlyAdded.getOldCode());
        // 只处理同控下的新增和处置
        disposalBizTypeScope.add(OrgBizChangeTypeEnum.sameControlDisposal.getValue());
        // 兼容老数据
        disposalBizTypeScope.add(OrgBizChangeTypeEnum.sameControlDisposal.getOldCode());
    }

    AbstractDynamicStockCalculate(InvStructureContext ctx, InvDynamicStockParam param) {
        this.ctx = ctx;
        this.param = param;
    }

    public InvStructureContext getCtx() {
        return ctx;
    }

    /**
     * Returns null until setScale is called; subclasses pass this value into every
     * DynamicStockNode they create.
     */
    public Integer scale() {
        return scale;
    }

    public void setScale(Integer scale) {
        this.scale = scale;
    }

    public void setParam(InvDynamicStockParam param) {
        this.param = param;
    }

    public InvDynamicStockParam getParam() {
        return param;
    }

    public void setModifyDynamicStockMap(Map<String, DynamicObject> modifyDynamicStockMap) {
        this.modifyDynamicStockMap = modifyDynamicStockMap;
    }

    /**
     * 保留手工修改数据
     *
     * @param merge
     * @param shareHolder
     * @param investCompany
     * @param changeType
     * @param minComDy
     */
    protected void keepModifyDynamicStock(String merge, String shareHolder, String investCompany, String changeType, DynamicObject minComDy) {
        // A null map means there are no saved rows, so nothing is copied, not even the sequence
        // number.
        if (modifyDynamicStockMap == null) {
            return;
        }
        // The saved row is removed rather than read, so each saved row is consumed at most once,
        // and only rows this calculation never rebuilt stay in the caller's map.
        DynamicObject oldData =
                modifyDynamicStockMap.remove(InvDynamicStockRatioHelper.packKey(merge, shareHolder, investCompany, changeType));
        if (oldData != null) {
            // Confirmed ratios and status are kept when the saved row was manually adjusted
            // (status 1), has no share case, or its confirmed open or change ratio differs from
            // the computed one. For example, openscale 0.6 with confirmopenscale 0.55 keeps 0.55.
            // BigDecimal compareTo ignores scale, so 0.60 and 0.6 count as equal.
            int status = oldData.getInt("status");
            long sharecaseId = oldData.getLong("sharecase");
            BigDecimal openscale = oldData.getBigDecimal("openscale");
            BigDecimal confirmopenscale = oldData.getBigDecimal("confirmopenscale");
            BigDecimal changescale = oldData.getBigDecimal("changescale");
            BigDecimal confirmchangescale = oldData.getBigDecimal("confirmchangescale");
            // 1:手工调整, 判断基准数据的股权案例是否变更
            if (1 == status || sharecaseId == 0 || openscale.compareTo(confirmopenscale) != 0
                    || changescale.compareTo(confirmchangescale) != 0) {
                ctx.addTag(ResManager.loadKDString("保留手工修改", "InvDynamicStockService_26", "fi-bcm-business"), oldData::toString);
                minComDy.set("confirmopenscale", oldData.get("confirmopenscale"));
                minComDy.set("confirmchangescale", oldData.get("confirmchangescale"));
                minComDy.set("confirmsharescale", oldData.get("confirmsharescale"));
                minComDy.set("status", oldData.get("status"));
            }
            // The sequence number is copied whenever a saved row matches, even when its confirmed
            // values are not kept.
            minComDy.set("seqnum", oldData.get("seqnum"));
        }
    }
}
