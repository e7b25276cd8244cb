package kd.fi.bcm.common.enums;

/** Permission values and the kinds of permission holder. */
public class Permission {
    private Permission() {
    }

    /** Permission on data, as stored in a user's permission class ("datapermission") and keyed in the permission maps. */
    public enum DataTypeEnum {
        /**
         * No access is "1" here, unlike PermEnum, where it is 0.
         */
        NO("1"),
        READ("2"),
        WRITEIN("3");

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
