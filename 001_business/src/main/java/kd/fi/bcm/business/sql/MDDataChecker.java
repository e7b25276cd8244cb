package kd.fi.bcm.business.sql;

import java.util.HashMap;
import java.util.Map;

/**
 * What a query fixes: the single member it filters a dimension on, and whether rows are checked
 * for parent-child consistency (a related process on a "parent_child" entity, any other process on
 * a plain one).
 */
public class MDDataChecker {

    private final Map<String, String> fixedMembers = new HashMap<>(8);
    /**
     * Starts as true, so rows are checked until a caller turns it off.
     */
    private boolean checkPar_Son = true;

    /**
     * A later member for the same dimension replaces the earlier one.
     */
    public void putFixedMember(String dimension, String member) {
        fixedMembers.put(dimension, member);
    }

    /** The fixed member of the dimension, or the row's own member. */
    public String getOrDefault(String dimension, String rowMember) {
        return fixedMembers.getOrDefault(dimension, rowMember);
    }

    public boolean isCheckPar_Son() {
        return checkPar_Son;
    }

    public void setCheckPar_Son(boolean checkPar_Son) {
        this.checkPar_Son = checkPar_Son;
    }
}
