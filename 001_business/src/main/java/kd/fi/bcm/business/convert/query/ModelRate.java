/*
 * Caches the exchange-rate settings of one model, scenario, year and period (held in BaseData), so
 * each organisation's rate schema and auto-convert flag are queried at most once per instance. Two
 * concurrent maps cooperate: one maps an organisation id to a pair of auto-convert flag and rate
 * schema id, the other maps a schema id to its built RateSchema. Every lookup first tries the
 * organisation map; on a miss it calls ExchangeQueryHelper.queryOrgRate, stores the pair, resolves
 * the schema id to an entity-tree node and stores a new RateSchema under that id. The add methods
 * let callers preload both maps directly, and instances compare equal when their BaseData is
 * equal.
 */
package kd.fi.bcm.business.convert.query;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 模型下汇率设置
 */
public class ModelRate {
    /**
     * Constant text placed in front of the model, scenario, year and period numbers when the hash
     * code is built.
     */
    private static String PREFIX = "modelRate";
    /**
     * Context for every query made here; package-private, so classes in the same package can read
     * it directly.
     */
    BaseData baseData;
    /**
     * orgId to (是否自动折算, rateSchemaId)
     */
    private Map<Long, Pair<Boolean, Long>> orgId2rateScema = new ConcurrentHashMap<>(16);

    /**
     * rateschemaId to rateSchemaObj
     */
    private Map<Long, RateSchema> rateSchemas = new ConcurrentHashMap<>(16);

    public ModelRate(BaseData baseData) {
        this.baseData = baseData;
    }

    /**
     * The number is resolved to an entity node within the model. On a cache hit, the schema comes
     * from rateSchemas by the cached schema id, so a pair added through addOrgId2RateId with no
     * matching schema gives null here.
     */
    public RateSchema getRateSchemaByOrgNum(String orgNum){
        String modelNum = MemberReader.findModelNumberById(baseData.getModel().id);
        IDNumberTreeNode enode = MemberReader.findEntityMemberByNum(modelNum,orgNum);
        //若单位下有设置取自己的，没有取向上的第一个
        Pair<Boolean, Long> rate = orgId2rateScema.get(enode.getId());
        if (rate != null) {
            return rateSchemas.get(rate.p2);
        }
        // Cache miss: the query result goes into the organisation map before the schema is built,
        // so later calls for this organisation skip the query.
        Pair<Boolean, Long> data = ExchangeQueryHelper.queryOrgRate(baseData, SimpleVo.newOne(enode));
        orgId2rateScema.put(enode.getId(), data);
        // The schema id is looked up as an entity member to get the node the RateSchema is built
        // from; an existing schema under the same id is replaced.
        IDNumberTreeNode rateNode = MemberReader.findEntityMemberById(baseData.getModel().id,data.p2);
        RateSchema rateSchema = new RateSchema(baseData, SimpleVo.newOne(rateNode));
        rateSchemas.put(data.p2, rateSchema);
        return rateSchemas.get(data.p2);
    }

    /**
     * Resolves the id to its entity node in the model and hands it on, so the guards and cache of
     * getAutoConvertByOrg apply.
     */
    public Boolean getAutoConvertByOrgId(Long orgId) {
        String modelNum = MemberReader.findModelNumberById(baseData.getModel().id);
        IDNumberTreeNode enode = MemberReader.findEntityMemberById(modelNum, orgId);

        return getAutoConvertByOrg(SimpleVo.newOne(enode));
    }

    public Boolean getAutoConvertByOrgNum(String orgNum) {
        String modelNum = MemberReader.findModelNumberById(baseData.getModel().id);
        IDNumberTreeNode enode = MemberReader.findEntityMemberByNum(modelNum, orgNum);

        return getAutoConvertByOrg(SimpleVo.newOne(enode));
    }

    /**
     * Returns false for a null organisation, an id of 0, or a missing or empty BaseData. A cache
     * hit returns the flag without touching the schema map.
     */
    public Boolean getAutoConvertByOrg(SimpleVo curorg) {
        if (curorg == null || curorg.id == 0 || baseData == null || baseData == BaseData.EMPTY_BASEDATA) {
            return false;
        }
        //若单位下有设置取自己的，没有取向上的第一个
        Pair<Boolean, Long> data = orgId2rateScema.get(curorg.id);
        if (data != null) {
            return data.p1;
        }

        // On a miss the schema is built and cached here too, so a later schema lookup for the same
        // organisation is a cache hit.
        data = ExchangeQueryHelper.queryOrgRate(baseData, curorg);
        orgId2rateScema.put(curorg.id, data);
        IDNumberTreeNode rateNode = MemberReader.findEntityMemberById(baseData.getModel().id,data.p2);
        RateSchema rateSchema = new RateSchema(baseData, SimpleVo.newOne(rateNode));
        rateSchemas.put(data.p2, rateSchema);
        return data.p1;
    }

    /**
     * An id of 0 or a missing BaseData gives the empty-schema sentinel rather than null; otherwise
     * the steps match getRateSchemaByOrgNum, with lookup by id.
     */
    public RateSchema getRateSchemaByOrgId(Long orgId){
        if (orgId == 0 || baseData == null || baseData == BaseData.EMPTY_BASEDATA) {
            return RateSchema.EMPTY_RATE_SCHEMA;
        }
        String modelNum = MemberReader.findModelNumberById(baseData.getModel().id);
        IDNumberTreeNode enode = MemberReader.findEntityMemberById(modelNum, orgId);
        //若单位下有设置取自己的，没有取向上的第一个
        Pair<Boolean, Long> rate = orgId2rateScema.get(enode.getId());
        if (rate != null) {
            return rateSchemas.get(rate.p2);
        }
        Pair<Boolean, Long> data = ExchangeQueryHelper.queryOrgRate(baseData, SimpleVo.newOne(enode));
        orgId2rateScema.put(enode.getId(), data);
        IDNumberTreeNode rateNode = MemberReader.findEntityMemberById(baseData.getModel().id,data.p2);
        RateSchema rateSchema = new RateSchema(baseData, SimpleVo.newOne(rateNode));
        rateSchemas.put(data.p2, rateSchema);
        return rateSchemas.get(data.p2);
    }
    

    /**
     * 根据单位获取汇率方案
     */
    public RateSchema getRateSchema(Long orgId) {
        return getRateSchemaByOrgId(orgId);
    }

    public Boolean getAutoCounvert(Long orgId) {
        return getAutoConvertByOrgId(orgId);
    }

    /**
     * 汇率方案下的单位到方案映射
     */
    public Map<Long, RateSchema> getorgId2Schemas() {
        // Snapshot copy; an organisation whose schema id has no entry in rateSchemas maps to null.
        Map<Long, RateSchema> org2Schema = new HashMap<>(orgId2rateScema.size());
        orgId2rateScema.forEach((k, v) -> {
            org2Schema.put(k, rateSchemas.get(v.p2));
        });
        return org2Schema;
    }

    /**
     * Fills both maps, so this organisation never triggers a query.
     */
    public void addOrg2RateSchema(SimpleVo org, Boolean isAutoConvert, RateSchema schema) {
        orgId2rateScema.put(org.id, new Pair<>(isAutoConvert, schema.getRateSchemaId()));
        rateSchemas.put(schema.getRateSchemaId(), schema);
    }

    /**
     * Records only the pair; the schema must be added separately or schema lookups for this
     * organisation return null.
     */
    public void addOrgId2RateId(Long orgId, Boolean isAutoConvert, Long schemaId) {
        orgId2rateScema.put(orgId, new Pair<>(isAutoConvert, schemaId));
    }

    public void addRateSchemas(Collection<RateSchema> datas) {
        // Keyed by each schema's rate entity id. Collectors.toMap throws IllegalStateException if
        // two schemas share that id.
        Map<Long, RateSchema> schemaMap = datas.stream().collect(Collectors.toMap(s -> s.getRateEntity().id, s -> s));
        rateSchemas.putAll(schemaMap);
    }

    public void addRateSchemas(RateSchema data) {
        rateSchemas.put(data.getRateSchemaId(), data);
    }

    public BaseData getBaseData() {
        return baseData;
    }


    @Override
    public int hashCode() {
        // Built from the model, scenario, year and period numbers of the BaseData.
        return Objects.hashCode(PREFIX + baseData.getModel().number + baseData.getScene().number + baseData.getYear().number + baseData.getPeriod().number);
    }


    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ModelRate) {
            ModelRate other = (ModelRate) obj;
            BaseData data = other.getBaseData();
            return Objects.equals(this.getBaseData(), data);
        }

        // Any object that is not a ModelRate falls back to identity equality.
        return super.equals(obj);
    }
}
