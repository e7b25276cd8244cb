/*
 * Writes save commands as stored rows, one row for each column of each command. The command's
 * context fields are copied onto every row, and all rows are persisted in a single save. Rows are
 * removed by id with a separate delete call.
 */
package kd.fi.bcm.business.invest.extdim;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.extdata.sql.EDColumn;
import kd.fi.bcm.business.invest.extdim.model.InvEDSaveComInfo;

/**
 * Writes investment extended data (bcm_extenddata_inv): one row per field, updated when the field
 * carries the row's id.
 */
public class InvExtDataServiceHelper {

    private static final String ENTITY = "bcm_extenddata_inv";

    public static void saveData(List<InvEDSaveComInfo> commands) {
        List<DynamicObject> rows = new ArrayList<>();
        for (InvEDSaveComInfo c : commands) {
            for (EDColumn col : c.getCols()) {
                // A column id that is null or 0 means a new row; any other id loads that stored
                // row and overwrites its fields.
                DynamicObject row = col.getId() != null && col.getId() != 0L
                        ? BusinessDataServiceHelper.loadSingle(col.getId(), ENTITY)
                        : BusinessDataServiceHelper.newDynamicObject(ENTITY);
                row.set("modelnumber", c.getModelNum());
                row.set("datamodel", c.getDatamodel());
                row.set("scenario", c.getScenario());
                row.set("year", c.getYear());
                row.set("period", c.getPeriod());
                row.set("investorg", c.getInvestOrg());
                row.set("sharehold", c.getSharehold());
                row.set("relationtype", c.getRelationType());
                row.set("categorized", c.getCategorized());
                row.set("account", col.getMdName());
                row.set("datatype", col.getDataType());
                // Only the value column chosen by the data type is written; the other value
                // columns of a loaded row keep what they held.
                row.set(InvExtDataSaveService.getValueField(col.getDataType()), col.getValue());
                rows.add(row);
            }
        }
        // All rows of all commands are saved together, so an empty command list saves an empty
        // array.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    public static int deleteDataBySaveInfo(List<Long> ids) {
        // An empty id list returns 0 without calling delete; otherwise the count comes from
        // DeleteServiceHelper.
        return ids.isEmpty() ? 0 : DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("id", "in", ids)});
    }
}
