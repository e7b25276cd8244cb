// Stand-in for the host platform's kd.bos.servicehelper.basedata.BaseDataServiceHelper: base data an org may use (the rows it created).
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("createorg", "=", orgId);
    }
}
