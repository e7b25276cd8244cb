/*
 * Keeps a report's data lock in two places: a row per report in the lock entity and, where the
 * cube has the lock measure, that measure on the report's cells. lockByReport first unlocks, then
 * saves fresh rows stamped with the current user and time and marks the cells with 1;
 * unLockByReport clears the cells with null and deletes the rows. markCells finds the cells
 * through the template: ReportComboHandle yields areas of member combinations, members fills each
 * dimension a combination leaves open, and addCells expands the product into the CellSet saved to
 * the cube.
 */
package kd.fi.bcm.business.lockdata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.lockdata.handle.BuildComboParam;
import kd.fi.bcm.business.lockdata.handle.IComboHandle;
import kd.fi.bcm.business.lockdata.handle.ReportComboHandle;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;

/**
 * Data locks of committed reports (bcm_reportdatalock: report, locker, locktime): a committed
 * report's data stays locked until the report is sent back. In a model whose cube has the lock
 * measure (bcm_model.islockmeasure), the report's cells are marked in it, and the cube refuses new
 * values there (the money measure is read-only in locked cells).
 */
public class ReportLockDataUtil {

    private static final String ENTITY = "bcm_reportdatalock";

    /**
     * Name of the lock measure, the only measure markCells writes.
     */
    private static final String LOCK = FacTabFieldDefEnum.FIELD_LOCK.getField();

    private ReportLockDataUtil() {
    }

    public static void lockByReport(Object[] reportIds) {
        // Unlocking first removes any older rows of these reports, so locking a report twice still
        // leaves one row for it.
        unLockByReport(reportIds);
        List<DynamicObject> locks = new ArrayList<>(reportIds.length);
        for (Object id : reportIds) {
            DynamicObject lock = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            lock.set("report", id);
            lock.set("locker", RequestContext.get().getCurrUserId());
            lock.set("locktime", TimeServiceHelper.now());
            locks.add(lock);
        }
        SaveServiceHelper.save(locks.toArray(new DynamicObject[0]));
        markCells(reportIds, 1L);
    }

    public static void unLockByReport(Object[] reportIds) {
        // Cells are cleared before the rows are deleted; markCells reads the reports themselves,
        // so cells are cleared even for a report that has no lock row.
        markCells(reportIds, null);
        DeleteServiceHelper.delete(ENTITY, new QFilter("report", "in", reportIds).toArray());
    }

    /** Sets (1) or clears (null) the lock measure of each report's cells, where the model's cube has it. */
    private static void markCells(Object[] reportIds, Long value) {
        String select = "id,model,template,entity.number,scene.number,fyear.number,period.number,currency.number";
        for (DynamicObject report : QueryServiceHelper.query("bcm_reportentity", select, new QFilter("id", "in", reportIds).toArray())) {
            long modelId = report.getLong("model");
            String cube = MemberReader.findModelNumberById(modelId);
            // Models whose cube lacks the lock measure are skipped, so for them the lock exists
            // only as rows.
            if (!OlapServiceHelper.checkMeasure(cube, LOCK)) {
                continue;
            }
            TemplateModel tm = TemplateUtil.getTemplateModel(report.getLong("template"));
            Map<String, String> mems = new HashMap<>(8);
            mems.put(DimTypesEnum.ENTITY.getNumber(), report.getString("entity.number"));
            mems.put(DimTypesEnum.SCENARIO.getNumber(), report.getString("scene.number"));
            mems.put(DimTypesEnum.YEAR.getNumber(), report.getString("fyear.number"));
            mems.put(DimTypesEnum.PERIOD.getNumber(), report.getString("period.number"));
            mems.put(DimTypesEnum.CURRENCY.getNumber(), report.getString("currency.number"));
            // The handle gets the template, its sheet rebuilt from the stored report data, and the
            // report's five common members.
            IComboHandle handle = new ReportComboHandle(new BuildComboParam(tm, JsonSerializerUtil.toSpreadManager(tm.getRptData()), mems));
            // Every dimension of the model is a coordinate of the cell set; this one array fixes
            // the order used for the options, the coordinate arrays and the save command.
            String[] dims = MemberReader.getDimDyoByModelId(modelId).keySet().toArray(new String[0]);
            CellSet cells = new CellSet(dims, new String[]{LOCK});
            // Each combination of each area becomes a member set per dimension and then every cell
            // in their product; for example, one combination leaving 2 members for one dimension
            // and 3 for another, all others fixed, gives 6 cells.
            for (Pair<Map<String, Set<String>>, List<Map<String, String>>> area : handle.getScopeAndCombo()) {
                for (Map<String, String> combo : area.p2) {
                    List<Set<String>> options = new ArrayList<>(dims.length);
                    for (String dim : dims) {
                        options.add(members(cube, tm, dim, combo, area.p1));
                    }
                    addCells(cells, options, 0, new String[dims.length], value);
                }
            }
            SaveCommandInfo info = new SaveCommandInfo();
            info.setDimensions(dims);
            info.setMeasures(new String[]{LOCK});
            OlapServiceHelper.saveData(info, cells, cube, false, false);
        }
    }

    /**
     * The members of a dimension a combination covers: the cell's own member, else the area's scope,
     * else the template's view point member, else every base member (the lock scope does not limit it).
     */
    private static Set<String> members(String cube, TemplateModel tm, String dim, Map<String, String> combo, Map<String, Set<String>> scope) {
        // A member named by the combination wins over the area scope and the view point.
        if (combo.containsKey(dim)) {
            return Collections.singleton(combo.get(dim));
        }
        if (scope.containsKey(dim)) {
            return scope.get(dim);
        }
        for (ViewPointDimensionEntry e : tm.getViewPointDimensionEntries()) {
            if (dim.equals(e.getDimension().getNumber())) {
                return Collections.singleton(e.getMember().getNumber());
            }
        }
        Set<String> leaves = new TreeSet<>();
        for (IDNumberTreeNode n : MemberReader.getAllNodeByDimNum(dim, cube)) {
            if (n.isLeaf()) {
                leaves.add(n.getNumber());
            }
        }
        return leaves;
    }

    /**
     * Depth-first product: at is the position being filled and members holds the coordinates
     * chosen so far, shared by all calls, so a full array is cloned before storing because later
     * choices overwrite it. With options [{a,b},{x}] it stores (a,x) then (b,x); an empty set at
     * any position stores nothing for that combination.
     */
    private static void addCells(CellSet cells, List<Set<String>> options, int at, String[] members, Long value) {
        if (at == options.size()) {
            cells.set(members.clone(), LOCK, value);
            return;
        }
        for (String m : options.get(at)) {
            members[at] = m;
            addCells(cells, options, at + 1, members, value);
        }
    }
}
