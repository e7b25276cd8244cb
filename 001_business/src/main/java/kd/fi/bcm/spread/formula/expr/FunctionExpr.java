/*
 * Function-call node: write prints the name and "(", then each parameter separated by commas with
 * no spaces, then ")". The parser leaves the parameter list empty for "NAME()".
 */
package kd.fi.bcm.spread.formula.expr;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.spread.formula.ICustomerFormat;

/** NAME(arg, ...); an empty argument is held as null. */
public class FunctionExpr extends Expression {

    private String funcionName;
    private List<Object> parameters = new ArrayList<>();

    public FunctionExpr(String funcionName) {
        this.funcionName = funcionName;
    }

    public String getFuncionName() {
        return funcionName;
    }

    public void setFuncionName(String funcionName) {
        this.funcionName = funcionName;
    }

    public List<Object> getParameters() {
        return parameters;
    }

    public void setParameters(List<Object> parameters) {
        this.parameters = parameters;
    }

    @Override
    protected void write(StringBuffer sb, ICustomerFormat format) {
        sb.append(funcionName).append('(');
        for (int i = 0; i < parameters.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            // Parameters are Objects. An Expression is written through output with the same
            // format, and a null prints nothing, so an empty slot survives: parsing "IF(A1, ,2)"
            // writes back "IF(A1,,2)". Any other object is appended with its toString.
            Object p = parameters.get(i);
            if (p instanceof Expression) {
                ((Expression) p).output(sb, format);
            } else if (p != null) {
                sb.append(p);
            }
        }
        sb.append(')');
    }
}
