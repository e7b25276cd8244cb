/*
 * Resolves placeholder signs in investment expression parameters into concrete entity, currency
 * and dimension member numbers. execCalculate reads the expression type from parameter 0 and sends
 * each formula to one of four handlers. Each handler takes the shareholder and investee numbers
 * from parameters 1 and 2 and replaces signs through getEntityNumBySpecialSign and
 * getCurrencyNumBySpecialSign. It then stores the result with setValue or records an exception on
 * the formula. initEvn builds the investment context that every lookup uses, and the control
 * holding scheme is built lazily from that context on first use.
 */
package kd.fi.bcm.business.formula.calculate.inv;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.convertor.CheckingDataHandler;
import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.adjust.GetJLEntryFormula;
import kd.fi.bcm.business.formula.model.inv.Inv_SpecExprFormula;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.model.CtrlHoldingCompanyScheme;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.fel.enums.Inv_SpecExprEnum;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 投资有关公式的计算实现
 */



public class InvSpecExprCalculate extends  AbstractCalculate<Inv_SpecExprFormula> {


    /**
     * getEntityNumBySpecialSign compares entity signs ignoring case, while the currency signs
     * below go through a switch and must match exactly.
     */
    public static final String HOLDERORG ="$HOLDERORG";

    public static final String INVESTORG="$INVESTORG";

    public static final String INVESTORGEC="$INVESTORGEC";

    public static final String INVESTORGPC="$INVESTORGPC";

    public static final String HOLDERORGEC="$HOLDERORGEC";

    public static final String HOLDERORGPC="$HOLDERORGPC";

    /**
     * Resolves to the currency of the lowest common parent of the shareholder and investee
     * entities.
     */
    public static final String COMMONORGEC="$COMMONORGEC";

    /**
     * Built in initEvn and read by every lookup. It carries the merge org and consolidation scheme
     * ids taken from the context properties orgId and cslscheme, which must hold Long values or be
     * absent.
     */
    private InvestFormulaContext invCtx;
    private CtrlHoldingCompanyScheme ctrlPoolScheme;
    

    @Override
    public void initEvn(ICalContext ctx, List<Inv_SpecExprFormula> formulaList) {
        super.initEvn(ctx, formulaList);
        invCtx =new InvestFormulaContext(_ctx.getModelId(), _ctx.getScenarioId(), _ctx.getYearId(), _ctx.getPeriodId());
        invCtx.setMergeOrgId((Long) _ctx.getProperty("orgId"));
        invCtx.setCslschemeId((Long) _ctx.getProperty("cslscheme"));
    }

    @Override
    protected void execCalculate(List<Inv_SpecExprFormula> formulas) {

        for (Inv_SpecExprFormula f : formulas) {
            // A formula that has already failed keeps its exception and gets no value.
            if (f.hasException()) {
                continue;
            }
            ParamList paramList = f.getParamList();
            if (paramList.isEmpty())
            {
                f.setException(new KDBizException("paramList can not be empty"));
                // An empty parameter list or an unknown type skips only this formula, so the
                // formulas after it are still processed.
                continue;
            }
            // An unrecognised type leaves the formula with neither a value nor an exception,
            // unlike the empty-list case above.
            Inv_SpecExprEnum specExprEnum = Inv_SpecExprEnum.searchEnumByType(paramList.get(0).toString());
            if (specExprEnum == null)
            {
                continue;
            }
            switch (specExprEnum){
                case SPEC_V_ORG_PROCESS_PARM:// 处理组织+流程
                    handleVOrgProcessSpecParam(f);
                    break;
                case SPEC_CURRENCY_PARM://处理币别
                    handleVCurrencySpecParam(f);
                    break;
                case SPEC_ORG_PARM://处理组织
                    handleOrgSpecParam(f);
                    break;
                case SPEC_JL_DIM_PARM: //处理分录维度
                    handleJLSpecParam(f);
                    break;
                default:
                    break;
            }
        }
    }

    private void handleJLSpecParam(Inv_SpecExprFormula f) {
        // Parameter 3 is a comma-separated list of dimension.member pairs, and entries that do not
        // split into exactly two parts are dropped. The map keeps input order, so the output lists
        // dimensions as given, with any defaulted scenario, year or period added at the end.
        String shareHolder = f.getParamList().get(1).toString();
        String investOrg = f.getParamList().get(2).toString();
        String dimensionParam = InvestFormulaParseHelper.handelParam(f.getParamList().get(3));
        Map<String, String > dim2ValMap = new LinkedHashMap<>(16);
        for (String p : dimensionParam.split(",")) {
            String[] dimAndMemb = GetJLEntryFormula.splitDimAndMemb(p);
            if (dimAndMemb.length==2) {
                dim2ValMap.put(InvestFormulaParseHelper.handelParam(dimAndMemb[0]),
                        InvestFormulaParseHelper.handelParam(dimAndMemb[1]));
            }
        }
        // Missing scenario, year and period come from the context. cvtPeriodAndYear then converts
        // year and period against the context ids, and the results overwrite the map entries.
        String scene = dim2ValMap.computeIfAbsent(DimTypesEnum.SCENARIO.getShortNumber(), a-> _ctx.getScenario());
        String year = dim2ValMap.computeIfAbsent(DimTypesEnum.YEAR.getShortNumber(), a-> _ctx.getYear());
        String period = dim2ValMap.computeIfAbsent(DimTypesEnum.PERIOD.getShortNumber(), a-> _ctx.getPeriod());
        String processNum = dim2ValMap.get(DimTypesEnum.PROCESS.getShortNumber());
        String curNum = dim2ValMap.get(DimTypesEnum.CURRENCY.getShortNumber());

        Pair<String, String> yearAndPeriod = InvestServiceHelper.cvtPeriodAndYear(_ctx.getModelId(), _ctx.getScenarioId(), _ctx.getYearId(), _ctx.getPeriodId(),year,period);
        dim2ValMap.put(DimTypesEnum.YEAR.getShortNumber(), yearAndPeriod.p1);
        dim2ValMap.put(DimTypesEnum.PERIOD.getShortNumber(), yearAndPeriod.p2);

        String orgNum = dim2ValMap.get(DimTypesEnum.ENTITY.getShortNumber());
        // Only the entity is swapped for its control holding company; intercompany and my-company
        // members get the plain sign replacement, and only when the list contains them.
        dim2ValMap.put(DimTypesEnum.ENTITY.getShortNumber(), getEntityNumBySpecialSign(shareHolder, investOrg, orgNum, true));

        if (dim2ValMap.containsKey(DimTypesEnum.INTERCOMPANY.getShortNumber())) {
            String icNum = dim2ValMap.get(DimTypesEnum.INTERCOMPANY.getShortNumber());
            dim2ValMap.put(DimTypesEnum.INTERCOMPANY.getShortNumber(), getEntityNumBySpecialSign(shareHolder, investOrg, icNum, false));
        }

        if (dim2ValMap.containsKey(DimTypesEnum.MYCOMPANY.getShortNumber())) {
            String mcNum = dim2ValMap.get(DimTypesEnum.MYCOMPANY.getShortNumber());
            dim2ValMap.put(DimTypesEnum.MYCOMPANY.getShortNumber(), getEntityNumBySpecialSign(shareHolder, investOrg, mcNum, false));
        }

        try {
            curNum = getCurrencyNumBySpecialSign(shareHolder,investOrg,curNum);
            // The currency is resolved using the entity number after the special-sign
            // replacement above; if this fails the exception is recorded but the value is still
            // set from the map.
            curNum = TransMemberUtil.getTransOrgAndCurbyOrgId(BcmThreadCache.findMemberByNum(_ctx.getCubeNumber(), "Entity", dim2ValMap.get(DimTypesEnum.ENTITY.getShortNumber())), _ctx.getModelId(), processNum, curNum).p2;
            dim2ValMap.put(DimTypesEnum.CURRENCY.getShortNumber(),curNum);
        }catch (Exception t){
            f.setException(t);
        }
        // Example: entries a with member x and b with member y become the value a.x,b.y.
        StringJoiner sj = new StringJoiner(",");
        dim2ValMap.forEach((k , v) -> sj.add(k + "." + v));
        f.setValue(sj.toString());
    }

    private void  handleOrgSpecParam(Inv_SpecExprFormula f){
        String shareHolder = f.getParamList().get(1).toString();
        String investOrg = f.getParamList().get(2).toString();
        String orgNum = f.getParamList().get(3).toString();
        // Keeps the text after the first dot, so E.$HOLDERORG becomes $HOLDERORG; with no dot,
        // indexOf gives -1 and the whole string is kept.
        orgNum = orgNum.substring(orgNum.indexOf(".")+1);
        f.setValue(getEntityNumBySpecialSign(shareHolder, investOrg, orgNum, false));
    }

    private void handleVCurrencySpecParam(Inv_SpecExprFormula f){
        String shareHolder = f.getParamList().get(1).toString();
        String investOrg = f.getParamList().get(2).toString();
        // replace removes every occurrence of C., not only a leading one; a failed currency lookup
        // becomes the formula's exception.
        String curNum = f.getParamList().get(3).toString().replace("C.", "");
        try {
            f.setValue(getCurrencyNumBySpecialSign(shareHolder,investOrg,curNum));
        }catch (Exception t){
            f.setException(t);
        }
    }

    private void handleVOrgProcessSpecParam(Inv_SpecExprFormula f){
        // Parameters 1 to 5 are shareholder, investee, process, the fgConfig value and the entity;
        // the BP. and E. prefixes are removed.
        String shareHolder = f.getParamList().get(1).toString();
        String investOrg =f.getParamList().get(2).toString();
        String process=f.getParamList().get(3).toString().replace("BP.","");
        String fgConfig= f.getParamList().get(4).toString();
        String orgNum = f.getParamList().get(5).toString().replace("E.","");

        // 如果是实际计算过的，不再转换
        if (orgNum.contains("_"))
        {
            f.setValue(orgNum);
            return;
        }
        // The sign is resolved with the control holding swap before the process rule is applied.
        orgNum = getEntityNumBySpecialSign(shareHolder, investOrg, orgNum, true);
        if (StringUtils.isEmpty(orgNum)){
            f.setException(new KDBizException("handleVOrgSpecParam : not found orgNum"));
        }
        // p1 tells success; on success p2 is the new entity number, otherwise p2 becomes the
        // message of the recorded exception.
        Pair<Boolean, String> newEntityNumPair = InvestServiceHelper.handleEntityByProcess(invCtx, orgNum, shareHolder, investOrg, process, fgConfig);
        if (Boolean.TRUE.equals(newEntityNumPair.p1)) {
            f.setValue(newEntityNumPair.p2);
        }else {
            f.setException(new KDBizException(newEntityNumPair.p2));
        }
    }

    private String getCurrencyNumBySpecialSign(String shareHolder,String investOrg,String curNum){
        // Empty input yields an empty string, and a value that is not a known sign is returned
        // unchanged.
        if (StringUtils.isEmpty(curNum))
        {
            return "";
        }
        // 投资各种规则
        switch (curNum)
        {
            case INVESTORGEC: // 被投资公司本位币
                curNum = BcmThreadCache.findMemberByNum(invCtx.getModelNum(), "Entity", investOrg).getCurrency();
                break;
            case INVESTORGPC: // 被投资母公司本位币
                // Looks up the investee node in effect under the merge org and takes its parent's
                // currency; if no such node exists, the whole call throws.
                IDNumberTreeNode investNode = InvestServiceHelper.queryEffectiveOrgNode(invCtx, invCtx.getMergeOrgId(), investOrg);
                if (investNode == IDNumberTreeNode.NotFoundTreeNode)
                {
                    throw new KDBizException(ResManager.loadKDString("当前合并节点下找不到可用的被投资单位。",
                            "InvSpecExprCalculate_1", "fi-bcm-business"));
                }
                curNum = investNode.getParent().getCurrency();
                break;
            case HOLDERORGEC:
            // The literal HOLDEREC also selects the shareholder's own currency.
            case "HOLDEREC": // 持股公司本位币
                curNum = BcmThreadCache.findMemberByNum(invCtx.getModelNum(), "Entity", shareHolder).getCurrency();
                break;
            case HOLDERORGPC://　持股公司母公司本位币
                IDNumberTreeNode holderNode = InvestServiceHelper.queryEffectiveOrgNode(invCtx, invCtx.getMergeOrgId(), shareHolder);
                if (holderNode == IDNumberTreeNode.NotFoundTreeNode)
                {
                    throw new KDBizException(ResManager.loadKDString("当前合并节点下找不到可用的投资单位。",
                            "InvSpecExprCalculate_2", "fi-bcm-business"));
                }
                curNum = holderNode.getParent().getCurrency();
                break;
            case COMMONORGEC: // 投资与被投资单位最小共同父级本位币
                IDNumberTreeNode holderNode0 = InvestServiceHelper.queryEffectiveOrgNode(invCtx, invCtx.getMergeOrgId(), shareHolder);
                IDNumberTreeNode investNode0 = InvestServiceHelper.queryEffectiveOrgNode(invCtx, invCtx.getMergeOrgId(), investOrg);
                if (holderNode0 != IDNumberTreeNode.NotFoundTreeNode && investNode0 != IDNumberTreeNode.NotFoundTreeNode)
                {
                    // Long numbers are !-separated paths, and the shared prefix names the common
                    // parent. Example: a shared prefix Entity!A!B looks up member B. A prefix of
                    // just Entity means the two entities meet only at Entity and is rejected.
                    String theSameParentLongNum = CheckingDataHandler.getTheSameParentLongNum(holderNode0.getLongNumber(), investNode0.getLongNumber());
                    if ("Entity".equals(theSameParentLongNum))
                    {
                        throw new KDBizException(ResManager.loadKDString("最小共同父级为Entity，请检查配置。",
                                "InvSpecExprCalculate_4", "fi-bcm-business"));
                    }
                    IDNumberTreeNode node = BcmThreadCache.findMemberByNum(invCtx.getModelNum(), "Entity", theSameParentLongNum.substring(theSameParentLongNum.lastIndexOf("!") + 1));
                    if (IDNumberTreeNode.NotFoundTreeNode == node)
                    {
                        throw new KDBizException(ResManager.loadKDString("最小共同父级为不存在，请检查配置。",
                                "InvSpecExprCalculate_5", "fi-bcm-business"));
                    }
                    curNum = node.getCurrency();
                }	else
                {
                    throw new KDBizException(ResManager.loadKDString("当前合并节点下找不到可用的投资或者被投资单位。",
                            "InvSpecExprCalculate_3", "fi-bcm-business"));
                }
                break;
            default:break;
        }
        return curNum;
    }

    /**
     * Example: $HOLDERORG or HOLDER in any case gives the shareholder number. $INVESTORG,
     * INVESTORG or the investee number itself gives the investee, which is replaced by its control
     * holding company when isChangeCtrlOrg is true and one is found. Anything else is returned as
     * is.
     */
    private String getEntityNumBySpecialSign(String shareHolder ,String investOrg ,String orgNum ,boolean isChangeCtrlOrg){
        // 特殊字段
        if (HOLDERORG.equalsIgnoreCase(orgNum) || "HOLDER".equalsIgnoreCase(orgNum)) {
            orgNum = shareHolder; //持股公司
        } else if (INVESTORG.equalsIgnoreCase(orgNum) || "INVESTORG".equalsIgnoreCase(orgNum) || StringUtil.equals(orgNum, investOrg)) {
            String ctrlOrg;

            if (isChangeCtrlOrg) {
                ctrlOrg = getCtrlPoolScheme().searchCtrlHoldingCompany(investOrg);
            } else {
                ctrlOrg = null;
            }
            orgNum = StringUtils.isEmpty(ctrlOrg) ? investOrg : ctrlOrg;
        }
        return orgNum;
    }

    public CtrlHoldingCompanyScheme getCtrlPoolScheme() {
        // Created once per instance on first use from invCtx, so initEvn must have run; later
        // calls reuse the same scheme.
        if (ctrlPoolScheme == null) {
            ctrlPoolScheme = new CtrlHoldingCompanyScheme(invCtx.getModelId(), invCtx.getCslschemeId(),
                    invCtx.getScenarioId(), invCtx.getFyId(), invCtx.getPeriodId());
        }
        return ctrlPoolScheme;
    }


    /**
     * No preprocessing is done here; every formula is resolved in execCalculate.
     */
    @Override
    protected void initFormula() {
    }
}
