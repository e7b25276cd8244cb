package kd.fi.bcm.common.enums;

/** Permission values and the kinds of permission holder. */
public class Permission {
    private Permission() {
    }

    /** Permission on data, as stored. */
    public enum DataTypeEnum {
        NO("0"),
        READ("1"),
        WRITEIN("2");

        private final String index;

        DataTypeEnum(String index) {
            this.index = index;
        }

        public String getIndex() {
            return index;
        }
    }

    public enum UserTypeEnum {
        USER("1");

        private final String index;

        UserTypeEnum(String index) {
            this.index = index;
        }

        public String getIndex() {
            return index;
        }
    }
}
