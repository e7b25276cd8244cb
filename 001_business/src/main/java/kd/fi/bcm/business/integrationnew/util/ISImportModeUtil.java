/*
 * Picks, from an array of dimension mappings, the first whose target entries name a given
 * dimension number.
 */
package kd.fi.bcm.business.integrationnew.util;

import java.util.Arrays;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;

public class ISImportModeUtil {

    private ISImportModeUtil() {
    }

    /** The dimension mapping whose target entries include the dimension, for its default values. */
    public static Optional<DynamicObject> getTarLackDimDefEntry(DynamicObject[] dimMaps, String dimNumber) {
        // Target entries without a dimension are skipped. The result is empty when no mapping
        // matches, and the array order decides between several matches.
        return Arrays.stream(dimMaps).filter(map -> map.getDynamicObjectCollection("isdimmaptargentry").stream().anyMatch(t -> {
            DynamicObject dim = t.getDynamicObject("tagdimension");
            return dim != null && dimNumber.equals(dim.getString("number"));
        })).findFirst();
    }
}
