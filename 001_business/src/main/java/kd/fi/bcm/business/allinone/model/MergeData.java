package kd.fi.bcm.business.allinone.model;

import kd.bos.dataentity.entity.DynamicObject;

/** The status rows of one organization (EC and parent currency) and the state they give. */
public class MergeData {

    private final DynamicObject ecData;
    private final DynamicObject pcData;
    private final McStatus mergeStatus;

    public MergeData(DynamicObject ecData, DynamicObject pcData) {
        this.ecData = ecData;
        this.pcData = pcData;
        // The state is read once here, and the strings are copied into McStatus. Later changes to
        // the rows do not change it.
        this.mergeStatus = new McStatus(ecData, pcData);
    }

    public DynamicObject getEcData() {
        return ecData;
    }

    public DynamicObject getPcData() {
        return pcData;
    }

    public McStatus getMergeStatus() {
        return mergeStatus;
    }
}
