// Stand-in for the host platform's kd.bos.algo.Input: a source of rows for Algo.createDataSet.
package kd.bos.algo;

import java.util.List;

public interface Input {
    RowMeta getRowMeta();

    List<Object[]> rows();
}
