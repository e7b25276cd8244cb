/*
 * Static checks for data about to be saved to a cube: whether the org's data period is open,
 * turning empty text into no value, and dropping the cells of orgs archived in the merge flow.
 * verifyDataFlowControl takes the scenario, year and period from the fixed dimensions and queries
 * bcm_mergecontrolstatus for orgs whose archivestatus is "1". It removes their cells from the
 * CellSet and adds one message per removed cell to the VerifyResult.
 */
package kd.fi.bcm.business.olap.verify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.MembersKey;
import kd.bos.olap.dataSources.FixedDimension;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;

import kotlin.Pair;

/**
 * Checks on data before it is written to a cube.
 */
public class OlapDataVerifyServiceHelper {

    private OlapDataVerifyServiceHelper() {
    }

    /** Whether the data period of the org is open in the scenario, year and period. */
    public static boolean checkPeriodOpenStatus(Long modelId, String modelNumber, String orgNumber, Long scenarioId,
            Long fyId, Long periodId) {
        // Asks PeriodSettingHelper about the "datastatus" status of the org in that scenario, year
        // and period.
        return kd.fi.bcm.business.period.PeriodSettingHelper.checkPeriodStatus(modelId, orgNumber, scenarioId, fyId,
                periodId, "datastatus");
    }

    /** Empty text is stored as no value. */
    public static void handleCellSetAndCheck(SaveCommandInfo info, CellSet cells) {
        for (String measure : info.getMeasures()) {
            // Keys are collected per measure first and changed after the loop, so the iterator is
            // never used while the set is modified.
            List<MembersKey> empty = new ArrayList<>(4);
            for (Iterator<Pair<MembersKey, Object>> it = cells.getMetricEntries(measure); it.hasNext(); ) {
                Pair<MembersKey, Object> e = it.next();
                // Only zero-length text is cleared: "" becomes null, while " " is kept because
                // isEmpty does not trim.
                if (e.getSecond() instanceof String && ((String) e.getSecond()).isEmpty()) {
                    empty.add(e.getFirst());
                }
            }
            empty.forEach(k -> cells.set(k.toArray(), measure, null));
        }
    }

    /**
     * Leaves out the cells of orgs whose data is archived in the merge flow (archivestatus set in
     * bcm_mergecontrolstatus) for the scenario, year and period of the save.
     */
    public static VerifyResult verifyDataFlowControl(SaveCommandInfo info, CellSet cells, String cube) {
        VerifyResult result = new VerifyResult();
        Map<String, String> fixed = new HashMap<>(8);
        for (FixedDimension fd : info.getFixedDimensions()) {
            fixed.put(fd.getName(), fd.getValue());
        }
        String scene = fixed.get(PresetConstant.SCENE_DIM);
        String year = fixed.get(PresetConstant.FY_DIM);
        String period = fixed.get(PresetConstant.PERIOD_DIM);
        // If any of scenario, year or period is not a fixed dimension, no check is done and the
        // result is empty.
        if (scene == null || year == null || period == null) {
            return result;
        }
        long modelId = MemberReader.findModelIdByNum(cube);
        QFilter qf = new QFilter("model", "=", modelId).and("scenario", "=", MemberReader.findScenaMemberByNum(cube, scene).getId())
                .and("year", "=", MemberReader.findFyMemberByNum(cube, year).getId()).and("period", "=", MemberReader.findPeriodMemberByNum(cube, period).getId())
                .and("archivestatus", "=", "1");
        Set<String> archived = new HashSet<>(8);
        QueryServiceHelper.query("bcm_mergecontrolstatus", "orgnumber", qf.toArray()).forEach(e -> archived.add(e.getString("orgnumber")));
        // With no archived org there is nothing to remove and no per-cell loop.
        if (archived.isEmpty()) {
            return result;
        }
        // The index is -1 when the entity is not a cross dimension, and then only a fixed entity
        // can match.
        int entityIndex = info.getDimensions().indexOf(PresetConstant.ENTITY_DIM);
        String fixedOrg = fixed.get(PresetConstant.ENTITY_DIM);
        List<MembersKey> refused = new ArrayList<>(4);
        // Only keys holding a value for the first measure are examined.
        for (Iterator<Pair<MembersKey, Object>> it = cells.getMetricEntries(info.getMeasures().get(0)); it.hasNext(); ) {
            MembersKey key = it.next().getFirst();
            // A fixed entity applies to every cell; otherwise the org is read from the cell's key.
            String org = fixedOrg != null ? fixedOrg : entityIndex < 0 ? null : String.valueOf(key.get(entityIndex));
            // Everything up to and including the first underscore is dropped before the lookup:
            // "X_A01" is checked as "A01", "a_b_c" as "b_c", and "A01" as it stands.
            if (org != null && archived.contains(org.contains("_") ? org.substring(org.indexOf('_') + 1) : org)) {
                refused.add(key);
            }
        }
        // Removal happens after the loop, and each removed key adds one message naming that key.
        refused.forEach(k -> {
            cells.remove(k);
            result.addMessage(String.format(ResManager.loadKDString("组织数据已归档，不能写入：%s", "OlapDataVerifyServiceHelper_0", "fi-bcm-business", new Object[0]), k));
        });
        return result;
    }
}
