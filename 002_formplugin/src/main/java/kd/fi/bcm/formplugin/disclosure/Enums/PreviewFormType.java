/*
 * Each preview source carries a numeric code held as text, "1" to "4", which getType returns.
 */
package kd.fi.bcm.formplugin.disclosure.Enums;

/**
 * 预览页面的来源类型。
 */
public enum PreviewFormType {

    Desgin("1"),
    Module("2"),
    Chapter("3"),
    List("4");

    private final String type;

    PreviewFormType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
