// Stand-in for the host platform's kd.bos.db.DBRoute: the name of a database route (every route reaches the one store).
package kd.bos.db;

import java.io.Serializable;

public class DBRoute implements Serializable {
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
