/*
 * Evaluates check formulas and formats their text. The single-context check loads a template's
 * formulas and registers both sides of each with one CalculateService. It runs a single
 * batchCalculate and only then reads each side's result, so every expression must be added before
 * that call. The batch check copies the context once per selected report, with that report's
 * organisation and template, and hands it to the single check. The other methods rewrite
 * expression text: they put formulas back in place of their codes, or swap operators for display.
 */
package kd.fi.bcm.business.chkcheck.serviceHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.chkcheck.model.ChkResultModel;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKCheckEffectEnum;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;

/**
 * Helpers for check formulas.
 */
public class ChkCheckServiceHelper {

    private static final Pattern CODE = Pattern.compile("\\b[A-Za-z][A-Za-z0-9_]*_(\\d+)\\b");

    /**
     * Puts the formulas back into an expression whose sub-formulas were replaced by their codes
     * (code n being the n-th formula).
     */
    public static String fixFormulaIntoLetter(List<String> formulas, String expression) {
        Matcher m = CODE.matcher(expression);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // The trailing digits index the list: with formulas ["A+B", "C"], "f_1>0" becomes
            // "C>0", while "f_5" has no formula and is left as written.
            int index = Integer.parseInt(m.group(1));
            // quoteReplacement stops a $ or \ inside a formula from being read as a group
            // reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(index < formulas.size() ? formulas.get(index) : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public static String getDimMembEntityNumByDimNum(String dimNumber) {
        return DimEntityNumEnum.getEntieyNumByNumber(dimNumber);
    }

    /** A formula as shown to users: multiplication and division signs in place of * and /. */
    public static String transferXFromula(String formula) {
        // Every occurrence is replaced, so "a*b/c" shows as "a×b÷c".
        return formula.replace("*", "×").replace("/", "÷");
    }

    /**
     * Runs the check formulas (bcm_chkformula: left and right formula, comparison, allowed
     * difference, effect) of the context's template ("temp") on the context: SUCCESS when all
     * pass, else FAIL when a failing one blocks the report, else REMIND.
     */
    public static CheckResultenum check(ICalContext ctx) {
        String template = ctx.getProperty("temp");
        DynamicObject[] formulas = QueryServiceHelper.query("bcm_chkformula", "id,lformula,rformula,operator,allowamount,chkeffecttype",
                new QFilter[]{new QFilter("model.number", "=", ctx.getCubeNumber()).and("template.number", "=", template)}).toArray(new DynamicObject[0]);
        CheckResultenum result = CheckResultenum.SUCCESS;
        // A template with no check formulas counts as passed.
        if (formulas.length == 0) {
            return result;
        }
        CalculateService service = new CalculateService(ctx);
        List<ChkResultModel> models = new java.util.ArrayList<>(formulas.length);
        for (DynamicObject f : formulas) {
            ExpressStatus left = service.addCalculateExpress(f.getString("lformula"));
            ExpressStatus right = service.addCalculateExpress(f.getString("rformula"));
            ChkResultModel m = new ChkResultModel(left, right, f.getString("lformula"), f.getString("rformula"),
                    f.getString("lformula"), f.getString("rformula"), f.getInt("operator"), f.getLong("id"));
            // A missing allowed difference is taken as zero.
            m.setAllowamount(f.getBigDecimal("allowamount") == null ? 0D : f.getBigDecimal("allowamount").doubleValue());
            m.setCheckEffect(CHKCheckEffectEnum.getCHKCheckEffectByIndex(f.getString("chkeffecttype")));
            models.add(m);
        }
        service.batchCalculate();
        for (ChkResultModel m : models) {
            m.setLeftresult(service);
            m.setRightresult(service);
            CheckResultenum r = m.getResult();
            // The first FAIL returns at once, while REMIND is only remembered. So FAIL outranks
            // REMIND, and REMIND outranks SUCCESS.
            if (r == CheckResultenum.FAIL) {
                return CheckResultenum.FAIL;
            }
            if (r == CheckResultenum.REMIND) {
                result = CheckResultenum.REMIND;
            }
        }
        return result;
    }

    /** Checks each report of "selecttemplatelist" (entity, template); result by (entity id, template id). */
    public static Map<Pair<Long, Long>, CheckResultenum> check(CalContext ctx, boolean batch) {
        Map<Pair<Long, Long>, CheckResultenum> results = new HashMap<>();
        List<DynamicObject> reports = ctx.getProperty("selecttemplatelist");
        Long modelId = ctx.getModelId();
        for (DynamicObject r : reports) {
            String org = kd.fi.bcm.common.cache.MemberReader.findEntityMemberById(modelId, r.getLong("entity")).getNumber();
            CalContext one = new CalContext(ctx.getCubeNumber(), org, ctx.getYear(), ctx.getPeriod(), ctx.getScenario(), ctx.getCurrency());
            // All caller properties are copied first, and then "temp" is overwritten, so each
            // report gets its own template and keeps the rest.
            one.getProperties().putAll(ctx.getProperties());
            one.setProperty("temp", r.getString("template.number"));
            // Results are keyed by (entity id, template id); two reports with the same pair keep
            // only the later result.
            results.put(Pair.onePair(r.getLong("entity"), r.getLong("template")), check(one));
        }
        return results;
    }
}
