package kd.fi.bcm.business.disclosure.enums;

/**
 * The form a disclosure document is opened in.
 */
public enum DocumentFormType {
    /**
     * The type strings, not the constant names, carry the form kind.
     */
    DesginEdit("design"),
    RpeortEdit("reportedit"),
    RpeortPreview("reportpreview");

    private final String type;

    DocumentFormType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
