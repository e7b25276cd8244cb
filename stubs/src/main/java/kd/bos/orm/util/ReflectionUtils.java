// Stand-in for the host platform's kd.bos.orm.util.ReflectionUtils: reflection helpers.
package kd.bos.orm.util;

import java.lang.reflect.Field;

public class ReflectionUtils {
    public static void makeAccessible(Field field) {
        if (!field.isAccessible()) field.setAccessible(true);
    }
}
