/*
 * Holds string constants only; the member lists are unmodifiable, so adding to them throws
 * UnsupportedOperationException.
 */
package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Numbers of the preset dimensions and of preset members a model is created with. */
public class PresetConstant {
    /**
     * Each value is a dimension number with its exact case; for example, the year dimension is
     * "Year".
     */
    public static final String ENTITY_DIM = "Entity";
    public static final String ACCOUNT_DIM = "Account";
    public static final String SCENE_DIM = "Scenario";
    public static final String FY_DIM = "Year";
    public static final String PERIOD_DIM = "Period";
    public static final String CURRENCY_DIM = "Currency";
    public static final String PROCESS_DIM = "Process";
    public static final String CHANGETYPE_DIM = "ChangeType";
    public static final String AUDITTRIAL_DIM = "AuditTrail";
    public static final String INTERNALCOMPANY_DIM = "InternalCompany";
    public static final String MYCOMPANY_DIM = "MyCompany";
    public static final String DATASORT_DIM = "DataSort";
    /**
     * The rule dimension's number is "MultiGAAP", matching the first entry of RULE_MEMS.
     */
    public static final String RULE_DIM = "MultiGAAP";

    /** Root, rate parent, then the rate accounts: begin of year, closing, average, user defined, ... */
    public static final List<String> ACCOUNT_MEMS = Collections.unmodifiableList(Arrays.asList("Account", "ExchangeRate",
            "BOYRate", "ClosingRate", "AverageRate", "UserdefinedRate", "BOYAverageRate", "BOYUserdefinedRate"));
    /**
     * Each member list starts with the number of its dimension, followed by that dimension's other
     * preset members; for example, INTERNALCOMPANY_MEMS starts with "InternalCompany".
     */
    public static final List<String> INTERNALCOMPANY_MEMS = Collections.unmodifiableList(Arrays.asList("InternalCompany", "ICEntity", "ICNone", "ICOEntity"));
    public static final List<String> CHANGETYPE_MEMS = Collections.unmodifiableList(Arrays.asList("ChangeType", "CTNone"));
    public static final List<String> RULE_MEMS = Collections.unmodifiableList(Arrays.asList("MultiGAAP", "MGNone"));

    private PresetConstant() {
    }
}
