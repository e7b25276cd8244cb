package kd.fi.bcm.common.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.servicehelper.MetadataServiceHelper;

public class DataEntityUtils {
    private DataEntityUtils() {
    }

    /** Whether members of the entity can be shared copies (the entity has a "storagetype" field). */
    public static boolean isIncludeShareField(String entity) {
        Set<String> names = new HashSet<>();
        MetadataServiceHelper.getDataEntityType(entity).getProperties().forEach(p -> names.add(p.getName()));
        return names.contains("storagetype");
    }
}
