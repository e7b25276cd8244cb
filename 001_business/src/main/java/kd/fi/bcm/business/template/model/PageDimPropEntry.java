/*
 * Groups the property values chosen for one page dimension; TemplateModel creates one entry per
 * dimension id and appends each property row to the live list from getAllMembProperties.
 */
package kd.fi.bcm.business.template.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A dimension of a template with what is chosen for it.
 */
public class PageDimPropEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Dimension dimension;
    private final List<MembProperty> items = new ArrayList<>(4);

    public PageDimPropEntry(Dimension dimension) {
        this.dimension = dimension;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public List<MembProperty> getAllMembProperties() {
        return items;
    }
}
