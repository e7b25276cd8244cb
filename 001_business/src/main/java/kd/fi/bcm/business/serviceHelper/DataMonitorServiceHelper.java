/*
 * Two entry points gather organization numbers grouped by scenario, year and period, taken from
 * saved cells or from an aggregation builder's scope, and pass each group to markChanged.
 * markChanged resolves the members, walks each organization up through its parents and collects
 * the ids. It then makes one MergeStatusHelper.batchUpdateCalcStatus call per scenario, year and
 * period.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.MembersKey;
import kd.bos.olap.dataSources.FixedDimension;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.fi.bcm.business.mergecontrol.MergeStatusHelper;
import kd.fi.bcm.business.script.AggScriptBuilder;
import kd.fi.bcm.business.script.ScopeBuilder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kotlin.Pair;

/**
 * Keeps the merge status in step with the cube: when the data of organizations changes (saved
 * cells, an aggregation over organizations), they and their parents are marked to be calculated
 * again for the scenario, year and period of the change.
 */
public class DataMonitorServiceHelper {

    /**
     * Order matters: index 0 is the entity and 1 to 3 are scenario, year and period, used both for
     * lookups and as positions in the member arrays below.
     */
    private static final String[] KEY_DIMS = {"Entity", "Scenario", "Year", "Period"};

    private DataMonitorServiceHelper() {
    }

    /** After a save: the organizations of the saved cells. */
    public static void dataMonitor(SaveCommandInfo info, String cube, CellSet cells) {
        Map<String, String> fixed = new HashMap<>(8);
        for (FixedDimension f : info.getFixedDimensions()) {
            fixed.put(f.getName(), f.getValue());
        }
        // The cell set's dimension order gives the position of each dimension's member in a
        // MembersKey.
        List<String> dims = Arrays.asList(cells.getDimensions());
        Map<List<String>, Set<String>> orgsByPeriod = new HashMap<>(4);
        for (String measure : cells.getMeasures()) {
            Iterator<Pair<MembersKey, Object>> it = cells.getMetricEntries(measure);
            while (it.hasNext()) {
                MembersKey key = it.next().getFirst();
                String[] members = new String[KEY_DIMS.length];
                for (int i = 0; i < KEY_DIMS.length; i++) {
                    int index = dims.indexOf(KEY_DIMS[i]);
                    // A dimension in the cell set is read from the key; otherwise it comes from
                    // the save's fixed dimensions; if neither has it, the value is null and
                    // markChanged skips that group.
                    members[i] = index >= 0 ? (String) key.get(index) : fixed.get(KEY_DIMS[i]);
                }
                // Groups by [scenario, year, period]: cells of E1 and E2 under S1, Y1, P1 give one
                // entry mapping that list to {E1, E2}.
                orgsByPeriod.computeIfAbsent(Arrays.asList(members[1], members[2], members[3]), k -> new HashSet<>()).add(members[0]);
            }
        }
        orgsByPeriod.forEach((period, orgs) -> markChanged(cube, period.get(0), period.get(1), period.get(2), orgs));
    }

    /** After an aggregation: the organizations in the builder's scope. */
    public static void dataMonitor(AggScriptBuilder builder, String cube, CellSet cells) {
        Map<String, String[]> scopes = new HashMap<>(8);
        for (ScopeBuilder.DimensionScopeInfo scope : builder.getScopes()) {
            scopes.put(scope.getDimNum(), scope.getScope());
        }
        // Without an entity scope there is nothing to mark.
        if (!scopes.containsKey(KEY_DIMS[0])) {
            return;
        }
        Set<String> orgs = new HashSet<>(Arrays.asList(scopes.get(KEY_DIMS[0])));
        // Each scenario, year and period combination is marked with the same organizations; 2
        // scenarios, 1 year and 3 periods give 6 calls. A missing scope is an empty array, so no
        // calls are made.
        for (String scenario : scopes.getOrDefault(KEY_DIMS[1], new String[0])) {
            for (String year : scopes.getOrDefault(KEY_DIMS[2], new String[0])) {
                for (String period : scopes.getOrDefault(KEY_DIMS[3], new String[0])) {
                    markChanged(cube, scenario, year, period, orgs);
                }
            }
        }
    }

    private static void markChanged(String cube, String scenario, String year, String period, Set<String> orgNumbers) {
        // Null members come from key dimensions that are neither in the cells nor fixed.
        if (scenario == null || year == null || period == null) {
            return;
        }
        IDNumberTreeNode scenarioNode = MemberReader.findMemberByNumber(cube, KEY_DIMS[1], scenario);
        IDNumberTreeNode yearNode = MemberReader.findMemberByNumber(cube, KEY_DIMS[2], year);
        IDNumberTreeNode periodNode = MemberReader.findMemberByNumber(cube, KEY_DIMS[3], period);
        // Any unknown scenario, year or period member skips the update.
        if (scenarioNode == IDNumberTreeNode.NotFoundTreeNode || yearNode == IDNumberTreeNode.NotFoundTreeNode
                || periodNode == IDNumberTreeNode.NotFoundTreeNode) {
            return;
        }
        Set<Long> orgIds = new HashSet<>(16);
        for (String number : orgNumbers) {
            IDNumberTreeNode org = MemberReader.findEntityMemberByNum(cube, number);
            // The walk stops at the top, at an unknown number, or when add returns false, because
            // an id already in the set had its ancestors added by an earlier walk.
            while (org != null && org != IDNumberTreeNode.NotFoundTreeNode && orgIds.add(org.getId())) {
                org = org.getParent();
            }
        }
        // The cube number is resolved to its model id for the status update.
        MergeStatusHelper.batchUpdateCalcStatus(MemberReader.findModelIdByNum(cube), scenarioNode.getId(), yearNode.getId(), periodNode.getId(), orgIds);
    }
}
