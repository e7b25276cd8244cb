/*
 * Serializable holder of one dimension member: its name, number, id and dimension, plus the number
 * it was set up with when the shown one came from a variable. toString renders it as the dimension
 * number, a colon and the member number.
 */
package kd.fi.bcm.spread.model;

import java.io.Serializable;

/** A member of a dimension; written as Dimension:Member. */
public class DimMember implements IDimMember, Serializable {

    private String name;
    private String number;
    private Long id;
    private IDimension dimension;
    /** The number the member was set up with, where the shown number is a resolved variable. */
    private String temp_number;

    public DimMember() {
    }

    /**
     * Each argument is stored as given; nothing is checked, so any field may be null.
     */
    public DimMember(String name, String number, Long id, IDimension dimension) {
        this.name = name;
        this.number = number;
        this.id = id;
        this.dimension = dimension;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public IDimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    public String getTemp_number() {
        return temp_number;
    }

    public void setTemp_number(String temp_number) {
        this.temp_number = temp_number;
    }

    @Override
    public String toString() {
        // With no dimension the prefix is empty, so member E01 prints as :E01; a null number
        // prints as the text null.
        return (dimension == null ? "" : dimension.getNumber()) + ":" + number;
    }
}
