package kd.fi.bcm.common.papertemplate;

public class PaperTemplateScenarioSettingConstant {
    private PaperTemplateScenarioSettingConstant() {
    }

    /** Whether a scene range of a paper template applies or is excepted. */
    public enum ExceptEnum {
        APPLICABLE("0"),
        NOT_APPLICABLE("1");

        private final String code;

        ExceptEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
