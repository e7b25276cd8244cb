/*
 * Holds the module's database route and a shared BigDecimal zero.
 */
package kd.fi.bcm.common;

import java.math.BigDecimal;

import kd.bos.db.DBRoute;

public class BCMConstant {
    public static final DBRoute DBROUTE = DBRoute.of("bcm");
    public static final BigDecimal Zero = BigDecimal.ZERO;

    private BCMConstant() {
    }
}
