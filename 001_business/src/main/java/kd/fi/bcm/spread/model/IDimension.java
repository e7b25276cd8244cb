package kd.fi.bcm.spread.model;

/** A dimension as the spreadsheet model knows it. */
public interface IDimension {

    /**
     * The code written before the colon of a member's Dimension:Member text.
     */
    String getNumber();

    /** The entity number of the dimension's members, e.g. bcm_entitymembertree. */
    String getUqCode();
}
