package kd.fi.bcm.business.convert.query;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

/**
 * The rate table of one rate entity for a model, scenario, year and period; rates between two
 * currencies are read once and kept.
 */
public class RateSchema {

    public static final RateSchema EMPTY_RATE_SCHEMA = new RateSchema(BaseData.EMPTY_BASEDATA, SimpleVo.newOne("", 0L));

    private final BaseData baseData;
    private final SimpleVo rateEntity;
    /**
     * Keys take the form "src->tgt", so a rate from A to B is kept under "A->B". The concurrent
     * map allows puts and gets to run at the same time.
     */
    private final Map<String, RateModel> rates = new ConcurrentHashMap<>();

    public RateSchema(BaseData baseData, SimpleVo rateEntity) {
        this.baseData = baseData;
        this.rateEntity = rateEntity;
    }

    public RateSchema(BaseData baseData, IDNumberTreeNode rateEntity) {
        this(baseData, SimpleVo.newOne(rateEntity));
    }

    public BaseData getBaseData() {
        return baseData;
    }

    public SimpleVo getRateEntity() {
        return rateEntity;
    }

    public Long getRateSchemaId() {
        return rateEntity.id;
    }

    public void addSrc2TgtRate(String src, String tgt, RateModel rate) {
        rates.put(src + "->" + tgt, rate);
    }

    /** The rate from one currency to another, read on first use. */
    public RateModel getRateModelBySrcTgt(String src, String tgt) {
        // An identity check, so only the shared empty schema returns the empty rate model and is
        // never queried.
        if (this == EMPTY_RATE_SCHEMA) {
            return RateModel.EMPTY_RATE_MODEL;
        }
        RateModel rm = rates.get(src + "->" + tgt);
        // On a cache miss the rate is read through ExchangeQueryHelper. Nothing in this method
        // stores the result; only addSrc2TgtRate fills the map.
        return rm != null ? rm : ExchangeQueryHelper.getRateData(this, src, tgt);
    }
}
