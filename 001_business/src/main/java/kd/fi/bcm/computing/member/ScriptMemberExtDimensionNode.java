package kd.fi.bcm.computing.member;

/** A field (member) of an extended data model as a rule script names it; scripts key it by number. */
public class ScriptMemberExtDimensionNode {

    /**
     * Holds only the id, fixed at construction.
     */
    private final long id;

    public ScriptMemberExtDimensionNode(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
