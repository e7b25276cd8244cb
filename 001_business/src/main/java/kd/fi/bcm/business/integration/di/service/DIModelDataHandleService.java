/*
 * Rebuilds a scheme's import and compare tables for one year and period and records them in a
 * di_tableroute row. doCreate parses the route order from the import table name, then calls
 * createTargetTable, which drops both tables, deletes the import table's di_tablelabel rows and
 * runs createTable in one transaction; the route is saved only if that returns normally.
 * createTable calls getMappingDim before the DDL builders and getImportTableDdl before
 * getCopyTableDdl, because the compare-table DDL reads the extendMembers and impTablePkType fields
 * those earlier calls fill.
 */
package kd.fi.bcm.business.integration.di.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;

/**
 * 模型数据处理器
 */
public class DIModelDataHandleService extends DIAbstractDataHandleService {

    @Override
    protected void doCreate(Pair<String, String> table, DynamicObject scheme, String yearNum, String periodNum) {
        long schemeId = scheme.getLong("id");
        DynamicObject route = BusinessDataServiceHelper.newDynamicObject("di_tableroute");

        String importTable = table.p1;
        String compTable = table.p2;

        // The order is the number after the last underscore, e.g. imp_3 gives 3; a non-numeric
        // suffix makes parseInt throw before any table is touched.
        int index = importTable.lastIndexOf("_");
        int order = Integer.parseInt(importTable.substring(index + 1));

        createTargetTable(scheme, importTable, compTable);

        route.set("order", order);
        route.set("scheme", schemeId);
        route.set("year", yearNum);
        route.set("period", periodNum);
        route.set("imptable", importTable);
        route.set("comptable", compTable);
        route.set("createtime", TimeServiceHelper.now());
        route.set("creator",RequestContext.get().getCurrUserId());

        // Reached only when the tables were rebuilt without an exception, so a failed rebuild
        // leaves no route row.
        SaveServiceHelper.save(new DynamicObject[]{route});
    }

    /**
     * 在事务中重建导入表和比对表
     */
    private void createTargetTable(DynamicObject scheme, String importTable, String compTable) {
        // Dropping both tables, clearing the import table's labels and recreating run in one
        // required transaction so labels and tables stay in step.
        try (TXHandle tx = TX.required()) {
            try {
                dropTable(importTable);
                dropTable(compTable);
                DeleteServiceHelper.delete("di_tablelabel", new QFilter[]{new QFilter("scheme", "=", scheme.getLong("id")).and("tablename", "=", importTable)});
                createTable(importTable, compTable, scheme);
            } catch (Throwable e) {
                // Marks the transaction for rollback and rethrows, so its work is not committed
                // and the error still reaches doCreate, which then saves no route.
                tx.markRollback();
                throw e;
            }
        }
    }

    private void createTable(String importTable, String compareTable, DynamicObject scheme) {
        long schemeId = scheme.getLong("id");
        long modelId = scheme.getLong("model.id");
        String singlemetric = scheme.getString("singlemetric");
        String textfield = scheme.getString("textfield");

        Pair<Set<String>, Collection<String>> mappingDim = getMappingDim(schemeId, modelId);

        List<String> baseEntList = getBaseEntList(schemeId);

        Pair<Pair<String,String>, List<DynamicObject>> ddlPair = getImportTableDdl(schemeId, importTable, baseEntList, singlemetric, textfield);

        Pair<String, String> ddlCompare = getCopyTableDdl(compareTable, singlemetric, "decimal(38,20)", textfield, "varchar(1800)", mappingDim);
        // Runs the import table's create and key, then the compare table's create and key;
        // lowercasing with Locale.ENGLISH keeps identifiers the same whatever the server's default
        // locale.
        DB.execute(BCMConstant.DBROUTE, ddlPair.p1.p1.toLowerCase(Locale.ENGLISH));
        DB.execute(BCMConstant.DBROUTE, ddlPair.p1.p2.toLowerCase(Locale.ENGLISH));
        DB.execute(BCMConstant.DBROUTE, ddlCompare.p1.toLowerCase(Locale.ENGLISH));
        DB.execute(BCMConstant.DBROUTE, ddlCompare.p2.toLowerCase(Locale.ENGLISH));

        // Label rows for the base-entity columns are saved only after all four statements have
        // run.
        SaveServiceHelper.save(ddlPair.p2.toArray(new DynamicObject[0]));

        createIndex(importTable, compareTable);
    }

    private List<String> getBaseEntList(long schemeId) {
        QFilter filter = new QFilter("scheme", "=", schemeId);
        // An empty result gives an empty list, so the import table then has no base-entity columns
        // or labels.
        DynamicObjectCollection col = QueryServiceHelper.query("bcm_isbaseentlist", "number", new QFilter[]{filter});
        List<String> result = new ArrayList<>(col.size());
        col.forEach(e -> result.add(e.getString("number")));
        return result;
    }

    private Pair<Pair<String,String>, List<DynamicObject>> getImportTableDdl(long schemeId, String tableName, List<String> baseEntList, String singlemetric,
                                                                             String textfield) {
        List<String> primaryKey = new ArrayList<>(10);
        // The key is composite, fexecuteid then fid, so pkSql is built on "fexecuteid,fid".
        primaryKey.add("fexecuteid");
        StringBuilder sb = new StringBuilder();
        appendCreate(sb, tableName);
        // id、执行id标识
        buildSql(sb, "fid", "bigint");
        // Shared with getCopyTableDdl, which gives the compare table's fimpid column this type, so
        // it must be set before that call.
        impTablePkType = "bigint";
        primaryKey.add("fid");

        buildSql(sb, "fexecuteid", "bigint");

        List<DynamicObject> objectList = new ArrayList<>(10);
        for (String baseEnt : baseEntList) {
            // Each base entity, e.g. entity, adds a varchar(200) column fentity and a matching
            // label object that createTable saves.
            addTableLabelObj(objectList, schemeId, tableName, baseEnt, "varchar(200)");
            buildSql(sb, "f" + baseEnt, "varchar(200)");
        }

        buildSql(sb, "f" + singlemetric, "decimal(38,20)");
        buildSql(sb, "f" + textfield, "varchar(1800)");
        buildSql(sb, "fdatafrom", "char(1)");
        sb.setCharAt(sb.length() - 1, ')');
        sb.append(";");

        String pk = String.join(",", primaryKey);
        String pkSql = buildPkSql(tableName, pk);
        return Pair.onePair(Pair.onePair(sb.toString(), pkSql), objectList);
    }
}
