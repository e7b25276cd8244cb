// Stand-in for the host platform's kd.bos.servicehelper.QueryServiceHelper: plain rows of an entity's store (selected fields by
// path or alias, filters, order, top), as collections, single rows or data sets.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.impl.OrmEngine;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return OrmEngine.query(entity, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBys) {
        return OrmEngine.query(entity, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBys, int top) {
        return OrmEngine.query(entity, selectFields, filters, orderBys, top);
    }

    public static DynamicObjectCollection query(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBys) {
        return OrmEngine.query(entity, selectFields, filters, orderBys, -1);
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = OrmEngine.query(entity, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !OrmEngine.ids(entity, filters).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return exists(entity, new QFilter[]{new QFilter("id", "=", pk)});
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBys, int top) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : OrmEngine.query(entity, "id", filters, orderBys, top)) ids.add(o.get("id"));
        return ids;
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBys) {
        return queryDataSet(algoKey, entity, selectFields, filters, orderBys, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBys, int top) {
        DynamicObjectCollection rows = OrmEngine.query(entity, selectFields, filters, orderBys, top);
        List<IDataEntityProperty> props = rows.getDynamicObjectType().getProperties();
        String[] names = new String[props.size()];
        DataType[] types = new DataType[names.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = props.get(i).getName();
            // Every column gets AnyType in this stub, whereas the platform's data set gives each
            // field its own type.
            types[i] = DataType.AnyType;
        }
        List<Object[]> data = new ArrayList<>();
        for (DynamicObject o : rows) {
            Object[] r = new Object[names.length];
            for (int i = 0; i < r.length; i++) r[i] = o.get(names[i]);
            data.add(r);
        }
        return new DataSet(RowMetaFactory.createRowMeta(names, types), data);
    }
}
