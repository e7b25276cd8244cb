/*
 * Immutable holder for the inputs of one conversion job: base data, organisation, process, source
 * and target currency numbers, and the extended models to convert. Each getter returns the
 * reference it was given, so nothing is copied or checked on the way in or out.
 */
package kd.fi.bcm.business.convert.extend;

import java.util.List;

import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.BaseData;

/**
 * One conversion of extended data: an organisation's data of a process, from one currency to
 * another, for the given extended models.
 */
public class ExtConvertBaseUnit {

    private final BaseData baseData;
    private final SimpleVo org;
    private final String process;
    private final String orginCurrency;
    private final String targetCurrency;
    /**
     * Kept as passed. Any change the caller makes to this list later is visible through
     * getExtModels.
     */
    private final List<SimpleVo> extModels;

    public ExtConvertBaseUnit(BaseData baseData, SimpleVo org, String process, String orginCurrency, String targetCurrency, List<SimpleVo> extModels) {
        this.baseData = baseData;
        this.org = org;
        this.process = process;
        this.orginCurrency = orginCurrency;
        this.targetCurrency = targetCurrency;
        this.extModels = extModels;
    }

    public BaseData getBaseData() {
        return baseData;
    }

    public SimpleVo getOrg() {
        return org;
    }

    public String getProcess() {
        return process;
    }

    public String getOrginCurrency() {
        return orginCurrency;
    }

    public String getTargetCurrency() {
        return targetCurrency;
    }

    public List<SimpleVo> getExtModels() {
        return extModels;
    }
}
