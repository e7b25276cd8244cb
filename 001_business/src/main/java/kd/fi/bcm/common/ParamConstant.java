package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * pcProList is a subset of the relation processes in OrgRelaProcessMembPool; SADJ and CADJ are not
 * in it.
 */
public class ParamConstant {
    /** A factor of a check formula: letters followed by digits, e.g. A1 or A10. */
    public static final Pattern PATTERN_FORMULA = Pattern.compile("[A-Za-z]+[0-9]+");
    /** Processes kept in the currency of the parent (merge) entity. */
    public static final List<String> pcProList = Collections.unmodifiableList(Arrays.asList("PC", "CC", "CCADJ", "EJE"));

    private ParamConstant() {
    }
}
