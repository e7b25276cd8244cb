package kd.fi.bcm.business.formula.param;

import java.util.ArrayList;

/**
 * The parameters of one formula call, in call order.
 */
public class ParamList extends ArrayList<ParamItem> {

    private static final long serialVersionUID = 1L;

    public ParamList copy() {
        ParamList list = new ParamList();
        // Each copy item wraps the same parameter object. fixParam on a copy leaves the original
        // alone, but nested formulas are shared.
        forEach(p -> list.add(new ParamItem(p.getParam())));
        return list;
    }
}
