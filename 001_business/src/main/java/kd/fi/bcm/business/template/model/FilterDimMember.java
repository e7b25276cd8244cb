package kd.fi.bcm.business.template.model;

/**
 * A member of a template's filter scheme; a custom one is a defined property value.
 */
public class FilterDimMember extends Member {

    private static final long serialVersionUID = 1L;

    private final boolean custom;

    /**
     * For a custom member, number and name come from the property value, and id is the row's
     * member id.
     */
    public FilterDimMember(Dimension dimension, Long id, String number, String name, int scope, boolean custom) {
        super(dimension, id, number, name, scope);
        this.custom = custom;
    }

    public boolean isCustom() {
        return custom;
    }
}
