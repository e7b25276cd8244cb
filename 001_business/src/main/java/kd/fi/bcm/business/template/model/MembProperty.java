/*
 * Immutable value for one property row of a page dimension: the stored member id, the property's
 * number and the scope from the same row, as TemplateModel builds it when a page row has a
 * property.
 */
package kd.fi.bcm.business.template.model;

import java.io.Serializable;

/**
 * A defined property value chosen on a template page, with its range.
 */
public class MembProperty implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String number;
    private final int scope;

    public MembProperty(Long id, String number, int scope) {
        this.id = id;
        this.number = number;
        this.scope = scope;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public int getScope() {
        return scope;
    }
}
