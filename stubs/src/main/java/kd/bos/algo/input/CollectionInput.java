// Stand-in for the host platform's kd.bos.algo.input.CollectionInput: rows held in a collection.
package kd.bos.algo.input;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;

public class CollectionInput implements Input {
    private final RowMeta meta;
    private final Collection<Object[]> rows;

    public CollectionInput(RowMeta meta, Collection<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() { return meta; }

    public List<Object[]> rows() { return new ArrayList<>(rows); }
}
