/*
 * Pairs one view point dimension with the single member chosen for it; TemplateModel builds one
 * per view point row with scope 10, and neither part changes once built.
 */
package kd.fi.bcm.business.template.model;

import java.io.Serializable;

/**
 * A view point dimension of a template and its member.
 */
public class ViewPointDimensionEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Dimension dimension;
    private final Member member;

    public ViewPointDimensionEntry(Dimension dimension, Member member) {
        this.dimension = dimension;
        this.member = member;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public Member getMember() {
        return member;
    }
}
