/*
 * Resolves the schema's "on" constant once, at class load. It takes STOnOff1.ON from the shared
 * types when that class exists, and otherwise STOnOff.TRUE from the word schema; if neither loads,
 * class initialisation fails. getOn returns the constant cast to the caller's type.
 */
package kd.fi.bcm.formplugin.disclosure.word.poi;

import java.lang.reflect.Field;

public class PoiOoxmlUpdateUtil {
    private static Object on;
    static {
        try {
            Class<?> STOnOff1Class = Class.forName("org.openxmlformats.schemas.officeDocument.x2006.sharedTypes.STOnOff1");
            Field onField = STOnOff1Class.getField("ON");
            on = onField.get(STOnOff1Class);
        } catch (Exception e) {
            try {
                Class<?> STOnOff1Class = Class.forName("org.openxmlformats.schemas.wordprocessingml.x2006.main.STOnOff");
                Field onField = STOnOff1Class.getField("TRUE");
                on = onField.get(STOnOff1Class);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    public static <T> T getOn() {
        return (T) on;
    }
}
