package kd.fi.bcm.computing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** The rows of an extended data model a rule works on: conditions that all must hold. */
public class XDMScopeInfo extends ScopeInfo {

    private final List<XDMDimensionFilterItem> xdmFilters = new ArrayList<>();
    private String extendsmodelNumber;

    public XDMScopeInfo() {
        super(Collections.emptyList());
    }

    public XDMScopeInfo(Collection<XDMDimensionFilterItem> xdmFilters) {
        this();
        this.xdmFilters.addAll(xdmFilters);
    }

    public Collection<XDMDimensionFilterItem> getXdmFilters() {
        return xdmFilters;
    }

    public String getExtendsmodelNumber() {
        return extendsmodelNumber;
    }

    public void setExtendsmodelNumber(String extendsmodelNumber) {
        this.extendsmodelNumber = extendsmodelNumber;
    }

    /**
     * Adds the conditions of another scope of the model. A condition on a field of extendsNumbers is
     * kept as its own; one on a dimension joins the values of an existing condition with the same
     * dimension and operator.
     */
    public void XDMScope(String extendsmodelNumber, Set<String> extendsNumbers, XDMScopeInfo scope) {
        this.extendsmodelNumber = extendsmodelNumber;
        for (XDMDimensionFilterItem item : scope.getXdmFilters()) {
            XDMDimensionFilterItem same = extendsNumbers.contains(item.getName()) ? null : xdmFilters.stream()
                    .filter(f -> f.getName().equals(item.getName()) && f.getCondition().equals(item.getCondition()))
                    .findFirst().orElse(null);
            if (same == null) {
                xdmFilters.add(new XDMDimensionFilterItem(item.getName(), item.getCondition(), new ArrayList<>(item.getValues())));
            } else {
                Set<Object> values = new LinkedHashSet<>(same.getValues());
                values.addAll(item.getValues());
                same.setValues(new ArrayList<>(values));
            }
        }
    }

    /**
     * A new scope: these conditions and the negation of the other one's condition. The negation of
     * several conditions holds when any one fails, which conditions that all must hold cannot say,
     * so such a scope is refused.
     */
    public XDMScopeInfo except(XDMScopeInfo other) {
        if (other.getXdmFilters().size() != 1) {
            throw new IllegalArgumentException("cannot negate a scope of " + other.getXdmFilters().size() + " conditions");
        }
        XDMScopeInfo result = new XDMScopeInfo();
        for (XDMDimensionFilterItem item : xdmFilters) {
            result.xdmFilters.add(new XDMDimensionFilterItem(item.getName(), item.getCondition(), new ArrayList<>(item.getValues())));
        }
        result.setExtendsmodelNumber(extendsmodelNumber);
        for (XDMDimensionFilterItem item : other.getXdmFilters()) {
            result.xdmFilters.add(new XDMDimensionFilterItem(item.getName(), negate(item.getCondition()), item.getValues()));
        }
        return result;
    }

    private static String negate(String condition) {
        String[][] pairs = {{"in", "not in"}, {"like", "not like"}, {"=", "!="}, {">", "<="}, {"<", ">="},
                {"is null", "is not null"}};
        for (String[] p : pairs) {
            if (p[0].equals(condition)) {
                return p[1];
            }
            if (p[1].equals(condition)) {
                return p[0];
            }
        }
        throw new IllegalArgumentException("cannot negate condition " + condition);
    }
}
