/*
 * Answers small questions about a model: ids and numbers of members, the year and period numbers,
 * and the dimension short numbers in their order. It also returns a scenario's periods and each
 * organisation's currency, read through the member cache. The last methods stamp new member rows
 * with an id and audit data. setIfPresent writes only the fields the row's entity actually has.
 */
package kd.fi.bcm.business.dimension.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * Lookups over a model's dimensions and members.
 */
public class DimensionServiceHelper {

    /** Id of the row of an entity with the number in the model; 0 when none. */
    public static long getIdByNum(String entity, Long modelId, String number) {
        // queryOne returns null when no row matches, which is mapped to 0 below, so callers must
        // treat 0 as "not found".
        DynamicObject dy = QueryServiceHelper.queryOne(entity, "id", new QFilter[]{new QFilter("model", "=", modelId).and("number", "=", number)});
        return dy == null ? 0L : dy.getLong("id");
    }

    /** The model's year members' ids, in order. */
    public static List<Long> getYearIdsByModel(Long modelId) {
        List<Long> ids = new ArrayList<>();
        // Sorted by number, so for years with numbers such as "FY2023" and "FY2024" the list runs
        // from early to late.
        QueryServiceHelper.query("bcm_fymembertree", "id", new QFilter[]{new QFilter("model", "=", modelId)}, "number").forEach(d -> ids.add(d.getLong("id")));
        return ids;
    }

    public static List<String> getAllYear(Long modelId) {
        return numbers("bcm_fymembertree", modelId);
    }

    public static List<String> getAllPeriod(Long modelId) {
        return numbers("bcm_periodmembertree", modelId);
    }

    /**
     * Shared by getAllYear and getAllPeriod; the numbers come back sorted by number.
     */
    private static List<String> numbers(String entity, Long modelId) {
        List<String> list = new ArrayList<>();
        QueryServiceHelper.query(entity, "number", new QFilter[]{new QFilter("model", "=", modelId)}, "number").forEach(d -> list.add(d.getString("number")));
        return list;
    }

    /** The model's dimensions: number to short number. */
    public static Map<String, String> getDimensionNumMapped(Long modelId) {
        // A LinkedHashMap keeps the dseq order of the query in the returned map.
        Map<String, String> map = new LinkedHashMap<>();
        QueryServiceHelper.query("bcm_dimension", "number,shortnumber", new QFilter[]{new QFilter("model", "=", modelId)}, "dseq")
                .forEach(d -> map.put(d.getString("number"), d.getString("shortnumber")));
        return map;
    }

    /** The periods a scenario covers (rows with fbasedataid). */
    public static DynamicObjectCollection getScenePeriod(Long modelId, Long sceneId) {
        // Loads only the model and sceneperiod fields of the scenario.
        DynamicObject scene = BusinessDataServiceHelper.loadSingle(sceneId, "bcm_scenemembertree", "model,sceneperiod");
        // Returns null both when the scenario is missing and when it belongs to another model.
        // modelId is unboxed for the comparison, so it must not be null.
        return scene == null || scene.getLong("model") != modelId ? null : scene.getDynamicObjectCollection("sceneperiod");
    }

    /** Each organisation's currency (id, number). */
    public static Map<Long, Pair<Long, String>> getCurrencyDynaByOrgIds(Long modelId, Long[] orgIds) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        // Sized for one entry per organisation. If an id appears twice, the second lookup
        // overwrites the first.
        Map<Long, Pair<Long, String>> map = new HashMap<>(orgIds.length);
        for (Long orgId : orgIds) {
            // Both lookups go through the member cache rather than the database: first the
            // organisation node, then the currency node by the organisation's currency number
            // within the model.
            IDNumberTreeNode org = MemberReader.findEntityMemberById(modelId, orgId);
            IDNumberTreeNode cur = MemberReader.findCurrencyMemberByNum(modelNum, org.getCurrency());
            map.put(orgId, Pair.onePair(cur.getId(), cur.getNumber()));
        }
        return map;
    }

    public static String getDimMembEntityNumByDimNum(String dimNumber) {
        return DimEntityNumEnum.getEntieyNumByNumber(dimNumber);
    }

    /** Whether the model uses the "CM02" consolidation setting. */
    public static boolean isCM02Model(long modelId) {
        return ConfigServiceHelper.getBoolParam(modelId, "CM02");
    }

    public static boolean existsMyCompanyDim(Long modelId) {
        return MemberReader.isExistDimension(MemberReader.findModelNumberById(modelId), DimTypesEnum.MYCOMPANY.getNumber());
    }

    /** A member (id, number, name) of an entity by number. */
    public static DynamicObject queryMemberNameByNumber(String entity, long modelId, String number) {
        return QueryServiceHelper.queryOne(entity, "id,number,name", new QFilter[]{new QFilter("model", "=", modelId).and("number", "=", number)});
    }

    /** The number of a member given by id or object. */
    public static String getMemberNumber(String entity, Object member) {
        // A member passed as a loaded object yields its number without a query.
        if (member instanceof DynamicObject) {
            return ((DynamicObject) member).getString("number");
        }
        // A null member gives null. Any other value is treated as an id; when no row has that id,
        // the result is also null.
        DynamicObject dy = member == null ? null : QueryServiceHelper.queryOne(entity, "number", new QFilter[]{new QFilter("id", "=", member)});
        return dy == null ? null : dy.getString("number");
    }

    /** Gives a new member row its id and creation data. */
    public static void initDimensionDyObject(DynamicObject member) {
        // Always gives the row a new id, replacing any id it already had.
        member.set("id", ID.genLongId());
        // The creator and modifier get the same current user. Each audit field is written only
        // when the row's entity defines it, so rows without audit fields still pass.
        setIfPresent(member, "creator", RequestContext.get().getCurrUserId());
        // now() is called separately for the creation and modification times, so the two values
        // can differ slightly.
        setIfPresent(member, "createtime", TimeServiceHelper.now());
        setIfPresent(member, "modifier", RequestContext.get().getCurrUserId());
        setIfPresent(member, "modifytime", TimeServiceHelper.now());
    }

    /** As {@link #initDimensionDyObject}, also recording the creating organisation. */
    public static void initDimensionDyObjectWithOrg(DynamicObject member) {
        // The base stamping runs first; the creating organisation is then added if the entity has
        // that field.
        initDimensionDyObject(member);
        setIfPresent(member, "createorg", RequestContext.get().getOrgId());
    }

    private static void setIfPresent(DynamicObject dy, String prop, Object value) {
        if (dy.containsProperty(prop)) {
            dy.set(prop, value);
        }
    }
}
