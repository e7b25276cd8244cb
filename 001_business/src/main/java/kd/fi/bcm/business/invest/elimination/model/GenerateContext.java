package kd.fi.bcm.business.invest.elimination.model;

import java.io.Serializable;
import java.util.Map;
import kd.fi.bcm.common.Pair;

public class GenerateContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private Pair<Long,String> detailEntity;
    private Pair<Long,String> detailEntityCurrency;
    private Map<String,Long> investCompanyMap;

    public Pair<Long,String> getDetailEntity() {
        return detailEntity;
    }

    public void setDetailEntity(Pair<Long,String> detailEntity) {
        this.detailEntity = detailEntity;
    }

    public Pair<Long,String> getDetailEntityCurrency() {
        return detailEntityCurrency;
    }

    public void setDetailEntityCurrency(Pair<Long,String> detailEntityCurrency) {
        this.detailEntityCurrency = detailEntityCurrency;
    }

    public Map<String,Long> getInvestCompanyMap() {
        return investCompanyMap;
    }

    public void setInvestCompanyMap(Map<String,Long> investCompanyMap) {
        this.investCompanyMap = investCompanyMap;
    }
}
