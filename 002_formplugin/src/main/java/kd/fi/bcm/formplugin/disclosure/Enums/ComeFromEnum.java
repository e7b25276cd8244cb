/*
 * Each component source carries a one-character code, which getType returns.
 */
package kd.fi.bcm.formplugin.disclosure.Enums;

/**
 * 组件来源: 披露设计中新建或取自合并报表。
 */
public enum ComeFromEnum {

    FIDM("1"),
    CM("2");

    private final String type;

    ComeFromEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
