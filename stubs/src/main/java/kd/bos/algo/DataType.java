// Stand-in for the host platform's kd.bos.algo.DataType: the type of a DataSet field (text, decimal, or any other value).
package kd.bos.algo;

import java.sql.Types;

public final class DataType {
    public static final DataType StringType = new DataType();
    public static final DataType BigDecimalType = new DataType();
    public static final DataType AnyType = new DataType();

    private DataType() {
    }

    /** The type of a JDBC column type (java.sql.Types). */
    public static DataType of(int sqlType) {
        switch (sqlType) {
            case Types.CHAR: case Types.VARCHAR: case Types.NVARCHAR: case Types.CLOB: return StringType;
            case Types.DECIMAL: case Types.NUMERIC: return BigDecimalType;
            default: return AnyType;
        }
    }
}
