/*
 * Match kinds indexed 1 to 4.
 */
package kd.fi.bcm.common.enums.integration;

/** How a mapping matches source members. */
public enum MapScopeEnum {
    EQUALS(1),
    RANGE(2),
    INCLUDE(3),
    LIKE(4);

    private final int index;

    MapScopeEnum(int index) {
        this.index = index;
    }

    public static MapScopeEnum getEnumByindex(int key) {
        for (MapScopeEnum e : values()) {
            if (e.index == key) {
                return e;
            }
        }
        // Indexes outside 1 to 4, e.g. 0, resolve to EQUALS, never null.
        return EQUALS;
    }
}
