/*
 * Rebuilds the working tables of one data integration scheme for a year and period, then records
 * which tables serve them. doCreate drops the import and compare tables, clears their column
 * labels and recreates both inside one transaction. Only when that succeeds does it replace the
 * route row for the scheme, year and period. createTable builds the import table DDL from
 * getImportColumns, lets the inherited getCopyTableDdl derive the compare table, runs all DDL,
 * saves the labels and adds indexes. It also sets the inherited impTablePkType, which later
 * inherited code may read.
 */
package kd.fi.bcm.business.integration.di.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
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
 * 数据集成方案数据处理器: rebuilds the import table (one column per source field of the scheme) and
 * the compare table, then routes them to the scheme, year and period.
 */
public class DIDataHandleService extends DIAbstractDataHandleService {

    @Override
    protected void doCreate(Pair<String, String> table, DynamicObject scheme, String yearNum, String periodNum) {
        String importTable = table.p1;
        String compTable = table.p2;
        // The route order is the numeric suffix after the last underscore, so "x_imp_3" gives 3. A
        // name without a numeric suffix throws NumberFormatException before any table is touched.
        int order = Integer.parseInt(importTable.substring(importTable.lastIndexOf('_') + 1));
        // Dropping, label cleanup and creation share one transaction. Any Throwable marks it for
        // rollback and is rethrown, so the route code below never runs after a failed rebuild.
        try (TXHandle tx = TX.required()) {
            try {
                dropTable(importTable);
                dropTable(compTable);
                // Only labels of this scheme and this import table are removed. Labels of the
                // scheme's other tables stay.
                DeleteServiceHelper.delete("di_tablelabel", new QFilter[]{new QFilter("scheme", "=", scheme.getLong("id")).and("tablename", "=", importTable)});
                createTable(importTable, compTable, scheme);
            } catch (Throwable e) {
                tx.markRollback();
                throw e;
            }
        }
        // The route update happens after the transaction has closed. Deleting first means this
        // method leaves a single route row for the scheme, year and period.
        DeleteServiceHelper.delete("di_tableroute", new QFilter("scheme", "=", scheme.getLong("id"))
                .and("year", "=", yearNum).and("period", "=", periodNum).toArray());
        DynamicObject route = BusinessDataServiceHelper.newDynamicObject("di_tableroute");
        route.set("order", order);
        route.set("scheme", scheme.getLong("id"));
        route.set("year", yearNum);
        route.set("period", periodNum);
        route.set("imptable", importTable);
        route.set("comptable", compTable);
        route.set("createtime", TimeServiceHelper.now());
        route.set("creator", RequestContext.get().getCurrUserId());
        SaveServiceHelper.save(new DynamicObject[]{route});
    }

    private void createTable(String importTable, String compareTable, DynamicObject scheme) {
        long schemeId = scheme.getLong("id");
        String singlemetric = scheme.getString("singlemetric");
        String textfield = scheme.getString("textfield");
        Pair<Set<String>, Collection<String>> mappingDim = getMappingDim(schemeId, scheme.getLong("model.id"));

        Map<String, String> columns = getImportColumns(scheme);
        // Every entry from getImportColumns is VARCHAR_200, so a source field named "id" makes the
        // key text. With no such field the key is BIGINT.
        impTablePkType = columns.getOrDefault("id", BIGINT);
        StringBuilder sb = new StringBuilder();
        appendCreate(sb, importTable);
        buildSql(sb, "fid", impTablePkType);
        buildSql(sb, "fexecuteid", BIGINT);
        List<DynamicObject> labels = new ArrayList<>(columns.size());
        for (Map.Entry<String, String> column : columns.entrySet()) {
            String name = column.getKey();
            // The key, the metric field and the text field are skipped here because they are
            // written at fixed places: the key as fid, and the other two after all ordinary
            // columns. They also get no label row.
            if ("id".equals(name) || name.equals(singlemetric) || name.equals(textfield)) {
                continue;
            }
            addTableLabelObj(labels, schemeId, importTable, name, column.getValue());
            buildSql(sb, "f" + name, column.getValue());
        }
        // A metric or text field that is not among the source fields falls back to DECIMAL or
        // VARCHAR_1800.
        String metricType = columns.getOrDefault(singlemetric, DECIMAL);
        String textType = columns.getOrDefault(textfield, VARCHAR_1800);
        buildSql(sb, "f" + singlemetric, metricType);
        buildSql(sb, "f" + textfield, textType);
        buildSql(sb, "fdatafrom", CHAR);
        // Overwrites the last character appended by buildSql with ')' to close the column list.
        sb.setCharAt(sb.length() - 1, ')');
        sb.append(";");

        Pair<String, String> ddlCompare = getCopyTableDdl(compareTable, singlemetric, metricType, textfield, textType, mappingDim);
        // Lower-casing uses Locale.ENGLISH so that the result does not depend on the server
        // locale's case rules.
        DB.execute(BCMConstant.DBROUTE, sb.toString().toLowerCase(Locale.ENGLISH));
        // The import table key is the pair (fexecuteid, fid), so the same fid may repeat across
        // executions.
        DB.execute(BCMConstant.DBROUTE, buildPkSql(importTable, "fexecuteid,fid").toLowerCase(Locale.ENGLISH));
        DB.execute(BCMConstant.DBROUTE, ddlCompare.p1.toLowerCase(Locale.ENGLISH));
        DB.execute(BCMConstant.DBROUTE, ddlCompare.p2.toLowerCase(Locale.ENGLISH));
        SaveServiceHelper.save(labels.toArray(new DynamicObject[0]));
        createIndex(importTable, compareTable);
    }

    /**
     * Source field name (lower case) to its column type; the source fields of the scheme are text.
     */
    protected Map<String, String> getImportColumns(DynamicObject scheme) {
        // The LinkedHashMap keeps the query's order, which becomes the column order of the table.
        // Numbers that differ only in case collapse into one key.
        Map<String, String> columns = new LinkedHashMap<>(16);
        QFilter qf = new QFilter("scheme", "=", scheme.getLong("id"));
        for (DynamicObject baseEnt : QueryServiceHelper.query("bcm_isbaseentlist", "number", qf.toArray())) {
            columns.put(baseEnt.getString("number").toLowerCase(Locale.ENGLISH), VARCHAR_200);
        }
        return columns;
    }
}
