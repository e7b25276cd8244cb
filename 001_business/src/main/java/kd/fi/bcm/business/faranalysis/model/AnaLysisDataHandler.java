/*
 * Holds a module linkage value together with a main parameter map and an optional extra parameter
 * map, so they travel as one object. The two-argument constructor leaves additionParam null, and
 * no setter exists for it, so only the three-argument constructor can fill it. Getters hand back
 * the maps exactly as stored.
 */
package kd.fi.bcm.business.faranalysis.model;

import java.util.Map;

import kd.fi.bcm.business.faranalysis.enums.MoudleLinkageEnum;

public class AnaLysisDataHandler {

    private MoudleLinkageEnum linkageEnum;
    private Map<String, String> param;
    private Map<String, String> additionParam;

    public AnaLysisDataHandler(MoudleLinkageEnum linkageEnum, Map<String, String> param){
        this.linkageEnum = linkageEnum;
        this.param = param;
    }

    public AnaLysisDataHandler(MoudleLinkageEnum linkageEnum, Map<String, String> param, Map<String, String> additionParam){
        this.linkageEnum = linkageEnum;
        this.param = param;
        this.additionParam = additionParam;
    }

    public MoudleLinkageEnum getLinkageEnum() {
        return linkageEnum;
    }

    public void setLinkageEnum(MoudleLinkageEnum linkageEnum) {
        this.linkageEnum = linkageEnum;
    }

    public Map<String, String> getParam() {
        return param;
    }

    public void setParam(Map<String, String> param) {
        this.param = param;
    }

    public Map<String, String> getAdditionParam() {
        return additionParam;
    }

}
