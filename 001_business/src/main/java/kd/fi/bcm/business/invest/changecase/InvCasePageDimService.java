/*
 * Static readers over one bcm_invcasepagedim object. Each public getter passes a fixed field name
 * to id or number, so all fields share one lookup rule. Ids come back as long, with 0 for an empty
 * field. Numbers come from the referenced object and are null when the reference is empty.
 */
package kd.fi.bcm.business.invest.changecase;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Readers of an investment case page dimension (bcm_invcasepagedim): the case, the source org and
 * period, and the target org, its parent and the target period.
 */
public class InvCasePageDimService {

    private InvCasePageDimService() {
    }

    /**
     * Takes the id of a referenced object, or parses a raw value from its text: "42" gives 42 and
     * null gives 0. Text that is not a whole number makes parseLong throw NumberFormatException.
     */
    private static long id(DynamicObject dy, String key) {
        Object v = dy.get(key);
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getLong("id");
        }
        return v == null ? 0L : Long.parseLong(v.toString());
    }

    /**
     * Only a referenced object yields a number; its own number field is returned, which may itself
     * be null.
     */
    private static String number(DynamicObject dy, String key) {
        DynamicObject ref = dy.getDynamicObject(key);
        return ref == null ? null : ref.getString("number");
    }

    public static long getModelId(DynamicObject dy) {
        return id(dy, "model");
    }

    /**
     * Model, scenario and year are read the same way but have no number readers.
     */
    public static long getScenarioId(DynamicObject dy) {
        return id(dy, "scenario");
    }

    public static long getYearId(DynamicObject dy) {
        return id(dy, "year");
    }

    public static long getCaseId(DynamicObject dy) {
        return id(dy, "case");
    }

    public static String getCaseNumber(DynamicObject dy) {
        return number(dy, "case");
    }

    public static long getSrcOrgId(DynamicObject dy) {
        return id(dy, "org");
    }

    public static String getSrcOrgNumber(DynamicObject dy) {
        return number(dy, "org");
    }

    public static long getSrcPeriodId(DynamicObject dy) {
        return id(dy, "period");
    }

    public static String getSrcPeriodNumber(DynamicObject dy) {
        return number(dy, "period");
    }

    public static long getTarOrgId(DynamicObject dy) {
        return id(dy, "tarorg");
    }

    public static String getTarOrgNumber(DynamicObject dy) {
        return number(dy, "tarorg");
    }

    public static long getTarParentOrgId(DynamicObject dy) {
        return id(dy, "tarparentorg");
    }

    public static String getTarParentOrgNumber(DynamicObject dy) {
        return number(dy, "tarparentorg");
    }

    public static long getTarPeriodId(DynamicObject dy) {
        return id(dy, "tarperiod");
    }

    public static String getTarPeriodNumber(DynamicObject dy) {
        return number(dy, "tarperiod");
    }
}
