/*
 * Static helpers shared by the integration code. They derive keys and assist-item sets from mapped
 * rows and the context, resolve the source org through a SingleMapModel, read model dimensions and
 * rate orgs, clear cube cells, and find orgs by merge flow status. META_KEYS separates
 * ledger-description source keys from assist items in all three assist-set helpers, and
 * getAsstInAll then unions those sets.
 */
package kd.fi.bcm.business.integrationnew.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;

/**
 * Shared steps of integrations.
 */
public class IntegrationUtil {

    /** Source keys that describe the ledger query rather than assist items. */
    private static final Set<String> META_KEYS = new HashSet<>(Arrays.asList("AccountView", "ChangeType", "AccountBookType",
            "AccountTable", "OrgView", "ReClassParam", "Currency"));
    private static final String SPLIT = "@";

    private IntegrationUtil() {
    }

    /** Book type, account table, org view and reclass of a mapped row, joined with "@" ("null" when missing). */
    public static String getMappedKey(MappedRow row) {
        // For book type B1 and account table T1 with no org view or reclass item, the key is
        // "B1@T1@null@null". Items merged from several members keep their commas inside one slot.
        return String.join(SPLIT, number(row, "AccountBookType"), number(row, "AccountTable"), number(row, "OrgView"), number(row, "ReClassParam"));
    }

    private static String number(MappedRow row, String key) {
        MappedSourceItem item = row.getSrcMapped().get(key);
        // A missing item and an item with a null number both become the literal "null", so they
        // give the same key.
        return item == null || item.getNumber() == null ? "null" : item.getNumber();
    }

    /** Assist items mapped on their own (single mappings). */
    public static Set<String> getAsstInSingle(IIntegrateContext ctx) {
        Set<String> result = new HashSet<>(8);
        // Reads every base entry of the run's scheme. An entry counts when the mapped relation
        // holds a single-dimension relation for its id and its number is not a ledger-description
        // key.
        for (DynamicObject base : QueryServiceHelper.query("bcm_isbaseentlist", "id,number", new QFilter("scheme", "=", ctx.getSchema().p1).toArray())) {
            if (ctx.getMappedRelation().getSingeDimRelationByDimId(base.getLong("id")) != null && !META_KEYS.contains(base.getString("number"))) {
                result.add(base.getString("number"));
            }
        }
        return result;
    }

    /** Assist items that have source default values. */
    public static Set<String> getAsstInSrcDef(IIntegrateContext ctx) {
        // Takes the dimension number of each source default value; duplicates collapse in the set.
        return ctx.getSourceDefaultValsMap().values().stream().map(d -> d.getDimItem().getNumber())
                .filter(n -> !META_KEYS.contains(n)).collect(Collectors.toSet());
    }

    /** Assist items a combined mapping row names. */
    public static Set<String> getAsstInCombo(MappedRow row) {
        // The keys come straight from the row's source map, so these are source dimension keys and
        // not target dimension numbers.
        return row.getSrcMapped().keySet().stream().filter(k -> !META_KEYS.contains(k)).collect(Collectors.toSet());
    }

    @SafeVarargs
    public static Set<String> getAsstInAll(Set<String>... sets) {
        // Merges the sets in argument order into a new set, leaving every argument unchanged; with
        // no arguments the result is empty.
        Set<String> result = new HashSet<>(16);
        for (Set<String> set : sets) {
            result.addAll(set);
        }
        return result;
    }

    /** The source org the run's org is mapped from: orgid, orgnumber and its assist items (comassist, none here). */
    public static Map<String, Object> getSrcOrgProfitCenter(IIntegrateContext ctx, SingleMapModel model) {
        // The run's org number is first looked up as a target Entity member.
        Pair<Long, String> src = model.getSrc("Entity", ctx.getOrg().p2);
        if (src == null) {
            // Failing that, a "*" mapping makes the org map to itself, with id 0 unless the
            // bos_org lookup below finds the number.
            src = model.getSrc("Entity", "*") == null ? null : Pair.onePair(0L, ctx.getOrg().p2);
        }
        Map<String, Object> result = new HashMap<>(4);
        if (src != null) {
            DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id,number", new QFilter("number", "=", src.p2).toArray());
            // The id from bos_org is used when an org with that number exists; otherwise the
            // mapped pair's id is kept.
            result.put("orgid", org == null ? src.p1 : Long.valueOf(org.getLong("id")));
            result.put("orgnumber", src.p2);
        }
        // comassist is always present with a null value, while orgid and orgnumber are absent when
        // neither mapping exists.
        result.put("comassist", null);
        return result;
    }

    /** Orgs of the model that keep exchange rates. */
    public static List<Long> getRateOrgIdList(Long modelId) {
        QFilter qf = new QFilter("model", "=", modelId).and("isexchangerate", "=", true);
        // Returns the ids in query order, or an empty list when the model has no such org.
        return QueryServiceHelper.query("bcm_entitymembertree", "id", qf.toArray()).stream().map(e -> e.getLong("id")).collect(Collectors.toList());
    }

    /** The dimension (id, number, memberform) of the model with the number. */
    public static DynamicObject getDimPair(Long modelId, String dimNumber) {
        // Returns null when the model has no dimension with that number.
        return QueryServiceHelper.queryOne("bcm_dimension", "id,number,memberform", new QFilter("model", "=", modelId).and("number", "=", dimNumber).toArray());
    }

    /** Empties the cube's cells on the given members of each dimension. */
    public static void clearOlapData(String cube, Map<String, Set<String>> dimMembers) {
        String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
        // The key set fixes one column order, shared by the query, the save info and each cell
        // key.
        String[] dims = dimMembers.keySet().toArray(new String[0]);
        SQLBuilder sql = new SQLBuilder(cube);
        sql.addSelectField(dims);
        dimMembers.forEach((dim, members) -> sql.addFilter(dim, members.toArray(new String[0])));
        sql.addMeasures(measure);
        MDResultSet rs = OlapServiceHelper.queryData(sql);
        // When no cell matches, nothing is saved.
        if (rs == null || rs.isEmpty()) {
            return;
        }
        SaveCommandInfo info = new SaveCommandInfo();
        info.setMeasures(new String[]{measure});
        info.addDimensions(dims);
        CellSet cells = new CellSet(dims, new String[]{measure});
        cells.setFromQuery(false);
        while (rs.next()) {
            String[] key = new String[dims.length];
            for (int i = 0; i < dims.length; i++) {
                key[i] = rs.getRow().getString(dims[i]);
            }
            // Each tuple found is written back with a null money value, so only cells that
            // currently exist are touched.
            cells.set(key, measure, null);
        }
        OlapServiceHelper.saveData(info, cells, cube);
    }

    /** Of the orgs, those whose entity-currency data is submitted in the merge flow. */
    public static Set<Long> getMergeECFlowstatusOfOrgs(Long modelId, Long sceneId, Long yearId, Long periodId, Long[] orgIds) {
        // Maps org number back to id, since the status table is filtered and answered by org
        // number.
        Map<String, Long> byNumber = new HashMap<>(orgIds.length);
        QueryServiceHelper.query("bcm_entitymembertree", "id,number", new QFilter("id", "in", orgIds).toArray())
                .forEach(e -> byNumber.put(e.getString("number"), e.getLong("id")));
        // Keeps status rows of the given model, scenario, year and period whose flow status is
        // neither empty nor "A".
        QFilter qf = new QFilter("model", "=", modelId).and("scenario", "=", sceneId).and("year", "=", yearId).and("period", "=", periodId)
                .and("orgnumber", "in", byNumber.keySet()).and("currencynumber", "=", "EC").and("flowstatus", "not in", new String[]{"", "A"});
        // An org with several such rows appears once. Only ids found in the entity tree can be
        // returned, because the number filter is built from it.
        return QueryServiceHelper.query("bcm_mergecontrolstatus", "orgnumber", qf.toArray()).stream()
                .map(e -> byNumber.get(e.getString("orgnumber"))).collect(Collectors.toSet());
    }
}
