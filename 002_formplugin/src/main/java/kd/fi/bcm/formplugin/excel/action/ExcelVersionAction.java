/*
 * Looks up one published Office client package by version and copies its row into an
 * EpmClientVersion for the client.
 */
package kd.fi.bcm.formplugin.excel.action;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.excel.dto.EpmClientVersion;

/**
 * Office client packages published on the server.
 */
public class ExcelVersionAction {

    /**
     * The package published for the "Version" parameter; null when none is.
     */
    public static EpmClientVersion getEpmClientPackageInfoByVersion(Map<String, Object> param) {
        // "Version" wins over "version"; when neither is present the filter compares against an
        // empty string.
        Object version = param.get("Version") == null ? param.get("version") : param.get("Version");
        // queryOne yields at most one row, so when a version is stored more than once the client
        // sees only one of them.
        DynamicObject row = QueryServiceHelper.queryOne("bcm_epmclientversion", "version,filename,url,publishtime",
                new QFilter("version", "=", version == null ? "" : version.toString()).toArray());
        if (row == null) {
            return null;
        }
        EpmClientVersion result = new EpmClientVersion();
        result.setVersion(row.getString("version"));
        result.setFileName(row.getString("filename"));
        result.setUrl(row.getString("url"));
        result.setPublishTime(row.getDate("publishtime"));
        return result;
    }
}
