package kd.fi.bcm.common.bizrule;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class BizRuleConstant {
    /** The form a business rule of a logic type is edited in. */
    public static final Map<String, Object> LOGIC_FORM_MAP;

    static {
        // Wrapped as unmodifiable below, so a put on LOGIC_FORM_MAP throws, and an unlisted logic
        // type gets null.
        Map<String, Object> map = new HashMap<>();
        map.put("logicalcal", "bcm_bizrulelogicalcal");
        LOGIC_FORM_MAP = Collections.unmodifiableMap(map);
    }

    private BizRuleConstant() {
    }
}
