/*
 * Carries the identifying fields of a dimension row as a mutable bean: id, number, name, short
 * number, mapped field and the entity number of its members. The factory copies them from a loaded
 * dimension row. Template code then uses the member entity number to look up members and to build
 * the keys of the members cached for a batch.
 */
package kd.fi.bcm.business.template.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A dimension as a template holds it.
 */
public class Dimension implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String shortNumber;
    private String fieldmapped;
    private String memberEntityNumber;

    /**
     * Copies six fields from the row; the member entity number is read from the row's membermodel
     * field, which has no field of the same name here.
     */
    public static Dimension of(DynamicObject dim) {
        Dimension d = new Dimension();
        d.setId(dim.getLong("id"));
        d.setNumber(dim.getString("number"));
        d.setName(dim.getString("name"));
        d.setShortNumber(dim.getString("shortnumber"));
        d.setFieldmapped(dim.getString("fieldmapped"));
        d.setMemberEntityNumber(dim.getString("membermodel"));
        return d;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public String getFieldmapped() {
        return fieldmapped;
    }

    public void setFieldmapped(String fieldmapped) {
        this.fieldmapped = fieldmapped;
    }

    public String getMemberEntityNumber() {
        return memberEntityNumber;
    }

    public void setMemberEntityNumber(String memberEntityNumber) {
        this.memberEntityNumber = memberEntityNumber;
    }
}
