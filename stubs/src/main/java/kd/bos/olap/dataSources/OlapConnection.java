// Stand-in for the host platform's kd.bos.olap.dataSources.OlapConnection: a connection to the in-process cube store (no network).
package kd.bos.olap.dataSources;

import java.util.Locale;

public class OlapConnection implements AutoCloseable {
    private final String catalog;
    private String userName;
    private String password;
    private boolean open;

    /**
     * {@code connectionString} is "key=value" pairs split by ';' (provider, datasource ...); "catalog" (or
     * "initial catalog") names the cube the queries and saves go to. The data source URL is not contacted.
     */
    public OlapConnection(String connectionString) {
        String found = null;
        for (String part : connectionString == null ? new String[0] : connectionString.split(";")) {
            int eq = part.indexOf('=');
            String key = eq < 0 ? "" : part.substring(0, eq).trim().toLowerCase(Locale.ENGLISH);
            if ("catalog".equals(key) || "initial catalog".equals(key)) {
                found = part.substring(eq + 1).trim();
            }
        }
        this.catalog = found;
    }

    public String getCatalog() {
        return catalog;
    }

    /**
     * Kept but never checked here; a real connection logs in with them.
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void Open() {
        open = true;
    }

    public void Close() {
        open = false;
    }

    @Override
    public void close() {
        Close();
    }
}
