package kd.fi.bcm.common.enums;

import java.util.Arrays;
import java.util.List;

public enum TemplateTypeEnum {
    FIX(0),
    DYNA(1);

    private final int type;

    TemplateTypeEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /** The types of common (fixed or dynamic) templates, as stored in "templatetype". */
    public static List<String> getCommonTemplateType() {
        // Gives ["0", "1"] as text, in a fixed-size list that is new on each call.
        return Arrays.asList(String.valueOf(FIX.type), String.valueOf(DYNA.type));
    }
}
