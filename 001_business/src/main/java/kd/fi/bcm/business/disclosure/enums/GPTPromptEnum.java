/*
 * Two GPT prompt kinds, each pairing a lowercase code with a localized display name.
 */
package kd.fi.bcm.business.disclosure.enums;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum GPTPromptEnum {
    /**
     * 语言风格
     */
    Text("gpttext", new MultiLangEnumBridge("语言风格GPT", "GPTPromptEnum_Text", "fi-bcm-business")),

    /**
     * 组件转化
     */
    Module("gptmodule", new MultiLangEnumBridge("组件转换GPT", "GPTPromptEnum_Module", "fi-bcm-business"))
    ;
    private final String number;
    private final MultiLangEnumBridge nameBridge;

    GPTPromptEnum(String number, MultiLangEnumBridge nameBridge) {
        this.number = number;
        this.nameBridge = nameBridge;

    }

    public String getNumber() {
        return number;
    }

    /**
     * Loads the name through the bridge on every call, so the text follows the current language.
     */
    public String getName() {
        return nameBridge.loadKDString();
    }

}
