/*
 * Reads and creates the status rows in bcm_mergecontrolstatus, keyed by model, scenario, year,
 * period and org number, where each org has an "EC" row and a second row stored under "PC" or
 * under a given currency number. loadRows fetches all rows for a set of org numbers in one query
 * and indexes them by "orgnumber|currencynumber". batchGetMcStatus first turns org ids into
 * numbers through MemberReader and then pairs each org's two rows into a McStatus. getOrInitMcData
 * works on one org: it builds and saves any missing rows through newRow and wraps both in
 * MergeData.
 */
package kd.fi.bcm.business.mergecontrol;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * The merge status rows (bcm_mergecontrolstatus) of organizations: one row in the entity currency
 * (currencynumber "EC") and one in the parent or a conversion target currency ("PC" or that
 * currency's number).
 */
public class MergeStatusService {

    private static final String ENTITY = "bcm_mergecontrolstatus";
    private static final String FIELDS = "id,model,scenario,year,period,orgnumber,currencynumber,calculatestatus,"
            + "flowstatus,archivestatus,checkstatus,progressid,begintime,endtime";
    private static final String EC = "EC";
    private static final String PC = "PC";
    /**
     * One shared instance; the class keeps no state of its own, so every call depends only on its
     * arguments and the stored rows.
     */
    private static final MergeStatusService INSTANCE = new MergeStatusService();

    public static MergeStatusService getInstance() {
        return INSTANCE;
    }

    /** The state of every given organization; currencyNumber null reads the "PC" row. */
    public Map<Long, McStatus> batchGetMcStatus(long modelId, long scenarioId, long yearId, long periodId,
            Collection<Long> orgIds, String currencyNumber) {
        // Maps org id to org number so the query can filter on orgnumber and the result can still
        // be keyed by id.
        Map<Long, String> numbers = new HashMap<>(orgIds.size());
        orgIds.forEach(id -> numbers.put(id, MemberReader.findEntityMemberById(modelId, id).getNumber()));
        Map<String, DynamicObject> rows = loadRows(modelId, scenarioId, yearId, periodId, numbers.values());
        // A null currency selects the "PC" row; any other value selects the row stored under that
        // currency number.
        String pc = currencyNumber == null ? PC : currencyNumber;
        Map<Long, McStatus> result = new HashMap<>(orgIds.size());
        // A missing row reaches McStatus as null: for org "A01" with a null currency the lookups
        // are "A01|EC" and "A01|PC", and either can be absent.
        numbers.forEach((id, number) -> result.put(id, new McStatus(rows.get(number + '|' + EC), rows.get(number + '|' + pc))));
        return result;
    }

    /**
     * The status rows of an organization, creating the missing ones: the EC row always, the parent
     * currency row when a target currency is given or the parent's currency differs from its own.
     */
    public MergeData getOrInitMcData(Long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId,
            String currencyNumber) {
        IDNumberTreeNode org = MemberReader.findEntityMemberById(modelId, orgId);
        Map<String, DynamicObject> rows = loadRows(modelId, scenarioId, yearId, periodId,
                java.util.Collections.singleton(org.getNumber()));
        String pc = currencyNumber == null ? PC : currencyNumber;
        DynamicObject ecData = rows.get(org.getNumber() + '|' + EC);
        DynamicObject pcData = rows.get(org.getNumber() + '|' + pc);
        // A missing EC row is always created, and newRow saves it at once.
        if (ecData == null) {
            ecData = newRow(modelId, scenarioId, yearId, periodId, org.getNumber(), EC);
        }
        String parentCurrency = org.getParent().getCurrency();
        // The second row is created only when a currency was passed or the parent's currency
        // differs from the org's. For example, with a null currency, an org in CNY and a parent in
        // USD, a "PC" row is saved. If the parent currency is null or equal, pcData stays null in
        // MergeData.
        if (pcData == null && (currencyNumber != null
                || (parentCurrency != null && !parentCurrency.equals(org.getCurrency())))) {
            pcData = newRow(modelId, scenarioId, yearId, periodId, org.getNumber(), pc);
        }
        return new MergeData(ecData, pcData);
    }

    private static Map<String, DynamicObject> loadRows(long modelId, long scenarioId, long yearId, long periodId,
            Collection<String> orgNumbers) {
        QFilter qf = new QFilter("model", "=", modelId).and("scenario", "=", scenarioId).and("year", "=", yearId)
                .and("period", "=", periodId).and("orgnumber", "in", orgNumbers);
        // Sized for two rows per org, the EC row and the second row.
        Map<String, DynamicObject> rows = new HashMap<>(orgNumbers.size() * 2);
        for (DynamicObject row : BusinessDataServiceHelper.load(ENTITY, FIELDS, qf.toArray())) {
            // If two rows share an org number and currency, the later one replaces the earlier in
            // the map.
            rows.put(row.getString("orgnumber") + '|' + row.getString("currencynumber"), row);
        }
        return rows;
    }

    private static DynamicObject newRow(long modelId, long scenarioId, long yearId, long periodId, String orgNumber,
            String currencyNumber) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        row.set("model", modelId);
        row.set("scenario", scenarioId);
        row.set("year", yearId);
        row.set("period", periodId);
        row.set("orgnumber", orgNumber);
        row.set("currencynumber", currencyNumber);
        // New rows start with calculatestatus and flowstatus "A" and archivestatus "0".
        // OlapDataVerifyServiceHelper treats only archivestatus "1" as archived.
        row.set("calculatestatus", "A");
        row.set("flowstatus", "A");
        row.set("archivestatus", "0");
        // Saved immediately, so the rows persist even if the caller discards the returned
        // MergeData.
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row;
    }
}
