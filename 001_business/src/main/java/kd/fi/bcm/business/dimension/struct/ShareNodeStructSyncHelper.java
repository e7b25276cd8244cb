/*
 * Recomputes the long number and level of every shared member in one dimension of a model from its
 * parent's stored values, and saves only the members whose long number changed. The parents' long
 * numbers and levels must already be correct before this runs.
 */
package kd.fi.bcm.business.dimension.struct;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Keeps shared members' place in the tree in step with their parents: long number and level.
 */
public class ShareNodeStructSyncHelper {

    public static void resyncShareNodeStructure(String entity, long modelId, long dimId) {
        // Loads only members flagged as shared, together with their parents' long number and
        // level, so no second query per member is needed.
        DynamicObject[] shares = BusinessDataServiceHelper.load(entity, "id,number,longnumber,level,parent,parent.longnumber,parent.level",
                new QFilter[]{new QFilter("model", "=", modelId).and("dimension", "=", dimId).and("share", "=", true)});
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject s : shares) {
            // For example, a parent with long number "A!B" and a member with number "C" give
            // "A!B!C".
            String longNumber = s.getString("parent.longnumber") + "!" + s.getString("number");
            // Level is reset only together with a changed long number, so a member whose long
            // number is already right keeps its stored level.
            if (!longNumber.equals(s.getString("longnumber"))) {
                s.set("longnumber", longNumber);
                // One level below the parent: a parent at level 2 puts the member at level 3.
                s.set("level", s.getInt("parent.level") + 1);
                changed.add(s);
            }
        }
        // Only the changed members are written back; when none changed, the array is empty.
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
    }
}
