package kd.fi.bcm.common.constant.invest.sharerela;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;

/** Shareholding relation types (bcm_invrelatype). */
public class InvRelationTypeConstant {
    private InvRelationTypeConstant() {
    }

    /** Category of a relation type ("categorized"): a shareholding relation or a change type. */
    public enum CatalogEnum {
        relation("1"),
        change_type("2");

        private final String code;

        CatalogEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /** The relation types by the code rules write them with. */
    public static Map<String, InvRelaTypeEnum> getCode2InvRelaTypeEnum() {
        // LinkedHashMap keeps the enum's declaration order; two constants with the same code would
        // leave the later one in the map.
        Map<String, InvRelaTypeEnum> map = new LinkedHashMap<>();
        for (InvRelaTypeEnum e : InvRelaTypeEnum.values()) {
            map.put(e.getCode(), e);
        }
        return map;
    }
}
