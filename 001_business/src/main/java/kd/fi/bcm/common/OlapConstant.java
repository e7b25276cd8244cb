package kd.fi.bcm.common;

public class OlapConstant {
    private OlapConstant() {
    }

    /** The connection string of a cube on an OLAP data source. */
    public static String getConnectSerial(String dataSource, String catalog) {
        // E.g. ("ds1", "cube1") gives "Data Source=ds1;Catalog=cube1".
        return "Data Source=" + dataSource + ";Catalog=" + catalog;
    }
}
