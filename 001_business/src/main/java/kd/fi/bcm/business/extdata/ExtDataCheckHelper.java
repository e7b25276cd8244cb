/*
 * uniquecheck finds the extended model by the model's show number and the extended model number.
 * It keeps only those unique-check fields that the save carries as field or dimension columns, and
 * builds a key for each new row from them. existingKeys supplies the keys already stored in the
 * same slice, read through the columns that ExtFieldMappedService maps to. Stored and new keys go
 * into one set, and the first key already present raises the error. All values are compared as
 * text.
 */
package kd.fi.bcm.business.extdata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;
import kd.fi.bcm.common.enums.ExtendDimGroupType;

/**
 * Checks extended data before it is saved: no two rows of the extended model (the new rows, and
 * the stored ones of the same slice) may share the values of its unique-check fields.
 */
public class ExtDataCheckHelper {

    private ExtDataCheckHelper() {
    }

    public static void uniquecheck(EDSaveComInfo info) {
        QFilter byNumber = new QFilter("model.shownumber", "=", info.getShowNumber()).and("number", "=", info.getDatamodel());
        DynamicObject extModel = QueryServiceHelper.queryOne("bcm_extendsmodel", "id", new QFilter[]{byNumber});
        if (extModel == null) {
            return;
        }
        // Row values are laid out as field columns, then dimension columns, the order
        // EDSaveComInfo joins them in. So indexOf in this list gives each value's position in a
        // row.
        List<String> cols = new ArrayList<>(Arrays.asList(info.getCols()));
        cols.addAll(Arrays.asList(info.getDims()));
        List<String> unique = new ArrayList<>(4);
        for (FieldEntry f : new kd.fi.bcm.business.extdata.model.ExtendsModel(extModel.getLong("id")).getFieldEntry()) {
            if (f.getUniqueCheck() && cols.contains(f.getNumber())) {
                unique.add(f.getNumber());
            }
        }
        // With no unique field in the save, or no rows to insert, nothing is checked. Rows that
        // are only being updated are never compared with one another.
        if (unique.isEmpty() || info.getValue().isEmpty()) {
            return;
        }
        Set<List<Object>> keys = new HashSet<>(existingKeys(info, unique));
        for (Object[] row : info.getValue()) {
            List<Object> key = new ArrayList<>(unique.size());
            unique.forEach(u -> key.add(text(row[cols.indexOf(u)])));
            // Set.add returns false for a key already stored or already met in this batch. For
            // example, two new rows with the value A1 in the single unique field both give the key
            // [A1], and the second one throws.
            if (!keys.add(key)) {
                throw new KDBizException(String.format(ResManager.loadKDString("唯一性校验字段%1$s的值%2$s重复。", "ExtDataCheckHelper_0",
                        "fi-bcm-business"), unique, key));
            }
        }
    }

    /** The unique keys of the stored rows in the slice of the fixed members, updated rows left out. */
    private static List<List<Object>> existingKeys(EDSaveComInfo info, List<String> unique) {
        ExtFieldMappedService mapped = new ExtFieldMappedService(info.getModelId(), info.getExtGroup());
        String[] fields = new String[unique.size()];
        for (int i = 0; i < fields.length; i++) {
            // Each unique field is looked up first as an extended field, then as a dimension. If
            // any of them has no column, no stored rows are read and only the new rows are
            // compared.
            String field = mapped.getColsFieldMapped(new String[]{unique.get(i)}).get(unique.get(i));
            fields[i] = field != null ? field : mapped.getDimsFieldMapped(new String[]{unique.get(i)}).get(unique.get(i));
            if (fields[i] == null) {
                return new ArrayList<>();
            }
        }
        QFilter filter = new QFilter("modelnumber", "=", info.getShowNumber()).and("datamodel", "=", info.getDatamodel());
        mapped.getDimsFieldMapped(info.getfixedDimension().keySet().toArray(new String[0]))
                .forEach((dim, field) -> filter.and(field, "=", info.getfixedDimension().get(dim)));
        // This keeps a row that is being updated from clashing with its own stored values.
        if (!info.getUpdateValues().isEmpty()) {
            filter.and("id", "not in", info.getUpdateValues().keySet());
        }
        String groupType = new kd.fi.bcm.business.extdata.sql.EdQueryComInfo(info.getShowNumber(), info.getExtGroup(), info.getDatamodel()).getGrouptype();
        String table = ExtendDimGroupType.COMMON.getIndex().equals(groupType) ? "bcm_extenddata" : "bcm_extenddata_bus";
        List<List<Object>> keys = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(table, String.join(",", fields), new QFilter[]{filter})) {
            List<Object> key = new ArrayList<>(fields.length);
            for (String field : fields) {
                key.add(text(row.get(field)));
            }
            keys.add(key);
        }
        return keys;
    }

    /**
     * A null becomes "", so it matches another null. Everything else compares by toString, so the
     * number 1 and the text "1" match.
     */
    private static Object text(Object value) {
        return value == null ? "" : value.toString();
    }
}
