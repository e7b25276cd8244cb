/*
 * Copies money amounts inside one cube. The filters bound the cells read; each queued expression
 * adds its source members, reads every dimension plus money, swaps in the target members and saves
 * under the chosen OLAP source type. prepareRun must run first, since dims is null until it does.
 */
package kd.fi.bcm.business.carry;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.util.OlapCommandUtil;

/**
 * Copies cube values: within the filtered cells, each expression reads the cells its source
 * members pick and writes their amounts to the same cells with its target members instead.
 */
public class CarryInfo {

    private final String cube;
    private final Map<String, String[]> filters = new LinkedHashMap<>();
    private final List<Pair<PairList<String, String>, PairList<String, String>>> expresses = new ArrayList<>();
    private String[] dims;
    private OlapSourceEnum sourceType = OlapSourceEnum.S2;

    public CarryInfo(String cube) {
        this.cube = cube;
    }

    public void addFilter(String dim, String... members) {
        // A later call for the same dimension replaces that dimension's members.
        filters.put(dim, members);
    }

    /** Reads the model's dimensions; call before running. */
    public void prepareRun() {
        // Dimension numbers come from the values of the short-number map, so reads and saves cover
        // every dimension of the cube.
        dims = MemberReader.getDimensionShortNumber2NumberMap(cube).values().toArray(new String[0]);
    }

    public void setOlapSourceType(OlapSourceEnum sourceType) {
        this.sourceType = sourceType;
    }

    public void addOneRunExpress(PairList<String, String> target, PairList<String, String> source) {
        expresses.add(Pair.onePair(target, source));
    }

    /** Runs the expressions added since the last run. */
    public void runVExpress() {
        String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
        for (Pair<PairList<String, String>, PairList<String, String>> express : expresses) {
            SQLBuilder sql = new SQLBuilder(cube);
            sql.addSelectField(dims);
            sql.addMeasures(measure);
            Map<String, String[]> query = new LinkedHashMap<>(filters);
            // Source members override the shared filter on a copy, so they do not carry into the
            // next expression; e.g. filter Account={A1,A2} with source Account=A1 reads only A1.
            express.p2.forEach(p -> query.put(p.p1, new String[]{p.p2}));
            query.forEach(sql::addFilter);
            MDResultSet rs = OlapServiceHelper.queryData(sql);
            CellSet cells = new CellSet(dims, new String[]{measure});
            int count = 0;
            while (rs != null && rs.next()) {
                String[] members = new String[dims.length];
                for (int i = 0; i < dims.length; i++) {
                    members[i] = rs.getString(dims[i]);
                    // If several target pairs name the same dimension, the last one wins; e.g. a
                    // row read at Account=A1 with target Account=A9 is written to the A9 cell.
                    for (Pair<String, String> t : express.p1) {
                        if (t.p1.equals(dims[i])) {
                            members[i] = t.p2;
                        }
                    }
                }
                BigDecimal value = rs.getBigDecimal(measure);
                cells.set(members, measure, value);
                count++;
            }
            // When the source reads no rows, nothing is saved, so the target cells keep their
            // values.
            if (count > 0) {
                SaveCommandInfo info = new SaveCommandInfo();
                info.setMeasures(new String[]{measure});
                info.setDimensions(dims);
                OlapCommandUtil.addSourceMeasure(cube, info, sourceType.getType());
                OlapServiceHelper.saveData(info, cells, cube);
            }
        }
        // Emptying the queue keeps a later run from applying the same expressions again.
        expresses.clear();
    }
}
