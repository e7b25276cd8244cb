/*
 * Rewrites a V function expression so that it names a member for every dimension of the scheme,
 * then runs a currency conversion for the resulting scenario, year, period, entity, process and
 * currency. dealFormula first reads the explicit dimension.member parameters through
 * dealNotEmptyFormula, which turns relative period and year values into concrete ones. It then
 * walks the scheme's dimensions and fills the gaps with dealEmptyFormula, using the context and
 * the calc line. Both write into one paramMap keyed by dimension short number, and later steps
 * read from it. If the conversion reports errors, the expression is replaced by a message
 * expression.
 */
package kd.fi.bcm.business.adjust.formula.handler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.model.CalcLine;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * V公式转化为函数表达式
 */
public class VFormulaHandler extends AbstractFormulaHandler {


    /**
     * Returns the original expression when the conversion reports no errors, and otherwise a
     * StringExpr holding the formatted failure text and the error set.
     */
    @Override
    public Expression dealFormula(AdjustOperationContext ctx, Expression expr, CalcLine line) {
        //缺省补齐参数
        List<Object> params = ((FunctionExpr) expr).getParameters();
        Map<String, Object> paramMap = new HashMap<>(16);
        //处理有值的参数
        params.stream().filter(Objects::nonNull).forEach(param -> {
            if (param instanceof StringExpr) {
                // Each non-null StringExpr parameter is split into dimension and member.
                // Parameters that do not split into exactly two parts, and parameters that are not
                // StringExpr, take no part in paramMap and are lost when the list is cleared.
                String[] splitArr = VFormula.splitDimAndMemb(handelParam(param));
                if (splitArr.length == 2) {
                    // 记录维度和成员
                    paramMap.put(splitArr[0], dealNotEmptyFormula(ctx, splitArr[0], handelParam(splitArr[1]), line));
                }
            }
        });

        // The list is refilled in the order of the scheme's dimensions, so the output has one
        // dimension.member entry per dimension whichever ones the formula supplied.
        params.clear();
        /**处理为空的参数*/
        for (Dimension dim : ctx.getSctx().getDimensions()) {
            String memNum = dealEmptyFormula(ctx, dim, paramMap, line);
            //实体特殊处理
            if ("Entity".equals(dim.getNumber())) {
                String processNum = dealEmptyFormula(ctx, ctx.getSctx().getDimensionByNumber("Process"), paramMap, line);
                // 实体一定在前，流程+实体 的情况下 olp_会记录其父亲节点 余下保持原节点
                String[] orgPath = memNum.split("_");
                IDNumberTreeNode orgTree = MemberReader.findEntityMemberByNum(ctx.getModelNum(), orgPath.length > 1 ? orgPath[1] : memNum);
                String cvtCurrency = dealEmptyFormula(ctx, ctx.getSctx().getDimensionByNumber("Currency"), paramMap, line);
                IDNumberTreeNode parentTree = null;
                // For a plain value such as "E1", orgPath[0] is the whole number, so parentTree is
                // the entity itself.
                if (OrgRelaProcessMembPool.isRelaProcess(processNum)) {
                    parentTree = MemberReader.findEntityMemberByNum(ctx.getModelNum(), orgPath[0]);
                }
                // 默认为实体币种
                if ("EC".equals(cvtCurrency)) {
                    cvtCurrency = orgTree.getCurrency();
                } else if ("DC".equals(cvtCurrency)) {
                    // 调整公司
                    if ("RAdj".equals(processNum)) {
                        // For "RAdj", a leaf unit organisation takes its parent's currency and a
                        // non-leaf one uses its own.
                        cvtCurrency = (line.getUnitOrgTreeNode().isLeaf() ? line.getUnitOrgTreeNode().getParent() : line.getUnitOrgTreeNode()).getCurrency();
                    } else if (parentTree != null && OrgRelaProcessMembPool.isRelaProcess(processNum)) {
                        // When the first path part is "Entity", the parent node is skipped and the
                        // entity's own currency is used.
                        if (!"Entity".equals(orgPath[0])) {
                            // 父节点为Entity时跳过获取上级节点，否则取上级节点币种
                            cvtCurrency = parentTree.getCurrency();
                        } else {
                            cvtCurrency = orgTree.getCurrency();
                        }
                    } else {
                        cvtCurrency = orgTree.getCurrency();
                    }
                }
                // The resolved code overwrites the currency entry. The conversion call below, and
                // a Currency dimension visited after Entity (dealEmptyFormula reads paramMap
                // first), therefore see the concrete currency rather than "EC" or "DC".
                paramMap.put(DimTypesEnum.CURRENCY.getShortNumber(), cvtCurrency);
            }

            params.add(packDimAndMemb(dim.getShortnum(), memNum));
        }

        // By this point paramMap holds every dimension visited above, defaults included, so these
        // lookups read the resolved members.
        String sceneNum = (String) paramMap.get(DimTypesEnum.SCENARIO.getShortNumber());
        String fyNum = (String) paramMap.get(DimTypesEnum.YEAR.getShortNumber());
        String periodNum = (String) paramMap.get(DimTypesEnum.PERIOD.getShortNumber());
        String entityNum = (String) paramMap.get(DimTypesEnum.ENTITY.getShortNumber());
        String processNum = (String) paramMap.get(DimTypesEnum.PROCESS.getShortNumber());
        String cvtCurrency = (String) paramMap.get(DimTypesEnum.CURRENCY.getShortNumber());
        // The conversion is requested for this single combination, and a non-empty error set is
        // the only failure signal checked here.
        Set<String> errorMsg = ConvertServiceHelper.convert4ProcessSpilt(ctx.getModelId(), sceneNum, fyNum, periodNum, entityNum, processNum, cvtCurrency, true);

        if (!CollectionUtil.isEmpty(errorMsg)) {
            return new StringExpr(String.format(ResManager.loadKDString("公式%1$s折算失败：%2$s", "VFormulaHandler_3", "fi-bcm-business", new Object[0]), expr, errorMsg));
        }
        return expr;
    }

    /**
     * 转换币种 获取转换原币&转换目标币种&实体进行折算转换
     *
     * @param orgNum
     * @param srcCurrency
     * @param cvtCurrency
     */
    private boolean addConvertKey(String orgNum, String srcCurrency, String cvtCurrency) {
        // Builds a key such as "E1(CNY->USD)" and records it in ThreadCache. It returns true only
        // the first time the current thread sees a given entity with a non-empty, differing
        // currency pair.
        String packKey = String.format("%s(%s->%s)", orgNum, srcCurrency, cvtCurrency);
        if (StringUtils.isEmpty(srcCurrency) || StringUtils.isEmpty(cvtCurrency)
                || srcCurrency.equals(cvtCurrency)
                || ThreadCache.exists(packKey)) {
            return false;
        }
        ThreadCache.put(packKey, "");
        return true;
    }

    @Override
    public String getName() {
        return "V";
    }

    /***
     * 处理有缺省值的公式
     *
     */
    private String dealNotEmptyFormula(AdjustOperationContext ctx, String dimShortNum, String value, CalcLine line) {
        // Period and year values are resolved against the context's year and period through
        // PeriodUtils. When the result is an empty Optional, the value passes through unchanged.
        if (DimTypesEnum.PERIOD.getShortNumber().equals(dimShortNum)) {
            Optional<String> op = PeriodUtils.trans2SpecificPeriod(ctx.getModelNum(), ctx.getFyNum(), ctx.getPeriodNum(), value, true);
            if (op.isPresent()) {
                value = op.get();
            }
        } else if (DimTypesEnum.YEAR.getShortNumber().equals(dimShortNum)) {
            Optional<String> op = PeriodUtils.trans2SpecificFy(ctx.getModelNum(), ctx.getFyNum(), value);
            if (op.isPresent()) {
                value = op.get();
            }
        }
        return handelParam(value);
    }

    /***
     * 处理缺省值的公式
     *
     */
    private String dealEmptyFormula(AdjustOperationContext ctx, Dimension dim, Map<String, Object> paramMap, CalcLine line) {

        // A value already in paramMap, whether explicit or resolved earlier, wins, and only empty
        // ones take defaults. The result is stored back at the end, so repeated calls for one
        // dimension return the same member; Process, for example, is requested by both Entity and
        // Currency.
        String value = handelParam(paramMap.get(dim.getShortnum()));
        if (StringUtils.isEmpty(value)) {
            switch (dim.getNumber()) {
                case "Period":
                    value = ctx.getPeriodNum();
                    break;
                case "Year":
                    value = ctx.getFyNum();
                    break;
                case "Scenario":
                    value = ctx.getScenariodNum();
                    break;
                case "Entity":
                    // Process is resolved first because the entity's format depends on it. The
                    // Process case does not recurse, so the recursion stops after one level.
                    String process = dealEmptyFormula(ctx, ctx.getSctx().getDimensionByNumber("Process"), paramMap, line);
                    // 如果流程不是处理后的流程 取实体 否则取实体_上级
                    IDNumberTreeNode node = MemberReader.findEntityMemberById(ctx.getModelNum(), line.getOrgId());
                    if (OrgRelaProcessMembPool.isRelaProcess(process)) {
                        // For example, parent P1 and entity E1 give "P1_E1", the form that
                        // dealFormula splits on "_".
                        value = node.getParent().getNumber() + "_" + node.getNumber();
                    } else {
                        value = node.getNumber();
                    }
                    break;
                case "Currency":
                    // 默认币种需要根据上下文进行判断
                    String process2 = dealEmptyFormula(ctx, ctx.getSctx().getDimensionByNumber("Process"), paramMap, line);
                    // Uses the same process test as Entity: related processes take the unit
                    // organisation's currency, and all others take the currency of the line's
                    // organisation.
                    if (OrgRelaProcessMembPool.isRelaProcess(process2)) {
                        // 使用调整公司币种
                        value = line.getUnitOrgTreeNode().getCurrency();
                    } else {
                        // 取本位币
                        IDNumberTreeNode node2 = MemberReader.findEntityMemberById(ctx.getModelNum(), line.getOrgId());
                        value = node2.getCurrency();
                    }
                    break;
                case "Process":
                    value = line.getTmp().getProcess();
                    break;
                default:
                    // 公司间取CS没有成员值，查询不同的成员值形成对账CS需要修改对应的CS值
                    Long memId = (Long) line.getEntry().getRowData().get(dim.getNumber());
                    if (memId == null) {
                        // 取模板成员不填的情况，在前面的过滤中，模板中对应维度的成员都不选，或者都为V这样的值
                        Optional<CommDimensionEntry> first = line.getTmp().getCommDimensionEntries().stream().filter(comm -> dim.getNumber().equals(comm.getDimension().getNumber())).findFirst();
                        if (first.isPresent() && first.get().getMember() != null) {
                            memId = first.get().getMember().getId();
                        }
                    }
                    IDNumberTreeNode memNode = MemberReader.findMemberById(ctx.getModelId(), MemberReader.getEntityNumberByDim(ctx.getModelNum(), dim.getNumber()), memId);
                    value = memNode.getNumber();
            }
        }
        paramMap.put(dim.getShortnum(), value);
        return value;
    }

    /**
     * 组装参数
     *
     */
    private StringExpr packDimAndMemb(String dim, String memb) {
        // Joins the short number and the member with a dot, so dimension X and member M1 become
        // "X.M1" before handelParam.
        return new StringExpr(handelParam(dim + '.' + memb));
    }
}
