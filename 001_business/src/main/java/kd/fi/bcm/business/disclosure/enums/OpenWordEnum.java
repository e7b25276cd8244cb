/*
 * Document-opening modes with digit string codes "0" through "4" and localized names. getByType
 * maps a code back to its mode. getItems turns all modes into combo box entries, whose value is
 * the code and whose caption is the name in the current language.
 */
package kd.fi.bcm.business.disclosure.enums;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum OpenWordEnum {

    WEBOFFICE(new MultiLangEnumBridge("WEBOFFICE", "OpenWordEnum_0","fi-bcm-business"),"0"),

    WPS(new MultiLangEnumBridge("金山WPS在线版", "OpenWordEnum_1","fi-bcm-business"),"1"),

    WPSPLUGIN(new MultiLangEnumBridge("金山WPS客户端", "OpenWordEnum_2","fi-bcm-business"),"2"),

    WEB(new MultiLangEnumBridge("在线版本","OpenWordEnum_3","fi-bcm-business"),"3"),

    EPMCLIENT(new MultiLangEnumBridge("EPM客户端", "OpenWordEnum_4","fi-bcm-business"),"4")

    ;

    private final String type;
    private final MultiLangEnumBridge nameBridge;

    OpenWordEnum(MultiLangEnumBridge nameBridge,String type) {
        this.type = type;
        this.nameBridge = nameBridge;
    }

    public String getType() {return type;}

    /**
     * Every code is a digit string, so parseInt never fails here; for example, EPMCLIENT gives 4.
     */
    public int getTypeToInt() {
        return Integer.parseInt(type);
    }

    public String getName() {
        return nameBridge.loadKDString();
    }


    /**
     * The match is exact and case-sensitive. Null or unknown codes return null.
     */
    public static OpenWordEnum getByType(String type) {
        for (OpenWordEnum value : OpenWordEnum.values()) {
            if (value.getType().equals(type)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Builds one ComboItem per constant in declaration order, five in all. The capacity of 2 is
     * only a hint. Captions are resolved at call time.
     */
    public static List<ComboItem> getItems(){
        List<ComboItem> list = new ArrayList<>(2);
        for (OpenWordEnum value : OpenWordEnum.values()) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(value.getName()));
            item.setValue(value.type);
            list.add(item);
        }
        return list;
    }
}
