/*
 * Defines the disclosure configuration parameters. Each one pairs a code with a localized name and
 * description, read through MultiLangEnumBridge, plus a parameter type and a default value string.
 * getByNumber resolves a code back to its constant. getList filters by parameter type. Every
 * constant currently has type "0", so getList("0") returns all four.
 */
package kd.fi.bcm.business.disclosure.enums;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * 说明：披露配置参数
 *
 */

public enum ConfigsettingEnum {

    /**
     * Constructor arguments run in this order: code, name, parameter type, default value and
     * description. The default "3" is stored as text, and only the shown enum constants define
     * what it matches.
     */
    FIDM01("FIDM01", new MultiLangEnumBridge("文件编辑方式","ConfigsettingEnum_FIDM01","fi-bcm-business"),
            "0", "3", new MultiLangEnumBridge("该参数可切换在线文档编辑方式，默认使用WEBOFFICE，也可选择其它对接方式，如果选择金山WPS在线版，还需要配置对应的对接配置。", "ConfigsettingEnum_FIDM01_Desc", "fi-bcm-business")),

    /**
     * FIDM02 and FIDM04 have an empty default, so getDefaultVal returns "" for them rather than
     * null.
     */
    FIDM02("FIDM02", new MultiLangEnumBridge("金山WPS在线版对接配置","ConfigsettingEnum_FIDM02","fi-bcm-business"),
            "0", "", new MultiLangEnumBridge("金山WPS在线版对接中授权参数及文档中台服务地址相关配置", "ConfigsettingEnum_FIDM02_Desc", "fi-bcm-business")),

    FIDM03("FIDM03", new MultiLangEnumBridge("披露GPT功能启用","ConfigsettingEnum_FIDM03","fi-bcm-business"),
            "0", "0", new MultiLangEnumBridge("披露应用GPT功能总开关，启用后才能使用平台GPT功能。", "ConfigsettingEnum_FIDM03_Desc", "fi-bcm-business")),

    FIDM04("FIDM04", new MultiLangEnumBridge("GPT提示技能设置","ConfigsettingEnum_FIDM04","fi-bcm-business"),
            "0", "", new MultiLangEnumBridge("披露应用GPT文本功能，请设置对应GPT提示编码。", "ConfigsettingEnum_FIDM04_Desc", "fi-bcm-business"))

    ;

    private final String number;
    private final MultiLangEnumBridge nameBridge;
    private final String paramType;
    private final String defaultVal;
    private final MultiLangEnumBridge descBridge;



    ConfigsettingEnum(String number, MultiLangEnumBridge nameBridge, String paramType, String defaultVal,
                      MultiLangEnumBridge descBridge) {
        this.number = number;
        this.nameBridge = nameBridge;
        this.paramType = paramType;
        this.defaultVal = defaultVal;
        this.descBridge = descBridge;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        // The localized text is loaded on every call rather than cached, so the result follows the
        // language active at call time.
        return nameBridge.loadKDString();
    }

    public String getParamType() {return paramType;}

    public String getDefaultVal() {return defaultVal;}

    public String getDesc() {return descBridge.loadKDString();}




    /**
     * Only the argument is trimmed, so " FIDM03 " finds FIDM03 while stored codes are compared
     * exactly and case-sensitively. A null argument throws NullPointerException at trim. An
     * unknown code returns null.
     */
    public static ConfigsettingEnum getByNumber(String number) {
        for (ConfigsettingEnum value : ConfigsettingEnum.values()) {
            if (value.getNumber().equals(number.trim())) {
                return value;
            }
        }
        return null;
    }
    /**
     * The match is exact. A null paramType gives an empty list, because equals(null) is false.
     * Results keep declaration order. The capacity of 2 is only a sizing hint.
     */
    public static  List<ConfigsettingEnum> getList(String paramType){
        List<ConfigsettingEnum> list = new ArrayList<>(2);
        for (ConfigsettingEnum value : ConfigsettingEnum.values()) {
            if (value.getParamType().equals(paramType)) {
                list.add(value);
            }
        }
        return list;
    }

}
