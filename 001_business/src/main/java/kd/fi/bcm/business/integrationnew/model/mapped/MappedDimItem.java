package kd.fi.bcm.business.integrationnew.model.mapped;

import kd.fi.bcm.business.model.SimpleItem;

/**
 * A dimension taking part in a mapping: a source field of the scheme or a dimension of the model.
 */
public class MappedDimItem {

    private final Long id;
    private final String mappedKey;

    public MappedDimItem(Long id, String mappedKey) {
        this.id = id;
        this.mappedKey = mappedKey;
    }

    public Long getId() {
        return id;
    }

    /** The number the dimension is known by in the data rows. */
    public String getMappedKey() {
        return mappedKey;
    }

    /**
     * Built from the id and mapped key on each call; nothing is kept on the item.
     */
    public SimpleItem getDimItem() {
        return SimpleItem.newOne(id, mappedKey);
    }
}
