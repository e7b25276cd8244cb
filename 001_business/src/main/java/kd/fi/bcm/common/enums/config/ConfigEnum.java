/*
 * Maps a fixed catalogue of parameter numbers to constants that each carry three flags. A lookup
 * by number throws on anything not listed. The two list methods split the catalogue by the global
 * flag, so every constant lands in exactly one of them. No constant here sets the preset-value or
 * organisation-exception flag, and only the last three are global.
 */
package kd.fi.bcm.common.enums.config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/** Model parameters (bcm_configsetting numbers) with their preset value, whether kept once for all models and whether exceptions by organisation are allowed. */
public enum ConfigEnum {
    CM02("CM02", false, false, false),
    CM004("CM004", false, false, false),
    CM006("CM006", false, false, false),
    CM009("CM009", false, false, false),
    CM010("CM010", false, false, false),
    CM011("CM011", false, false, false),
    CM012("CM012", false, false, false),
    CM018("CM018", false, false, false),
    CM024("CM024", false, false, false),
    CM027("CM027", false, false, false),
    CM029("CM029", false, false, false),
    CM030("CM030", false, false, false),
    CM031("CM031", false, false, false),
    CM032("CM032", false, false, false),
    CM034("CM034", false, false, false),
    CM038("CM038", false, false, false),
    CM040("CM040", false, false, false),
    CM044("CM044", false, false, false),
    CM053("CM053", false, false, false),
    IS_USE_PERMISSION_CROSS("isUsePermissionCross", false, false, false),
    IS_CONTRIBUTION("isContribution", false, false, false),
    IS_CONVERT_EXTEND("isConvertExtend", false, false, false),
    IS_MERGE_INFO_STRUCT("isMergeInfoStruct", false, false, false),
    IS_NEW_DISPATCHER("isNewDispatcher", false, false, false),
    IS_NOT_FILTER_MEMBER("isNotFilterMember", false, false, false),
    IS_PERIOD_OR_YDT("isPeriodOrYDT", false, false, false),
    IS_USE_SPECIAL_SERVICE("isUseSpecialService", false, true, false),
    NOT_SKIP_NO_DATA_ORG("notSkipNoDataOrg", false, true, false),
    P002("P002", false, true, false);

    /**
     * The parameter number as stored. getName also returns it, and getConfigDataByNumber matches
     * it exactly, case included.
     */
    private final String number;
    private final boolean config;
    private final boolean global;
    private final boolean exceptOrg;

    ConfigEnum(String number, boolean config, boolean global, boolean exceptOrg) {
        this.number = number;
        this.config = config;
        this.global = global;
        this.exceptOrg = exceptOrg;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Returns the number itself; no separate display name is kept.
     */
    public String getName() {
        return number;
    }

    public boolean isConfig() {
        return config;
    }

    public boolean isExceptOrg() {
        return exceptOrg;
    }

    /** Members set by default for a parameter kept per member; none. */
    public Set<String> getTextConfig() {
        // Builds a new empty mutable set on each call, so one caller adding to it never affects
        // another.
        return new HashSet<>();
    }

    public static ConfigEnum getConfigDataByNumber(String number) {
        for (ConfigEnum e : values()) {
            if (e.number.equals(number)) {
                return e;
            }
        }
        // Unmatched numbers, including null, reach this throw; callers must pass a listed number
        // or catch IllegalArgumentException.
        throw new IllegalArgumentException("unknown parameter " + number);
    }

    /** The parameters kept once for all models (model 0). */
    public static List<ConfigEnum> getGlobalConfigData() {
        // Keeps declaration order: IS_USE_SPECIAL_SERVICE, NOT_SKIP_NO_DATA_ORG, P002.
        return Arrays.stream(values()).filter(e -> e.global).collect(Collectors.toList());
    }

    /** The parameters kept per model. */
    public static List<ConfigEnum> getLocalConfigData() {
        // The complement of the global list: the other 26 constants, in declaration order.
        return Arrays.stream(values()).filter(e -> !e.global).collect(Collectors.toList());
    }
}
