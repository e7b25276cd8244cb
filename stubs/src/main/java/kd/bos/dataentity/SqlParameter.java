// Stand-in for the host platform's kd.bos.dataentity.SqlParameter: a SQL parameter (name, java.sql.Types code, value).
package kd.bos.dataentity;

public class SqlParameter {
    private final Object value;

    /** The value binds by position; the name and type code are the caller's description of it. */
    public SqlParameter(String name, int dbType, Object value) {
        this.value = value;
    }

    public Object getValue() { return value; }
}
