package kd.fi.bcm.business.formula.model;

import java.util.Map;
import java.util.stream.Collectors;

import kd.fi.bcm.business.formula.param.ParamList;

/**
 * Common state of a parsed formula call: its name, the code it is known by in the rewritten
 * expression, its parameters, and the value or error a calculator fills in.
 */
public abstract class AbstractFormula implements IFormula {

    private String name;
    private String uuid;
    private ParamList paramList = new ParamList();
    private Object value;
    private Exception exception;
    private String logMsg;

    public void init(String name, String uuid, ParamList paramList) {
        this.name = name;
        this.uuid = uuid;
        this.paramList = paramList;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    @Override
    public ParamList getParamList() {
        return paramList;
    }

    @Override
    public Object getValue() {
        // The error wins. Once an exception is set, this returns it, even after a later setValue
        // with a plain value.
        return exception != null ? exception : value;
    }

    @Override
    public void setValue(Object value) {
        // An Exception passed as a value is stored as the error, so failures can come back through
        // the same result map. setValue(null) clears the value but not the error.
        if (value instanceof Exception) {
            this.exception = (Exception) value;
        } else {
            this.value = value;
        }
    }

    @Override
    public boolean hasException() {
        return exception != null;
    }

    @Override
    public Exception getException() {
        return exception;
    }

    @Override
    public void setException(Exception e) {
        this.exception = e;
    }

    @Override
    public String getExceptionMsg() {
        return exception == null ? null : String.format("%s:%s", this, exception.getMessage());
    }

    @Override
    public String getLogMsg() {
        return logMsg;
    }

    @Override
    public void setLogMsg(String logMsg) {
        this.logMsg = logMsg;
    }

    /** Key the calculators group and fill results by; the formula text unless a type narrows it. */
    public String getKey() {
        // toString gives the name and parameters, e.g. "V(A.R3011,E.E01)". Formulas with the same
        // text share a key and so one result.
        return toString();
    }

    /** Takes this formula's entry from a result map keyed by {@link #getKey()}. */
    public void fillBack(Map<String, Object> result) {
        setValue(result.get(getKey()));
    }

    protected String getParam(int index) {
        // A missing parameter gives null rather than an index error.
        return index < paramList.size() ? paramList.get(index).toString() : null;
    }

    protected void copyTo(AbstractFormula target) {
        // The parameters are copied, so changes to the copy's parameters do not reach this
        // formula.
        target.init(name, uuid, paramList.copy());
        target.value = value;
        target.exception = exception;
        target.logMsg = logMsg;
    }

    @Override
    public String toString() {
        return name + "(" + paramList.stream().map(p -> String.valueOf(p.getParam())).collect(Collectors.joining(",")) + ")";
    }
}
