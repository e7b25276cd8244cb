package kd.fi.bcm.spread.model;

/** A dimension member placed on the spreadsheet. */
public interface IDimMember {

    Long getId();

    /**
     * The member code, written after the colon in the Dimension:Member text.
     */
    String getNumber();

    IDimension getDimension();
}
