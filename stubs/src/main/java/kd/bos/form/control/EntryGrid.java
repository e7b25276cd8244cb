// Stand-in for the host platform's kd.bos.form.control.EntryGrid: the grid of an entry; keeps the selected row indexes.
package kd.bos.form.control;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int... rows) {
        this.selectRows = rows;
    }
}
