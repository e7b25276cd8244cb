/*
 * Holds the parameters of a year-end carry: id-number pairs for model, scenario, year, period and
 * currency, plus collections of organisation, account and change type numbers. All of them are
 * filled through setters, and isAvailable tells whether enough has been set to run.
 */
package kd.fi.bcm.business.carry;

import java.util.Collection;

import kd.fi.bcm.common.Pair;

/**
 * What a year-end carry works on: model, scenario, year, period, currency (optional), the
 * organisations, accounts and change types.
 */
public class CarryContext {

    private Pair<Long, String> model;
    private Pair<Long, String> scene;
    private Pair<Long, String> year;
    private Pair<Long, String> period;
    private Pair<Long, String> currency;
    /**
     * The collections are stored as given, not copied, so later changes by the caller show up
     * here.
     */
    private Collection<String> orgs;
    private Collection<String> accounts;
    private Collection<String> changetypes;

    /** A carry needs model, scenario, year, period and some accounts. */
    public boolean isAvailable() {
        // Currency, organisations and change types are not checked, so a context without them
        // still counts as available; an empty account collection makes it unavailable, just as a
        // null one does.
        return model != null && scene != null && year != null && period != null && accounts != null && !accounts.isEmpty();
    }

    public Pair<Long, String> getModel() {
        return model;
    }

    public void setModel(Pair<Long, String> model) {
        this.model = model;
    }

    public Pair<Long, String> getScene() {
        return scene;
    }

    public void setScene(Pair<Long, String> scene) {
        this.scene = scene;
    }

    public Pair<Long, String> getYear() {
        return year;
    }

    public void setYear(Pair<Long, String> year) {
        this.year = year;
    }

    public Pair<Long, String> getPeriod() {
        return period;
    }

    public void setPeriod(Pair<Long, String> period) {
        this.period = period;
    }

    public Pair<Long, String> getCurrency() {
        return currency;
    }

    public void setCurrency(Pair<Long, String> currency) {
        this.currency = currency;
    }

    public Collection<String> getOrgs() {
        return orgs;
    }

    public void setOrgs(Collection<String> orgs) {
        this.orgs = orgs;
    }

    public Collection<String> getAccounts() {
        return accounts;
    }

    public void setAccounts(Collection<String> accounts) {
        this.accounts = accounts;
    }

    public Collection<String> getChangetypes() {
        return changetypes;
    }

    public void setChangetypes(Collection<String> changetypes) {
        this.changetypes = changetypes;
    }
}
