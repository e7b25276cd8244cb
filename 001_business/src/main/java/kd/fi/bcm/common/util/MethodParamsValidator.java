package kd.fi.bcm.common.util;

import java.util.Arrays;
import java.util.List;

import kd.fi.bcm.common.FiBcmErrorCode;
import kd.fi.bcm.common.exception.BizRuleException;

/** Tells which argument layout a script function was called with. */
public class MethodParamsValidator {
    /** Layouts by argument kinds, S a text, X a scope object; the index is the layout returned. */
    private static final List<String> LAYOUTS = Arrays.asList("SS", "SX", "SXS", "SXSS", "XS", "XSS", "S", "X");

    private MethodParamsValidator() {
    }

    public static int checkAndReturnParamType(String method, Object[] args) {
        StringBuilder kinds = new StringBuilder();
        for (Object arg : args) {
            if (arg == null) {
                // The position is counted from 1, so a null third argument reports 3.
                throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.scriptfunctionParameterError"), method, kinds.length() + 1);
            }
            // Any argument that is not text counts as X, numbers included.
            kinds.append(arg instanceof String ? 'S' : 'X');
        }
        // The index is the callers' layout code, for example "SXS" gives 2. Reordering LAYOUTS
        // changes what every caller receives.
        int layout = LAYOUTS.indexOf(kinds.toString());
        if (layout < 0) {
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.scriptParamError"));
        }
        return layout;
    }
}
