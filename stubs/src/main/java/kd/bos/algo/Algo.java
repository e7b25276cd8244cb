// Stand-in for the host platform's kd.bos.algo.Algo: makes in-memory data sets from inputs.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class Algo {
    public static Algo create(String key) {
        return new Algo();
    }

    public DataSet createDataSet(Input[] inputs) {
        List<Object[]> rows = new ArrayList<>();
        for (Input in : inputs) rows.addAll(in.rows());
        return new DataSet(inputs[0].getRowMeta(), rows);
    }
}
