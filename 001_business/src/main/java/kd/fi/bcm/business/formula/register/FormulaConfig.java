/*
 * Maps each formula function name, matched without regard to case, to three things: the formula
 * class the parser instantiates, the ICalculateHandle class that evaluates it, and its ordered
 * parameter names. The single shared instance fills its table in the private constructor. After
 * that nothing changes the table, because add is private and only the constructor calls it. Each
 * lookup lower-cases the name with Locale.ENGLISH and goes through entry(), so an unregistered
 * name makes getName, newFormula and getCalculator throw KDBizException. isFormula answers the
 * same question without throwing.
 */
package kd.fi.bcm.business.formula.register;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.formula.calculate.ICalculateHandle;
import kd.fi.bcm.business.formula.calculate.adjust.GetJLEntryCalculate;
import kd.fi.bcm.business.formula.calculate.external.ExternalFormulaCalculate;
import kd.fi.bcm.business.formula.calculate.fidm.VSDmExCalculate;
import kd.fi.bcm.business.formula.calculate.innertrade.DvbCalculate;
import kd.fi.bcm.business.formula.calculate.inv.DEspCalculate;
import kd.fi.bcm.business.formula.calculate.inv.InvCalculate;
import kd.fi.bcm.business.formula.calculate.inv.InvSpecExprCalculate;
import kd.fi.bcm.business.formula.calculate.fidm.VDmExCalculate;
import kd.fi.bcm.business.formula.calculate.fidm.VDsCalculate;
import kd.fi.bcm.business.formula.calculate.innertrade.IntrRowCalculate;
import kd.fi.bcm.business.formula.calculate.inv.EspCalculate;
import kd.fi.bcm.business.formula.model.VSDmFormula;
import kd.fi.bcm.business.formula.model.fidm.VDsFormula;
import kd.fi.bcm.business.formula.model.innertrade.GevFormula;
import kd.fi.bcm.business.formula.model.innertrade.LyvFormula;
import kd.fi.bcm.business.formula.model.innertrade.PnFormula;
import kd.fi.bcm.business.formula.model.inv.BnFormula;
import kd.fi.bcm.business.formula.model.inv.EspFormula;
import kd.fi.bcm.business.formula.model.AbstractFormula;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.formula.model.adjust.GetJLEntryFormula;
import kd.fi.bcm.business.formula.model.excelformula.ROUNDFormula;
import kd.fi.bcm.business.formula.model.excelformula.ReferenceFormula;
import kd.fi.bcm.business.formula.model.external.ExternalFormula;
import kd.fi.bcm.business.formula.model.fidm.VDmExFormula;
import kd.fi.bcm.business.formula.model.fidm.VSDmExFormula;
import kd.fi.bcm.business.formula.model.VDmFormula;
import kd.fi.bcm.business.formula.model.innertrade.DvbFormula;
import kd.fi.bcm.business.formula.model.innertrade.MfFormula;
import kd.fi.bcm.business.formula.model.inv.DEspFormula;
import kd.fi.bcm.business.formula.model.inv.InvFormula;
import kd.fi.bcm.business.formula.model.inv.Inv_SpecExprFormula;

/**
 * The registry of formula functions: for each name, the formula type the parser builds, the
 * calculator that computes it and its parameter names.
 */
public class FormulaConfig {

    /**
     * Built eagerly when the class initialises, so the table is complete before getInstance first
     * returns.
     */
    private static final FormulaConfig INSTANCE = new FormulaConfig();

    /**
     * One registry row: name keeps the registered spelling, while the map key is its lower-case
     * form.
     */
    private static final class Entry {
        final String name;
        final Class<? extends AbstractFormula> formula;
        final Class<? extends ICalculateHandle> calculator;
        final List<String> params;

        /**
         * The varargs params become a fixed-size list backed by the array. Most rows pass none and
         * get an empty list; GetJLEntry passes four.
         */
        Entry(String name, Class<? extends AbstractFormula> formula, Class<? extends ICalculateHandle> calculator, String... params) {
            this.name = name;
            this.formula = formula;
            this.calculator = calculator;
            this.params = java.util.Arrays.asList(params);
        }
    }

    /**
     * Keyed by lower-case name. The LinkedHashMap keeps registration order, and a second add with
     * the same lower-case name would replace the first.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();

    private FormulaConfig() {
        add(new Entry("V", VFormula.class, VFormula.VCalculate.class));
        add(new Entry("V_DM_V", VDmFormula.class, VDmFormula.VDmCalculate.class));
        add(new Entry("VS_DM_V", VSDmFormula.class, VSDmFormula.VSDmCalculate.class));
        add(new Entry("V_DM_EX", VDmExFormula.class, VDmExCalculate.class));
        add(new Entry("VS_DM_EX", VSDmExFormula.class, VSDmExCalculate.class));
        add(new Entry("V_DS", VDsFormula.class, VDsCalculate.class));
        // V_DS and VS_DS are two names that share one formula class and one calculator.
        add(new Entry("VS_DS", VDsFormula.class, VDsCalculate.class));
        add(new Entry("GetJLEntry", GetJLEntryFormula.class, GetJLEntryCalculate.class, "merge", "mergescope", "dimensionMem", "computetype"));
        add(new Entry("Inv", InvFormula.class, InvCalculate.class));
        add(new Entry("Esp", EspFormula.class, EspCalculate.class));
        add(new Entry("Bn", BnFormula.class, BnFormula.BnCalculate.class));
        add(new Entry("DEsp", DEspFormula.class, DEspCalculate.class));
        add(new Entry("Inv_SpecExpr", Inv_SpecExprFormula.class, InvSpecExprCalculate.class));
        add(new Entry("Gev", GevFormula.class, IntrRowCalculate.GevCalculate.class));
        add(new Entry("Lyv", LyvFormula.class, IntrRowCalculate.LyvCalculate.class));
        add(new Entry("Dvb", DvbFormula.class, DvbCalculate.class));
        add(new Entry("Pn", PnFormula.class, IntrRowCalculate.PnCalculate.class));
        add(new Entry("Mf", MfFormula.class, IntrRowCalculate.MfCalculate.class));
        add(new Entry("ROUND", ROUNDFormula.class, ROUNDFormula.RoundCalculate.class));
        add(new Entry("REF", ReferenceFormula.class, ReferenceFormula.RefCalculate.class));
        // acct, acctcf and acctage all resolve to ExternalFormula with ExternalFormulaCalculate;
        // only the registered name tells them apart.
        for (String external : new String[]{"acct", "acctcf", "acctage"}) {
            add(new Entry(external, ExternalFormula.class, ExternalFormulaCalculate.class));
        }
    }

    private void add(Entry entry) {
        // Lower-casing with a fixed locale gives the same key under any default locale. For
        // example, "Inv_SpecExpr" is stored as "inv_specexpr" and is then found for "INV_SPECEXPR"
        // as well.
        entries.put(entry.name.toLowerCase(Locale.ENGLISH), entry);
    }

    public static FormulaConfig getInstance() {
        return INSTANCE;
    }

    public boolean isFormula(String name) {
        // "round", "Round" and "ROUND" all return true; a null name throws NullPointerException
        // from toLowerCase.
        return entries.containsKey(name.toLowerCase(Locale.ENGLISH));
    }

    private Entry entry(String name) {
        // Every public lookup except isFormula comes through here, so the not-registered error is
        // raised in one place.
        Entry e = entries.get(name.toLowerCase(Locale.ENGLISH));
        if (e == null) {
            throw new KDBizException(String.format("formula %s is not registered", name));
        }
        return e;
    }

    /** The registered spelling of a formula name. */
    public String getName(String name) {
        // Turns any spelling into the registered one; for example, "getjlentry" gives
        // "GetJLEntry".
        return entry(name).name;
    }

    public AbstractFormula newFormula(String name) {
        try {
            // Creates a new formula object on each call through the class's no-argument
            // constructor. The two reflective checked exceptions are wrapped in KDBizException
            // with the name and the cause's message.
            return entry(name).formula.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new KDBizException(String.format("new formula %s fail,cause:%s", name, e.getMessage()));
        }
    }

    /** The calculator of a formula, or null when none is installed. */
    public Class<? extends ICalculateHandle> getCalculator(String name) {
        // Returns the class, not an instance; an unregistered name throws from entry().
        return entry(name).calculator;
    }

    /** Parameter names by position, keyed by the lower-case formula name. */
    public Map<String, List<String>> getFormulaParamMap() {
        // Copies into a new HashMap, so the result loses registration order.
        Map<String, List<String>> map = new HashMap<>(entries.size());
        // Each list is copied, so callers may change it without touching the registry's fixed-size
        // lists. Keys stay lower-case: "getjlentry" maps to [merge, mergescope, dimensionMem,
        // computetype], and "v" maps to an empty list.
        entries.forEach((k, v) -> map.put(k, new ArrayList<>(v.params)));
        return map;
    }
}
