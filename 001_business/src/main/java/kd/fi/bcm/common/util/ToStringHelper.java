package kd.fi.bcm.common.util;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class ToStringHelper {
    private ToStringHelper() {
    }

    /** The object's class and the values of all its fields, its super classes' included. */
    public static String deepToString(Object object) {
        // Static and transient fields are left out, and the short class name leads, as in
        // "Point[x=1,y=2]".
        return ReflectionToStringBuilder.toString(object, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
