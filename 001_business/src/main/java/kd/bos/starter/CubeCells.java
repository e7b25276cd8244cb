// Stand-in for the host platform's part of a run: writes the data file's cube cells into the in-memory cube store.
// A cell: {"cube": "<cube number>", "members": {"<dimension>": "<member>", ...}, "measure": "FMONEY", "value": 1}.
package kd.bos.starter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;

/**
 * Writes the cells in file order, one value per cell, each through its own connection to the cube
 * named by "cube"; the connection closes after each write.
 */
final class CubeCells {
    private CubeCells() {
    }

    static void load(JSONArray cells) {
        for (int i = 0; i < cells.size(); i++) {
            JSONObject cell = cells.getJSONObject(i);
            JSONObject members = cell.getJSONObject("members");
            // dims and mems stay index-aligned: mems[k] is the member of dims[k], in the key order
            // of the cell's members object.
            String[] dims = members.keySet().toArray(new String[0]);
            String[] mems = new String[dims.length];
            for (int k = 0; k < dims.length; k++) {
                mems[k] = members.getString(dims[k]);
            }
            // A cell without "measure" is written to FMONEY.
            String[] measures = {cell.getString("measure") == null ? "FMONEY" : cell.getString("measure")};
            SaveCommandInfo info = new SaveCommandInfo();
            info.setDimensions(dims);
            info.setMeasures(measures);
            try (OlapConnection conn = new OlapConnection("catalog=" + cell.getString("cube"))) {
                conn.Open();
                new OlapCommand(conn, info).CreateWriter().write(dims, mems, measures, new Object[]{cell.get("value")});
            }
        }
    }
}
