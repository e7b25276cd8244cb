/*
 * Sort options keyed by string names, each with a direction value: 1 for ascending, -1 for
 * descending and 0 for custom.
 */
package kd.fi.bcm.business.disclosure.enums;

public enum DisclosureSortEnum {

    NAME_ASC("nameAsc", 1),

    NAME_DESC("nameDesc", -1),
    /**金额正序金额从小到大*/
    MONEY_ASC("moneyAsc", 1),
    /**金额倒序金额从大到小*/
    MONEY_DESC("moneyDesc", -1),

    CUSTOM("custom",0)


    ;

    private String name;
    private int orderBy;

    DisclosureSortEnum(String name, int orderBy) {
        this.name = name;
        this.orderBy = orderBy;
    }

    /**
     * Compares the stored key with equals, so a null or unknown name returns null instead of
     * throwing.
     */
    public static DisclosureSortEnum getEnumByName(String name) {
        for (DisclosureSortEnum value : DisclosureSortEnum.values()) {
            if (value.name.equals(name)) {
                return value;
            }
        }
        return null;
    }


    public String getName() {
        return name;
    }

    public int getOrderBy() {
        return orderBy;
    }
}
