package kd.fi.bcm.business.extdata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.bizrule.extendscript.SaveCommand;
import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.computing.datasource.IOutline;

/**
 * Writes extended data rows: the columns of fields and dimensions are the mapped data-table
 * columns; the group's type chooses the table.
 */
public class ExtDataSaveService {

    private static String table(EDSaveComInfo info) {
        // A COMMON group's rows are in bcm_extenddata, any other type's in bcm_extenddata_bus.
        String groupType = new kd.fi.bcm.business.extdata.sql.EdQueryComInfo(info.getShowNumber(), info.getExtGroup(), info.getDatamodel()).getGrouptype();
        return ExtendDimGroupType.COMMON.getIndex().equals(groupType) ? "bcm_extenddata" : "bcm_extenddata_bus";
    }

    /** Inserts the new rows and updates the changed ones; returns the ids written. */
    public long[] saveData(EDSaveComInfo info) {
        String table = table(info);
        ExtFieldMappedService mapped = new ExtFieldMappedService(info.getModelId(), info.getExtGroup());
        Map<String, String> colMap = mapped.getColsFieldMapped(info.getCols());
        Map<String, String> dimMap = mapped.getDimsFieldMapped(info.getDims());
        Map<String, String> fixMap = mapped.getDimsFieldMapped(info.getfixedDimension().keySet().toArray(new String[0]));
        List<DynamicObject> rows = new ArrayList<>();
        for (Object[] v : info.getValue()) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(table);
            row.set("modelnumber", info.getShowNumber());
            row.set("datamodel", info.getDatamodel());
            row.set("extendsgroup", info.getExtGroup());
            // Fixed members are set first; the row's own dimension values then override them, and
            // a null value keeps the fixed one.
            info.getfixedDimension().forEach((dim, member) -> setDim(row, fixMap, dim, member));
            fill(row, info, colMap, dimMap, v);
            rows.add(row);
        }
        if (!info.getUpdateValues().isEmpty()) {
            // Only ids still in the table are updated; others are dropped without error.
            DynamicObject[] olds = BusinessDataServiceHelper.load(table, "id", new QFilter[]{new QFilter("id", "in", info.getUpdateValues().keySet())});
            for (DynamicObject old : olds) {
                // The full row is loaded, so columns not in this save keep their stored values.
                DynamicObject full = BusinessDataServiceHelper.loadSingle(old.getLong("id"), table);
                fill(full, info, colMap, dimMap, info.getUpdateValues().get(full.getLong("id")));
                rows.add(full);
            }
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        // Inserted rows' ids come first, then the updated ones'.
        return rows.stream().mapToLong(r -> r.getLong("id")).toArray();
    }

    /** The dimensions' columns, the entity's being the org column, where the queries look for it. */
    private static Map<String, String> dimColumns(ExtFieldMappedService mapped, String[] dims) {
        Map<String, String> map = mapped.getDimsFieldMapped(dims);
        // replace changes the entity only when it is present; other dimensions keep their mapped
        // column.
        map.replace(DimTypesEnum.ENTITY.getNumber(), "org");
        return map;
    }

    private static void fill(DynamicObject row, EDSaveComInfo info, Map<String, String> colMap, Map<String, String> dimMap, Object[] v) {
        String[] cols = info.getCols();
        String[] dims = info.getDims();
        // A value row holds the field values, then the dimension values. E.g. cols [a, b], dims
        // [Entity], v [1, 2, "E1"]: a=1, b=2, and Entity's column gets "E1". A shorter row leaves
        // the rest unset.
        for (int i = 0; i < cols.length && i < v.length; i++) {
            // Fields without a mapped column are skipped.
            if (colMap.get(cols[i]) != null) {
                row.set(colMap.get(cols[i]), v[i]);
            }
        }
        for (int i = 0; i < dims.length && cols.length + i < v.length; i++) {
            setDim(row, dimMap, dims[i], v[cols.length + i]);
        }
    }

    /**
     * Sets a dimension's member in its column, the entity also in the org column, where the queries look for it. A
     * dimension without a member (null) keeps the row's member, e.g. the fixed one set before.
     */
    private static void setDim(DynamicObject row, Map<String, String> dimMap, String dim, Object member) {
        if (dimMap.get(dim) == null || member == null) {
            return;
        }
        row.set(dimMap.get(dim), member(dim, member));
        if (DimTypesEnum.ENTITY.getNumber().equals(dim)) {
            row.set("org", member);
        }
    }

    /** The member stored for a dimension: the queries read ERpt, EIRpt and ERAdj data under Rpt, IRpt and RAdj. */
    private static Object member(String dim, Object member) {
        // Only string process members are switched; others are stored as given.
        return DimTypesEnum.PROCESS.getNumber().equals(dim) && member instanceof String ? ExtDataQueryService.getSwitchProcess((String) member) : member;
    }

    /** Deletes the rows of the extended model in the fixed members' slice. */
    public int deleteDataBySaveInfo(EDSaveComInfo info) {
        QFilter filter = new QFilter("modelnumber", "=", info.getShowNumber()).and("datamodel", "=", info.getDatamodel());
        // The entity filters on org, where setDim also writes it.
        Map<String, String> fixMap = dimColumns(new ExtFieldMappedService(info.getModelId(), info.getExtGroup()),
                info.getfixedDimension().keySet().toArray(new String[0]));
        info.getfixedDimension().forEach((dim, member) -> {
            if (fixMap.get(dim) != null) {
                // The same switch as on save, so the filter matches the stored process member.
                filter.and(fixMap.get(dim), "=", member(dim, member));
            }
        });
        return DeleteServiceHelper.delete(table(info), new QFilter[]{filter});
    }

    public int deleteDataBySaveInfo(Collection<Long> pkIds, EDSaveComInfo info) {
        // Null or empty ids delete nothing and return 0 without a call.
        if (pkIds == null || pkIds.isEmpty()) {
            return 0;
        }
        // The datamodel condition keeps ids of another extended model from being deleted.
        return DeleteServiceHelper.delete(table(info), new QFilter[]{new QFilter("id", "in", pkIds).and("datamodel", "=", info.getDatamodel())});
    }

    /** Deletes the given rows, then saves. */
    public void overwrite(IOutline outline, Pair<List<Long>, SaveCommand> delParms, SaveCommand saveCommand) {
        // Delete runs only with ids; without its own command it takes the save command's table and
        // datamodel.
        if (delParms != null && delParms.p1 != null && !delParms.p1.isEmpty()) {
            deleteDataBySaveInfo(delParms.p1, delParms.p2 != null ? delParms.p2 : saveCommand);
        }
        // Saving after the delete keeps re-written rows from being removed.
        saveData(saveCommand);
    }
}
