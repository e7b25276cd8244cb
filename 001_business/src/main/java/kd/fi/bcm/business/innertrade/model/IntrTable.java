/*
 * Pairs a column list with a row list. head is final, so its reference never changes, while
 * setRows replaces the whole row list; both lists are stored by reference.
 */
package kd.fi.bcm.business.innertrade.model;

import java.io.Serializable;
import java.util.List;

/**
 * An inner-trade table: its columns and rows.
 */
public class IntrTable implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<IntrField> head;
    private List<IntrRow> rows;

    public IntrTable(List<IntrField> head, List<IntrRow> rows) {
        this.head = head;
        this.rows = rows;
    }

    public List<IntrField> getHead() {
        return head;
    }

    public List<IntrRow> getRows() {
        return rows;
    }

    public void setRows(List<IntrRow> rows) {
        this.rows = rows;
    }
}
