package kd.fi.bcm.common.papertemplate;

public enum PaperTemplateStatusEnum {
    DISABLE("0");

    private final String statusValue;

    PaperTemplateStatusEnum(String statusValue) {
        this.statusValue = statusValue;
    }

    public String getStatusValue() {
        return statusValue;
    }
}
