package kd.fi.bcm.common.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.fi.bcm.common.util.GlobalIdUtil;

/** Data sets parked under a key so their rows can be read later and then released. */
public class DataSetUtil {
    /**
     * Static and shared across threads; an entry stays until close(key) removes it.
     */
    private static final Map<String, DataSet> CACHE = new ConcurrentHashMap<>();

    private DataSetUtil() {
    }

    public static String cacheDataSet(DataSet dataSet) {
        String key = GlobalIdUtil.genStringId();
        CACHE.put(key, dataSet);
        return key;
    }

    /** The remaining rows of the parked data set. */
    public static List<Row> getAllData(String key) {
        List<Row> rows = new ArrayList<>();
        // An unknown or already closed key gives an empty list.
        DataSet dataSet = CACHE.get(key);
        if (dataSet != null) {
            dataSet.forEach(rows::add);
        }
        return rows;
    }

    public static void close(String key) {
        // Removing before closing makes a repeated close, or an unknown key, do nothing.
        DataSet dataSet = CACHE.remove(key);
        if (dataSet != null) {
            dataSet.close();
        }
    }
}
