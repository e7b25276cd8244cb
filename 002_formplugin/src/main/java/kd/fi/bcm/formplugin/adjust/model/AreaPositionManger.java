package kd.fi.bcm.formplugin.adjust.model;

import java.util.Map;

/**
 * Positions of the columns of an adjustment sheet by their sign (the field or dimension each
 * column shows).
 */
public class AreaPositionManger {

    private final Map<String, Integer> colIndexBySign;

    public AreaPositionManger(Map<String, Integer> colIndexBySign) {
        // Holds the given map as is. A manager built earlier does not see columns added after it
        // was built.
        this.colIndexBySign = colIndexBySign;
    }

    /**
     * The column of the sign; null when the sheet has no such column.
     */
    public Integer getColIndexBySign(String sign) {
        return colIndexBySign.get(sign);
    }
}
