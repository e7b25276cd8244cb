/*
 * Checks manually entered adjustments against the target side of active linkage mappings, and
 * warns when an entry row would fall under one. beforeExcute loads the mappings in effect for the
 * given year and period. It indexes their non-source rows by account and change type in
 * linkDeploy, and records each row's mapping number and entity scope. dealAdjustDatas then looks
 * up each qualifying entry row by the same key and keeps the linkage rows whose entity scope
 * admits the entry and whose other dimensions match. It reports those rows as a warning, yet still
 * counts the adjustment as successful, so beforeExcute must run first.
 */
package kd.fi.bcm.business.adjust.operation;

import com.google.common.collect.HashMultimap;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustOperQueryParam;
import kd.fi.bcm.business.convert.convertor.ConvertDifferenceHandle;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.LinkageTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

public class AdjustCheckTarLinkRepeatOperation extends AbstractAdjustOperation {

    private final long scenario;

    /**
     * Together with period, this id decides through ConvertDifferenceHandle.isApply which mappings
     * are in effect; scenario picks the mapping ids, and all three go into the record parameters.
     */
    private final long year;

    private final long period;

    /**
     * Non-source linkage rows keyed as account number, then "!", then change type number; for
     * example, account A100 with change type CT01 gives key A100!CT01, and one key can collect
     * rows from several mappings.
     */
    private final HashMultimap<String, DynamicObject> linkDeploy = HashMultimap.create();

    /**
     * The entity scope of a linkage row (by row id), for the rows of mappings that define one. A row
     * missing here applies to every entity.
     */
    private final Map<Long, DimensionScope> linkApplyEntityMap = new HashMap<Long, DimensionScope>(16);

    /**
     * Mapping number per linkage row id, used only to name the mapping in warning text.
     */
    private final Map<Long, String> linkDeployMsg = new HashMap<>(16);

    public AdjustCheckTarLinkRepeatOperation(Long modelId, Long scenario, Long year, Long period, List<Long> pkids) {
        super(modelId, pkids);
        this.scenario = scenario;
        this.year = year;
        this.period = period;
        // Drops system dimensions from the context except account, internal company, audit trail,
        // change type and my company, so only non-system dimensions and these five are selected,
        // read from mappings and compared in equals.
        actx.getSctx()
                .removeIf(p -> p.isIssys()
                        && !"account".equals(p.getFieldmapped())
                        && !"internalcompany".equals(p.getFieldmapped())
                        && !"audittrail".equals(p.getFieldmapped())
                        && !"changetype".equals(p.getFieldmapped())
                        && !"mycompany".equals(p.getFieldmapped()));
    }

    @Override
    protected void onPrepareQueryParam(AdjustOperQueryParam queryParam) {
        queryParam.setLoadType(2);
        queryParam.addAdjustField("sourcetype");
        queryParam.addAdjustField("linkcreatetype");
        queryParam.addEntryField("id");
        queryParam.addEntryField("adjust.id");
        queryParam.addEntryField("isdefaultcurrency");
        queryParam.addEntryField("entrysource");
        queryParam.addEntryField("groupnum");
        queryParam.addEntryField("dseq");
        // the entity scope of a mapping is tested on these (applyEntity)
        queryParam.addEntryField("entity.number");
        queryParam.addEntryField("merge.number");
        queryParam.addEntryField("process.number");
        // Adds one number column per remaining context dimension; equals reads the entry side
        // through each dimension's mapped field name.
        actx.getSctx().getFieldMap().keySet().forEach(field -> queryParam.addEntryField(field + ".number"));
    }

    @Override
    protected void beforeExcute() {
        // Loads from cache only enabled mappings (status 1) of this model whose ids the helper
        // returns for the scenario.
        QFBuilder qf = new QFBuilder("model", "=", getModelId());
        qf.add("id", "in", LinkageMappingServiceHelper.queryIds(getModelId(), scenario));
        qf.add("status", "=", "1");
        Collection<DynamicObject> filterLinks = BusinessDataServiceHelper
                .loadFromCache("bcm_linkagemapping", getLinkEntrySelectField(), qf.toArray()).values();
        List<Long> yearIdsList = DimensionServiceHelper.getYearIdsByModel(getModelId());
        filterLinks.forEach(link -> {
            // A mapping not in effect for this year and period adds no rows to linkDeploy or
            // linkDeployMsg.
            if (ConvertDifferenceHandle.isApply(year, period, link.getDynamicObjectCollection("effective"),
                    yearIdsList)) {
                link.getDynamicObjectCollection("entryentity").forEach(detailLink -> {
                    // Source-type rows are skipped, so only target rows can ever produce a
                    // warning.
                    if (!LinkageTypeEnum.SOURCE.getIndex().equals(detailLink.getString("linkagetype"))) {
                        linkDeploy.put(detailLink.getString("account.number").concat("!")
                                .concat(detailLink.getString("changetype.number")), detailLink);
                        linkDeployMsg.put(detailLink.getLong("id"), link.getString("number"));
                    }
                });
            }
        });
        // With no target row to compare against, the whole operation stops with an error before
        // any adjustment is processed.
        if (linkDeploy.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("无可用联动配置信息。", "AdjustCheckTarLinkRepeatOperation_0", "fi-bcm-business"));
        }
        // Scopes are read for every loaded mapping, including those not in effect, and every row
        // of a mapping shares that mapping's single scope.
        filterLinks.forEach(dys -> {
            DimensionScope entityScope = LinkageMappingServiceHelper.getApplyEntityScope(getModelId(), dys);
            if (entityScope != null) {
                dys.getDynamicObjectCollection("entryentity").forEach(row -> linkApplyEntityMap.put(row.getLong("id"), entityScope));
            }
        });
    }

    /**
     * Builds the comma-joined select list for the mapping query; each context dimension's linkage
     * column comes from deployMap, e.g. internalcompany becomes intercompany.number. Duplicates
     * collapse in the HashSet and column order is not fixed.
     */
    private String getLinkEntrySelectField() {
        Set<String> fields = new HashSet<>(8);
        fields.add("id");
        fields.add("number");
        fields.add("entryentity.groupnum");
        fields.add("entryentity.seq");
        fields.add("entryentity.linkagetype");
        for (Dimension dim : actx.getSctx().getDimensions()) {
            fields.add(deployMap.get(dim.getFieldmapped()) + ".number");
        }
        fields.add("effective.effectiveyear");
        fields.add("effective.effectiveperiod");
        fields.add("effective.applytype");
        fields.add("effective.yearscope");
        fields.add("applyentity.entityisexcept");
        fields.add("applyentity.entitymeb");
        fields.add("applyentity.property");
        fields.add("applyentity.propertyvalue");
        fields.add("applyentity.entityrange");
        return String.join(",", fields);
    }

    @Override
    protected void dealAdjustDatas(DynamicObject adjustDy, List<DynamicObject> adjustDatas) {
        String adjustNum = adjustDy.getString("number");
        // Adjustments created by linkage or automatically are marked successful without checking
        // their rows.
        if (ElimRptAdjSourceTypeEnum.LINK.getValue() == adjustDy.getInt("sourcetype")
                || ElimRptAdjSourceTypeEnum.AUTO.getValue() == adjustDy.getInt("sourcetype")) {
            addSuccessOper(adjustDy.getLong("id"));
            return;
        }
        // Each qualifying row is narrowed first by its account and change type key, then by entity
        // scope, then by the remaining dimensions.
        adjustDatas.stream().filter(this::needCheck).forEach(adjustData -> {
            String packKey = adjustData.getString("account.number").concat("!")
                    .concat(adjustData.getString("changetype.number"));
            Set<DynamicObject> linkDeployGroup = linkDeploy.get(packKey);
            if (linkDeployGroup != null && linkDeployGroup.size() > 0) {
                // Each surviving linkage row becomes a label of mapping number, group and
                // sequence, collected into a set that is printed whole in the warning.
                Set<String> linkSchemeNums = linkDeployGroup.stream().filter(e -> applyEntity(e, adjustData))
                        .filter(linkScheme -> equals(linkScheme, adjustData))
                        .map(p -> String.format(ResManager.loadKDString("%1$s组%2$s序号%3$s", "AdjustCheckTarLinkRepeatOperation_1", "fi-bcm-business"),
                                linkDeployMsg.get(p.getLong("id")),
                                p.getString("groupnum"),
                                p.getString("seq"))).collect(Collectors.toSet());
                // One warning per matching entry row, naming its group number and sequence; the
                // warning does not prevent the success recorded at the end.
                if (linkSchemeNums.size() > 0) {
                    addWarnOper(adjustNum, adjustDy.getLong("id"), String.format(ResManager.loadKDString("分组号为%1$s序号为%2$s的分录在主附联动设置%3$s的目标联动类型中。", "AdjustCheckTarLinkRepeatOperation_2", "fi-bcm-business"), adjustData.getString("groupnum"),
                            adjustData.getString("dseq"),
                            linkSchemeNums));
                }
            }
        });
        addSuccessOper(adjustDy.getLong("id"));
    }

    /**
     * A row without a scope applies to all entities. When the entry's process member is a relation
     * process, the merge member's number is tested against the scope instead of the entity number.
     */
    private boolean applyEntity(DynamicObject e, DynamicObject adjustData) {
        DimensionScope dimensionScope = linkApplyEntityMap.get(e.getLong("id"));
        if (dimensionScope == null) {
            return true;
        }
        String entityNum = OrgRelaProcessMembPool.isRelaProcess(adjustData.getString("process.number")) ?
                adjustData.getString("merge.number") :
                adjustData.getString("entity.number");
        return dimensionScope.contains(entityNum);
    }

    private boolean needCheck(DynamicObject adjustData) {
        // Only default-currency rows are checked, and rows whose entrysource is 2, 4 or 6 are
        // skipped.
        if (!adjustData.getBoolean("isdefaultcurrency")) {
            return false;
        }
        if (Arrays.asList(2, 4, 6).contains(adjustData.getInt("entrysource"))) {
            return false;
        }
        return true;
    }

    /**
     * True when every context dimension other than audit trail, account and change type matches;
     * account and change type already matched through the linkDeploy key. For each dimension, the
     * member in the linkage row's mapped column and the member in the entry row are looked up in
     * the model and compared by checkIsMatch. With no dimensions left, allMatch yields true.
     */
    private boolean equals(DynamicObject linkScheme, DynamicObject adjustData) {
        return actx.getSctx().getDimensions().stream()
                .filter(p -> !PresetConstant.AUDITTRIAL_DIM.equals(p.getNumber())
                        && !PresetConstant.ACCOUNT_DIM.equals(p.getNumber())
                        && !PresetConstant.CHANGETYPE_DIM.equals(p.getNumber()))
                .allMatch(p -> {
                    IDNumberTreeNode link = MemberReader.findMemberByNumber(getModelNum(), p.getNumber(), linkScheme.getString(deployMap.get(p.getFieldmapped()) + ".number"));
                    IDNumberTreeNode srcData = MemberReader.findMemberByNumber(getModelNum(), p.getNumber(), adjustData.getString(p.getFieldmapped() + ".number"));
                    return LinkageMappingServiceHelper.checkIsMatch(link, srcData, false);
                });
    }

    @Override
    protected void afterExcute() {

    }

    // 调整分录维度字段到联动配置字段的映射
    private static final Map<String, String> deployMap = new HashMap<>();

    @Override
    protected Map<String, Object> createRecordParam() {
        // Model, scenario, year and period ids recorded with the operation.
        Map<String, Object> param = new HashMap<>();
        param.put("model", getModelId());
        param.put("scenario", scenario);
        param.put("year", year);
        param.put("period", period);
        return param;
    }

    @Override
    protected AdjustOperTypeEnum getOperationType() {
        return AdjustOperTypeEnum.CHECKTARLINKREPEATOPERATION;
    }

    static {
        // Keys are entry field names and values the linkage mapping column names; they differ for
        // audittrail, internalcompany and dim1 to dim6, e.g. dim3 maps to userdefined3.
        deployMap.put("account", "account");
        deployMap.put("changetype", "changetype");
        deployMap.put("audittrail", "audittrial");
        deployMap.put("mycompany", "mycompany");
        deployMap.put("internalcompany", "intercompany");
        deployMap.put("dim1", "userdefined1");
        deployMap.put("dim2", "userdefined2");
        deployMap.put("dim3", "userdefined3");
        deployMap.put("dim4", "userdefined4");
        deployMap.put("dim5", "userdefined5");
        deployMap.put("dim6", "userdefined6");
    }
}
