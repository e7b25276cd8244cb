package kd.fi.bcm.common.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;

/** The OLAP data source a cube is reached through, kept in the common cache by cube. */
public class DataConnectCacheUtil {
    private static final String PREFIX = "bcm-datasource#";

    private DataConnectCacheUtil() {
    }

    public static void checkDataSource(String number) {
        if (number == null || number.trim().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("数据源不存在。", "DataConnectCacheUtil_0", "fi-bcm-common"));
        }
    }

    public static void cacheDataSource(String cube, DatasourceModel dataSource) {
        GlobalCacheServiceHelper.getCommonCache().put(PREFIX + cube, dataSource);
    }
}
