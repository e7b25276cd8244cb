// Stand-in for the host platform's kd.bos.org.model.EnableEnum: the enable flag of base data ("1" enabled).
package kd.bos.org.model;

public enum EnableEnum {
    Enable("1");

    private final String value;

    EnableEnum(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
