/*
 * A parsed formula call: its name, id and parameters, and what a calculator sets on it, a value or
 * an exception and a log message.
 */
package kd.fi.bcm.business.formula.model;

import kd.fi.bcm.business.formula.param.ParamList;

public interface IFormula {

    String getName();

    String getUUID();

    ParamList getParamList();

    Object getValue();

    void setValue(Object value);

    boolean hasException();

    Exception getException();

    void setException(Exception e);

    String getExceptionMsg();

    String getLogMsg();

    void setLogMsg(String logMsg);
}
