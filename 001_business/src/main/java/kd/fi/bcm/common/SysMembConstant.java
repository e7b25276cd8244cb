package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * These are the same three members TransMemberUtil resolves to the org's or the parent's currency.
 */
public class SysMembConstant {
    /** Currency members that stand for a currency of the entity rather than a currency itself. */
    public static final List<String> CurrencyVariable = Collections.unmodifiableList(Arrays.asList("DC", "EC", "PC"));

    private SysMembConstant() {
    }
}
