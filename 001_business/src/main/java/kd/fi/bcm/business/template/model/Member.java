/*
 * Mutable bean for a member chosen on a template, tied to its dimension; FilterDimMember extends
 * it with a custom flag.
 */
package kd.fi.bcm.business.template.model;

import java.io.Serializable;

/**
 * A member chosen on a template, with its range (10 itself, 20 children ...).
 */
public class Member implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    /**
     * Members built with the no-argument constructor keep scope 10; TemplateModel also passes 10
     * for every view point member.
     */
    private int scope = 10;
    private Dimension dimension;

    public Member() {
    }

    public Member(Dimension dimension, Long id, String number, String name, int scope) {
        this.dimension = dimension;
        this.id = id;
        this.number = number;
        this.name = name;
        this.scope = scope;
    }

    public Long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public int getScope() {
        return scope;
    }

    public Dimension getDimension() {
        return dimension;
    }
}
