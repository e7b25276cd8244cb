/*
 * Represents a formula that another application's service computes, handing it the parameters as
 * plain strings.
 */
package kd.fi.bcm.business.formula.model.external;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.formula.model.AbstractFormula;
import kd.fi.bcm.business.formula.param.ParamItem;

/**
 * A formula computed by another application's formula service (e.g. acct).
 */
public class ExternalFormula extends AbstractFormula implements IFormatParam {

    private Integer floatParamIndex;

    /**
     * Each parameter's text form in call order: string literals lose their quotes, a nested
     * formula gives its value, null gives empty text.
     */
    @Override
    public List<Object> formatParam() {
        List<Object> params = new ArrayList<>(getParamList().size());
        for (ParamItem item : getParamList()) {
            params.add(item.toString());
        }
        return params;
    }


    public void setFloatParamIndex(Integer floatParamIndex) {
        this.floatParamIndex = floatParamIndex;
    }
}
