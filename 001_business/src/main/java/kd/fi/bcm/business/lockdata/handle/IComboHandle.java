package kd.fi.bcm.business.lockdata.handle;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.common.Pair;

/**
 * Works out the member scope and the member combinations a report's data covers.
 */
public interface IComboHandle {

    /**
     * The lock marking reads getScopeAndCombo directly, without calling this.
     */
    void buildScopeAndCombo();

    /** Per area: dimension to its members, and the member combinations of the cells. */
    List<Pair<Map<String, Set<String>>, List<Map<String, String>>>> getScopeAndCombo();
}
