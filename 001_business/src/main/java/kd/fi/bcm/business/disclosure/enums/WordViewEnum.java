/*
 * Document viewing modes keyed by lowercase text codes with localized names. The four modes mirror
 * the first four of OpenWordEnum but use words instead of digit codes.
 */
package kd.fi.bcm.business.disclosure.enums;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum WordViewEnum {

    WEBOFFICE(new MultiLangEnumBridge("WEBOFFICE", "WordViewEnum_0","fi-bcm-business"),"weboffice"),

    WPS(new MultiLangEnumBridge("金山WPS在线版", "WordViewEnum_1","fi-bcm-business"),"wps"),

    WPSPLUGIN(new MultiLangEnumBridge("金山WPS客户端", "WordViewEnum_2","fi-bcm-business"),"wpsplugin"),

    WEB(new MultiLangEnumBridge("在线版本","WordViewEnum_3","fi-bcm-business"),"web")

    ;

    private final String type;
    private final MultiLangEnumBridge nameBridge;

    WordViewEnum(MultiLangEnumBridge nameBridge, String type) {
        this.type = type;
        this.nameBridge = nameBridge;
    }

    public String getType() {return type;}

    public String getName() {
        return nameBridge.loadKDString();
    }


    /**
     * The match is case-sensitive, so "WPS" finds nothing and returns null. Null input also
     * returns null.
     */
    public static WordViewEnum getByType(String type) {
        for (WordViewEnum value : WordViewEnum.values()) {
            if (value.getType().equals(type)) {
                return value;
            }
        }
        return null;
    }



}
