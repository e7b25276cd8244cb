/*
 * A spreadsheet cell holds its row, column, value, a free map of user objects, and separate lists
 * of dimension members and dimensions. The member list also serves as the user object under
 * KEY_DIM_FLAG: getUserObject returns it for that key. A value stored under that key with
 * setUserObject goes into the map only, and getUserObject(String) never returns it.
 */
package kd.fi.bcm.spread.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * A spreadsheet cell: position, value, user objects and, for a data cell, the dimension members it
 * stands for (also read as the user object KEY_DIM_FLAG).
 */
public class Cell implements Serializable {

    public static final String KEY_DIM_FLAG = "KEY_DIM_FLAG";

    private int row;
    private int col;
    private Object value;
    private boolean mdDataDomain;
    private Map<String, Object> userObject = new HashMap<>();
    private List<IDimMember> members = new ArrayList<>();
    private List<IDimension> dimensions = new ArrayList<>();

    public Cell() {
    }

    public Cell(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /** Whether the cell holds cube data (its members name a cube cell). */
    public boolean isMdDataDomain() {
        return mdDataDomain;
    }

    public void setMdDataDomain(boolean mdDataDomain) {
        this.mdDataDomain = mdDataDomain;
    }

    public Object getUserObject(String key) {
        if (KEY_DIM_FLAG.equals(key)) {
            // An empty member list comes back as null, so null means the cell has no members.
            return members.isEmpty() ? null : members;
        }
        return userObject.get(key);
    }

    public void setUserObject(String key, Object value) {
        userObject.put(key, value);
    }

    public Map<String, Object> getUserObject() {
        return userObject;
    }

    public void setUserObject(Map<String, Object> userObject) {
        this.userObject = userObject;
    }

    public void clearAllUserObject() {
        // Clears only the map; the member list that KEY_DIM_FLAG reads is kept, and
        // clearMembersOfUserObject clears it.
        userObject.clear();
    }

    /**
     * Returns the live list, so a change made through it also shows through
     * getUserObject(KEY_DIM_FLAG).
     */
    public List<IDimMember> getMemberUserObject() {
        return members;
    }

    public void setMemberUserObject(List<DimMember> members) {
        // Copied into a new list, so later changes to the argument do not reach the cell.
        this.members = new ArrayList<>(members);
    }

    public void addDim2UserObject(DimMember member) {
        members.add(member);
    }

    public void clearMembersOfUserObject() {
        members.clear();
    }

    public List<IDimension> getDimensions() {
        return dimensions;
    }

    public void setDimensions(List<Dimension> dimensions) {
        this.dimensions = new ArrayList<>(dimensions);
    }

    public IDimension getDimension(int index) {
        // The index follows the order in which dimensions were set or added; an index out of range
        // throws IndexOutOfBoundsException.
        return dimensions.get(index);
    }

    public void addDimension(IDimension dimension) {
        dimensions.add(dimension);
    }
}
