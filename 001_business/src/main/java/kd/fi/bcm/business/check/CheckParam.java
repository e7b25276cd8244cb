/*
 * Holds the four members, each as an (id, number) pair, that fix the slice a check runs on. All
 * four fields are final and set once in the constructor, and the getters only read them, so a
 * check cannot change its slice after it is built.
 */
package kd.fi.bcm.business.check;

import kd.fi.bcm.common.Pair;

/**
 * The slice a reconciliation check runs on: scenario, year, period and currency.
 */
public class CheckParam {

    private final Pair<Long, String> scenario;
    private final Pair<Long, String> year;
    private final Pair<Long, String> period;
    private final Pair<Long, String> currency;

    public CheckParam(Pair<Long, String> scenario, Pair<Long, String> year, Pair<Long, String> period, Pair<Long, String> currency) {
        this.scenario = scenario;
        this.year = year;
        this.period = period;
        this.currency = currency;
    }

    public Pair<Long, String> getScenario() {
        return scenario;
    }

    public Pair<Long, String> getYear() {
        return year;
    }

    public Pair<Long, String> getPeriod() {
        return period;
    }

    public Pair<Long, String> getCurrency() {
        return currency;
    }
}
