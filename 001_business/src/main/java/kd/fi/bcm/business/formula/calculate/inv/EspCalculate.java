/*
 * Resolves each Esp formula's shareholding ratio with one bcm_invrelation query, filtered by the
 * formula's seven parameters and the context's merge node. Results are kept per merge node and
 * formula key when the context carries a cache map, so equal formulas query once.
 */
package kd.fi.bcm.business.formula.calculate.inv;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.inv.EspFormula;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvStaticStockRatioConstant;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * @Description 取投资方对被投资公司的股权比例: the relation of the type (its code, e.g. D) between the
 * shareholder and the investee, in the scenario, year and period given, of the merge node of the
 * context (orgUnitNumber; any when none is set). The ratio is the confirmed one unless the second
 * parameter asks for the equivalent (CalcPOWN) or the minority (PMIN) one, turned from percent into
 * a fraction; no relation gives null. Ratios found are kept in the context's espKvMapCache when it
 * has one.
 */
public class EspCalculate extends AbstractCalculate<EspFormula> {

    @Override
    protected void execCalculate(List<EspFormula> formulas) {
        // The cache is keyed first by merge node, then by formula key. String.valueOf puts a
        // missing node under the key "null". Without a cache, each formula gets a throwaway map
        // and always queries.
        Map<String, Map<String, BigDecimal>> cache = _ctx.getProperty("espKvMapCache");
        String orgUnit = _ctx.getProperty("orgUnitNumber");
        for (EspFormula f : formulas) {
            try {
                // Parameter positions: 0 relation type, 1 ratio kind, 2 scenario, 3 year, 4
                // period, 5 shareholder, 6 investee.
                if (f.getParamList().size() < 7) {
                    throw new InvalidParamException(String.format("formula %s needs 7 parameters", f));
                }
                Map<String, BigDecimal> scope = cache == null ? new HashMap<>() : cache.computeIfAbsent(String.valueOf(orgUnit), k -> new HashMap<>());
                // containsKey is checked rather than a null value, so a relation found missing is
                // cached as null and not queried again.
                if (!scope.containsKey(f.getKey())) {
                    scope.put(f.getKey(), ratio(f, orgUnit));
                }
                f.setValue(scope.get(f.getKey()));
            } catch (RuntimeException e) {
                f.setException(e);
            }
        }
    }

    private BigDecimal ratio(EspFormula f, String orgUnit) {
        // Falls back to the model number looked up from the model id when the context has no cube
        // number.
        String modelNumber = _ctx.getCubeNumber() != null ? _ctx.getCubeNumber() : MemberReader.findModelNumberById(_ctx.getModelId());
        QFBuilder qf = new QFBuilder("model", "=", MemberReader.findModelIdByNum(modelNumber));
        // Scenario, year and period must resolve to members. Otherwise id() reports the
        // parameter's 1-based position, e.g. 3 for the scenario at index 2.
        qf.add("scenario", "=", id(MemberReader.findScenaMemberByNum(modelNumber, param(f, 2)), 3));
        qf.add("year", "=", id(MemberReader.findFyMemberByNum(modelNumber, param(f, 3)), 4));
        qf.add("period", "=", id(MemberReader.findPeriodMemberByNum(modelNumber, param(f, 4)), 5));
        // A relation code with no mapped type is passed to the query as written.
        InvRelaTypeEnum type = InvRelationTypeConstant.getCode2InvRelaTypeEnum().get(param(f, 0));
        qf.add("invrelatype", "=", type == null ? param(f, 0) : type.getType());
        qf.add("isdelete", "=", InvStaticStockRatioConstant.DeleteStatus.SAVE.getCode());
        qf.add("shareholder.number", "=", param(f, 5));
        qf.add("investeecompany.number", "=", param(f, 6));
        if (orgUnit != null) {
            qf.add("orgunit.number", "=", orgUnit);
        }
        String field;
        // Matching ignores case, so "calcpown" and "EquvScale" both read equvscale. Any unlisted
        // kind reads confirmscale.
        switch (param(f, 1).toUpperCase(Locale.ENGLISH)) {
            case "CALCPOWN":
            case "EQUVSCALE":
                field = "equvscale";
                break;
            case "PMIN":
            case "MINCONFIRMSCALE":
                field = "minconfirmscale";
                break;
            default:
                field = "confirmscale";
        }
        DynamicObject row = QueryServiceHelper.queryOne("bcm_invrelation", field, qf.toArray());
        // Stored ratios are percentages, so 25 becomes 0.25. Dividing by 100 always ends in a
        // finite decimal, so the unscaled divide cannot throw.
        return row == null || row.getBigDecimal(field) == null ? null : row.getBigDecimal(field).divide(new BigDecimal(100));
    }

    private static String param(EspFormula f, int index) {
        // The index is in range because execCalculate checks for seven parameters first.
        return f.getParamList().get(index).toString();
    }

    private static Long id(IDNumberTreeNode node, int position) {
        // The not-found node is rejected the same way as null.
        if (node == null || node == IDNumberTreeNode.NotFoundTreeNode) {
            throw new InvalidParamException(String.format("第[%s]个参数不能为空,或在体系中不存在请检查。", position));
        }
        return node.getId();
    }

    @Override
    protected void initFormula() {
    }
}
