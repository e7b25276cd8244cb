package kd.fi.bcm.business.template.model;

/**
 * An object read from an entity row and known by its number.
 */
public abstract class DynaEntityObject {

    /**
     * Each subclass decides where its number comes from.
     */
    public abstract String getNumber();
}
