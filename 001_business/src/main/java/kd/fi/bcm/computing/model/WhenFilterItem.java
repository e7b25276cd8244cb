package kd.fi.bcm.computing.model;

import java.util.ArrayList;
import java.util.List;

/** The conditions of one when(...) argument of a copy between extended data models. */
public class WhenFilterItem {

    /**
     * Field name of the condition that addATNormal adds.
     */
    private static final String AUDIT_TRAIL = "AuditTrail";

    private final List<NormalFilterItem> normals = new ArrayList<>();
    private final List<SpecialFilterItem> specials = new ArrayList<>();

    /**
     * getNormals and getSpecials return the live lists, so additions made through them count too.
     */
    public List<NormalFilterItem> getNormals() {
        return normals;
    }

    public List<SpecialFilterItem> getSpecials() {
        return specials;
    }

    public void addNormal(NormalFilterItem item) {
        normals.add(item);
    }

    public void addSpecial(SpecialFilterItem item) {
        specials.add(item);
    }

    /** Adds the condition audit trail = atCode. */
    public void addATNormal(String atCode) {
        NormalFilterItem item = new NormalFilterItem(AUDIT_TRAIL, "=");
        // An = condition carries its operand in value, not in values.
        item.setValue(atCode);
        normals.add(item);
    }
}
