// Stand-in for the host platform's kd.bos.orm.datamanager.DataEntityCacheManager: evicts cached objects of the entities stored in a table.
package kd.bos.orm.datamanager;

import kd.bos.orm.impl.OrmEngine;

public class DataEntityCacheManager {
    private final String table;

    public DataEntityCacheManager(String table) {
        this.table = table;
    }

    public void removeByPrimaryKey(Object[] pks) {
        OrmEngine.evictTable(table, pks);
    }
}
