/*
 * Holds the fixed keys of one inner-trade elimination run: model, template ids, scenario, year,
 * period, currency, merge org and process ids. After init() it also holds two per-model caches:
 * the model's dimensions by number, and the orgs under the merge org by number. Getters that
 * return a Pair or Tuple look up the member number through MemberReader on every call, using
 * either the model number resolved once in the constructor or the model id. init() must run before
 * getAllDims, getSortedOrgByChangeType or the two dimension checks, which otherwise see empty
 * maps.
 */
package kd.fi.bcm.business.innertrade.adjust;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.innertrade.report.IntrEntityHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Where inner-trade eliminations are generated: model, templates, merge org, scenario, year,
 * period, currency and processes. init() loads the model's dimensions and the orgs under the merge
 * org.
 */
public class AdjustICContext {

    /**
     * The ids are primitives except currencyId, which is a Long and can hold null.
     */
    private final long modelId;
    private final Set<Long> tmpIds;
    private final long scenarioId;
    private final long yearId;
    private final long periodId;
    private final Long currencyId;
    private final long mergeOrgId;
    private final Set<Long> processIds;
    private final String modelNumber;
    /**
     * Filled only by init(); its insertion order follows the rows of the dimension query.
     */
    private final Map<String, DynamicObject> allDims = new LinkedHashMap<>(16);
    /**
     * Filled only by init(); each value is (org id, change type).
     */
    private final Map<String, Pair<Long, String>> sortedOrgByChangeType = new HashMap<>(16);

    public AdjustICContext(long modelId, Set<Long> tmpIds, long scenarioId, long yearId, long periodId, Long currencyId,
            long mergeOrgId, Set<Long> processIds) {
        this.modelId = modelId;
        this.tmpIds = tmpIds;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
        this.currencyId = currencyId;
        this.mergeOrgId = mergeOrgId;
        this.processIds = processIds;
        // Resolved once here; the scenario, year, period and currency lookups use it on every
        // call.
        this.modelNumber = MemberReader.findModelNumberById(modelId);
    }

    public void init() {
        // Clearing first lets init() run again and reload both maps instead of mixing old and new
        // rows.
        allDims.clear();
        // Reads only this model's dimensions; if two rows share a number, the row read last stays
        // in the map.
        QueryServiceHelper.query("bcm_dimension", "id,number,fieldmapped,issysdimension,membermodel", new QFilter("model", "=", modelId).toArray())
                .forEach(d -> allDims.put(d.getString("number"), d));
        sortedOrgByChangeType.clear();
        // getEntity().p3 is the merge org's long number, passed together with its number as the
        // merge org to IntrEntityHelper.
        Map<String, List<Long>> byChangeType = IntrEntityHelper.getSortEntity(modelId, scenarioId, yearId, periodId,
                Pair.onePair(getMergeOrgNumber(), getEntity().p3));
        byChangeType.forEach((changeType, ids) -> ids.forEach(id -> {
            IDNumberTreeNode org = MemberReader.findEntityMemberById(modelId, id);
            // putIfAbsent keeps the first change type seen for an org number. If an org appears
            // under two change types, the one the returned map iterates first wins.
            sortedOrgByChangeType.putIfAbsent(org.getNumber(), Pair.onePair(id, changeType));
        }));
    }

    public long getModelId() {
        return modelId;
    }

    /**
     * The id plus the number from findModelSNumberById, fetched again on each call.
     */
    public Pair<Long, String> getModel() {
        return Pair.onePair(modelId, MemberReader.findModelSNumberById(modelId));
    }

    public Collection<Long> getTmpIds() {
        return tmpIds;
    }

    public Set<Long> getProcessIds() {
        return processIds;
    }

    public long getScenarioId() {
        return scenarioId;
    }

    public Pair<Long, String> getScenario() {
        return Pair.onePair(scenarioId, MemberReader.findScenaMemberById(modelNumber, scenarioId).getNumber());
    }

    public long getYearId() {
        return yearId;
    }

    public Pair<Long, String> getYear() {
        return Pair.onePair(yearId, MemberReader.findFyMemberById(modelNumber, yearId).getNumber());
    }

    public long getPeriodId() {
        return periodId;
    }

    public Pair<Long, String> getPeriod() {
        return Pair.onePair(periodId, MemberReader.findPeriodMemberById(modelNumber, periodId).getNumber());
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public Pair<Long, String> getCurrency() {
        return Pair.onePair(currencyId, MemberReader.findCurrencyMemberById(modelNumber, currencyId).getNumber());
    }

    public long getMergeOrgId() {
        return mergeOrgId;
    }

    public String getMergeOrgNumber() {
        return MemberReader.findEntityMemberById(modelId, mergeOrgId).getNumber();
    }

    /** The merge org: id, number, long number. */
    public Tuple<Long, String, String> getEntity() {
        // Reads the member once, so the number and long number come from the same node.
        IDNumberTreeNode org = MemberReader.findEntityMemberById(modelId, mergeOrgId);
        return Tuple.create(mergeOrgId, org.getNumber(), org.getLongNumber());
    }

    /** Dimension number to dimension (id, number, fieldmapped, issysdimension). */
    public Map<String, DynamicObject> getAllDims() {
        // Returns the field itself, not a copy, so changes made by callers are seen by this
        // context and by the dimension checks.
        return allDims;
    }

    /** Org number to (id, change type) of the orgs effective under the merge org. */
    public Map<String, Pair<Long, String>> getSortedOrgByChangeType() {
        return sortedOrgByChangeType;
    }

    public boolean isExistsMyCompanyDim() {
        // False before init(), because allDims is still empty.
        return allDims.containsKey(PresetConstant.MYCOMPANY_DIM);
    }

    /** Whether the model has the data sort dimension. */
    public boolean isSpptdatasort() {
        return allDims.containsKey(PresetConstant.DATASORT_DIM);
    }
}
