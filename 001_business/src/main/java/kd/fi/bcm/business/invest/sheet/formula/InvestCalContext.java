package kd.fi.bcm.business.invest.sheet.formula;

import kd.fi.bcm.business.formula.calculate.ctx.CalContext;

/**
 * Calculation context of investment entries: a plain context that tells the calculators it comes
 * from the investment side.
 */
public class InvestCalContext extends CalContext {

    public InvestCalContext(String cubeNumber, String org, String year, String period, String scenario, String currency) {
        super(cubeNumber, org, year, period, scenario, currency);
    }

    /**
     * Every instance reports true; besides the constructor, this is all it changes on the plain
     * context.
     */
    @Override
    public boolean isFromInvest() {
        return true;
    }
}
