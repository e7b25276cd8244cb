package kd.fi.bcm.common.util;

import java.io.Serializable;

/** An OLAP data source: its connection address and the account to sign in with. */
public class DatasourceModel implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String dataConnect;
    private final String userName;
    private final String password;

    public DatasourceModel(String dataConnect, String userName, String password) {
        this.dataConnect = dataConnect;
        this.userName = userName;
        this.password = password;
    }

    public String getDataConnect() {
        return dataConnect;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
