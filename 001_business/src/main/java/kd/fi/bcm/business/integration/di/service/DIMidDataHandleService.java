package kd.fi.bcm.business.integration.di.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.FieldInfo;
import kd.fi.bcm.common.BCMConstant;

/**
 * 中间表数据处理器: the import table takes the columns of the scheme's middle table with their types
 * (the middle table's id type keys the import rows).
 */
public class DIMidDataHandleService extends DIDataHandleService {

    @Override
    protected Map<String, String> getImportColumns(DynamicObject scheme) {
        Map<String, String> columns = super.getImportColumns(scheme);
        String table = scheme.getString("extendstable");
        // Without extendstable, or when that table does not exist, only the text source fields are
        // used.
        if (table != null && !table.isEmpty() && DB.exitsTable(BCMConstant.DBROUTE, table)) {
            for (FieldInfo field : DB.getFieldInfo(BCMConstant.DBROUTE, table)) {
                // A middle-table column with the same name as a source field replaces its type but
                // keeps its position.
                columns.put(field.getFieldName().toLowerCase(), transformFileType(field.getDataType()));
            }
        }
        return columns;
    }
}
