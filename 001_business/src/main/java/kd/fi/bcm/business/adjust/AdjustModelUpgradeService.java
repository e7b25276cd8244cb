package kd.fi.bcm.business.adjust;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Brings a model's adjustments up to a dimension added to it: the entries of its adjustments get
 * the default member in the dimension's field, and its common entry templates get the dimension
 * with that member.
 */
public class AdjustModelUpgradeService {

    private final long modelId;
    private final long dimensionId;
    private final String fieldmapped;
    private final long defaultValue;
    private final String membermodel;

    public AdjustModelUpgradeService(long modelId, long dimensionId, String fieldmapped, long defaultValue, String membermodel) {
        this.modelId = modelId;
        this.dimensionId = dimensionId;
        this.fieldmapped = fieldmapped;
        this.defaultValue = defaultValue;
        this.membermodel = membermodel;
    }

    /** Entries of the model's adjustments without a member in the new dimension get the default one. */
    public void upgradeRptAdjustData() {
        // Loads only the id and the mapped field of entries whose adjustment belongs to the model.
        DynamicObject[] rows = BusinessDataServiceHelper.load("bcm_rptadjustdata", "id," + fieldmapped,
                new QFilter[]{new QFilter("adjust.model", "=", modelId)});
        List<DynamicObject> changed = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            Object member = row.get(fieldmapped);
            // A member counts as missing when the field is null, a reference with id 0, or a plain
            // id of 0. Entries that have a member are left as they are.
            if (member == null || (member instanceof DynamicObject ? ((DynamicObject) member).getLong("id") : row.getLong(fieldmapped)) == 0L) {
                row.set(fieldmapped, defaultValue);
                changed.add(row);
            }
        }
        // Only changed entries are saved, and nothing is saved when none changed.
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    /** The model's common entry templates without the new dimension get it with the default member; true when done. */
    public boolean upgradeAdjustCommonTemplateData() {
        DynamicObject[] templates = BusinessDataServiceHelper.load("bcm_papertemplate", "id,commembentry.seq,commembentry.comdimension,"
                + "commembentry.comentitysign,commembentry.commembid", new QFilter[]{new QFilter("model", "=", modelId)});
        List<DynamicObject> changed = new ArrayList<>(templates.length);
        for (DynamicObject template : templates) {
            DynamicObjectCollection rows = template.getDynamicObjectCollection("commembentry");
            // A template that already has the dimension is skipped, so running this again adds no
            // second row.
            if (rows.stream().anyMatch(r -> r.getLong("comdimension.id") == dimensionId)) {
                continue;
            }
            DynamicObject row = rows.addNew();
            // seq is the new row's 1-based position; with three rows before, it gets 4.
            row.set("seq", rows.size());
            row.set("comdimension", dimensionId);
            row.set("comentitysign", membermodel);
            row.set("commembid", defaultValue);
            changed.add(template);
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
        // Always true, whether or not any template changed.
        return true;
    }
}
