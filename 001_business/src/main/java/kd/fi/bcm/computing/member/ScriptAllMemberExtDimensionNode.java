package kd.fi.bcm.computing.member;

/** A whole extended data model as a rule script names it. */
public class ScriptAllMemberExtDimensionNode {

    /**
     * Both values are fixed at construction; there are no setters.
     */
    private final long datamodelId;
    private final String datamodelNum;

    public ScriptAllMemberExtDimensionNode(long datamodelId, String datamodelNum) {
        this.datamodelId = datamodelId;
        this.datamodelNum = datamodelNum;
    }

    public long getDatamodelId() {
        return datamodelId;
    }

    public String getDatamodelNum() {
        return datamodelNum;
    }
}
