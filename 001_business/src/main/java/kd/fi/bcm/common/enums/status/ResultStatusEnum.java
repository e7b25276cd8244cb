/*
 * A result status with a localized name; only SUCCESS is defined, and its label is loaded on each
 * getName call.
 */
package kd.fi.bcm.common.enums.status;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum ResultStatusEnum {
    SUCCESS(new MultiLangEnumBridge("成功", "ResultStatusEnum_0", "fi-bcm-common"));

    private final MultiLangEnumBridge bridge;

    ResultStatusEnum(MultiLangEnumBridge bridge) {
        this.bridge = bridge;
    }

    public String getName() {
        return bridge.loadKDString();
    }
}
