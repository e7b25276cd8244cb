/*
 * Each catalog type pairs the code stored on a catalog with an application number, and getType and
 * getAppId read them back.
 */
package kd.fi.bcm.formplugin.disclosure.Enums;

/**
 * 分类所属应用: 分类实体的 catalogtype 值与应用编码。
 */
public enum AppCatalogTypeEnum {

    FIDM_CATALOG("1", "fidm"),
    FAR_CATALOG("2", "far");

    private final String type;
    private final String appId;

    AppCatalogTypeEnum(String type, String appId) {
        this.type = type;
        this.appId = appId;
    }

    public String getType() {
        return type;
    }

    public String getAppId() {
        return appId;
    }
}
