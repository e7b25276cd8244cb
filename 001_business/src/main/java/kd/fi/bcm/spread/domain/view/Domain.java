package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/** The members a report fixes for a set of dimensions (page or view point). */
public class Domain implements Serializable {

    private List<IDimMember> allMembers = new ArrayList<>();

    public List<IDimMember> getAllMembers() {
        return allMembers;
    }

    public void setAllMembers(List<DimMember> allMembers) {
        // Copied, so later changes to the given list do not reach the domain.
        this.allMembers = new ArrayList<>(allMembers);
    }

    /** The dimensions of the members, each once. */
    public List<IDimension> getDimensions() {
        List<IDimension> dims = new ArrayList<>();
        for (IDimMember m : allMembers) {
            // Dimensions count as the same by number; the first member's dimension object is kept
            // and order follows the members.
            if (dims.stream().noneMatch(d -> d.getNumber().equals(m.getDimension().getNumber()))) {
                dims.add(m.getDimension());
            }
        }
        return dims;
    }
}
