package kd.fi.bcm.business.formula.calculate.fidm;

import com.google.common.collect.HashMultimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.fi.bcm.business.disclosure.DataSetExtService;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.model.fidm.FidmExtCommonFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * Base of the calculators over extended data: before calculating, each formula's dimension and
 * measure parameters are split into lists and handed to {@link #updatebyVs}; the query helpers
 * build the member filter (dimensions a formula leaves open take the context's member) and read
 * the rows.
 */
public abstract class AbstractFidmExtCalculate<T extends FidmExtCommonFormula> extends AbstractCalculate<T> {

    abstract int getModelIndex();

    abstract int getExtModelIndex();

    abstract int getDimsIndex();

    abstract int getMeasuresIndex();

    abstract void updatebyVs(FidmExtCommonFormula f, List<String> left, List<String> right);

    @Override
    protected void initFormula() {
        // An error in one formula's parameters is set on that formula only; the others still
        // initialise.
        for (T f : originalFormulas) {
            try {
                updatebyVs(f, split(getParam(f, getDimsIndex())), split(getParam(f, getMeasuresIndex())));
            } catch (RuntimeException e) {
                f.setException(e);
            }
        }
    }

    /**
     * Empty text gives an empty list, and blank entries are dropped: " a, ,b " gives [a, b].
     */
    private static List<String> split(String text) {
        return text.isEmpty() ? new ArrayList<>() : Arrays.stream(text.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }

    /**
     * A parameter past the end of the list reads as empty text instead of failing.
     */
    protected String getParam(FidmExtCommonFormula f, int index) {
        return index < f.getParamList().size() ? f.getParamList().get(index).toString() : "";
    }

    /** Formulas of one model calculate together. */
    @SuppressWarnings("unchecked")
    protected Map<ParamItem, List<T>> groupFormulas(List formulas) {
        Map<ParamItem, List<T>> group = new LinkedHashMap<>();
        for (T f : (List<T>) formulas) {
            // The key is the model parameter item, so grouping rests on ParamItem equality. A
            // formula without that parameter throws here, outside any per-formula catch.
            group.computeIfAbsent(f.getParamList().get(getModelIndex()), k -> new ArrayList<>()).add(f);
        }
        return group;
    }

    /**
     * Dimension number to members from "SN.member" items ("SN" alone asks for every member); user
     * defined dimensions are known by their field mapping. Scenario, year, period, entity,
     * currency and process a formula leaves out take the context's member.
     */
    protected HashMultimap<String, String> getSqlFilterDims(T formula, Map<String, String> shortNumber2Num, String dims, Map<String, String> userdefinedims) {
        HashMultimap<String, String> map = HashMultimap.create();
        for (String item : split(dims)) {
            int dot = item.indexOf('.');
            // Quotes are stripped and only the first dot splits: "ENT"."A01" gives short number
            // ENT and member A01.
            String sn = (dot < 0 ? item : item.substring(0, dot)).replace("\"", "");
            // Short numbers match in any case, but a user-defined dimension must match its mapping
            // key exactly. Unknown dimensions are skipped.
            String dim = shortNumber2Num.getOrDefault(sn.toUpperCase(Locale.ENGLISH), userdefinedims.containsKey(sn) ? sn : null);
            if (dim == null) {
                continue;
            }
            // A bare short number puts no filter. A bare default dimension, such as a bare entity,
            // still takes the context's member below.
            if (dot < 0) {
                formula.getNumbersAllCols().add(dim);
            } else {
                // HashMultimap keeps one copy of a member named twice.
                map.put(dim, item.substring(dot + 1).replace("\"", ""));
            }
        }
        // A default applies only when the formula gave the dimension no member and the context has
        // one.
        putDefault(map, DimTypesEnum.SCENARIO.getNumber(), _ctx.getScenario());
        putDefault(map, DimTypesEnum.YEAR.getNumber(), _ctx.getYear());
        putDefault(map, DimTypesEnum.PERIOD.getNumber(), _ctx.getPeriod());
        putDefault(map, DimTypesEnum.ENTITY.getNumber(), _ctx.getOrg());
        putDefault(map, DimTypesEnum.CURRENCY.getNumber(), _ctx.getCurrency());
        putDefault(map, DimTypesEnum.PROCESS.getNumber(), _ctx.getProcess());
        return map;
    }

    private static void putDefault(HashMultimap<String, String> map, String dim, String member) {
        if (!map.containsKey(dim) && member != null) {
            map.put(dim, member);
        }
    }

    protected EDResultSet getEdResultSet(DataSetExtService extService, T formula, HashMultimap<String, String> dim2MembMap, Map<String, String[]> dimFilter) {
        EdQueryComInfo info = new EdQueryComInfo(getParam(formula, getModelIndex()), formula.getExtGroup().p1, getParam(formula, getExtModelIndex()));
        info.setDimFilter(dimFilter);
        // Only dimensions that have members in the filter map are selected.
        info.setDimselects(dim2MembMap.keySet().toArray(new String[0]));
        info.setExtselects(formula.getExtfields());
        return ExtDataServiceHelper.queryData(info);
    }
}
