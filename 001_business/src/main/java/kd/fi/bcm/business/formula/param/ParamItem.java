package kd.fi.bcm.business.formula.param;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import kd.fi.bcm.business.formula.model.IFormula;

/**
 * One formula parameter: the parsed expression (or a nested formula, or a fixed value). Its text
 * form is the parameter without the quotes of a string literal; a nested formula reads as its
 * computed value.
 */
public class ParamItem {

    private Object param;

    public ParamItem(Object param) {
        this.param = param;
    }

    public Object getParam() {
        return param;
    }

    /** Replaces the parameter by a value worked out before the call, e.g. an evaluated sum. */
    public void fixParam(Object value) {
        // From now on, the text, equality and hash all follow the new value.
        this.param = value;
    }

    public Date toDate() throws ParseException {
        String text = toString().trim();
        // Text longer than 10 characters parses as date and time, otherwise as a date only. Bad
        // text throws ParseException.
        return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
    }

    @Override
    public String toString() {
        // A nested formula is read when this is called, so the text changes once that formula has
        // a value.
        Object p = param instanceof IFormula ? ((IFormula) param).getValue() : param;
        if (p == null) {
            return "";
        }
        String text = p.toString().trim();
        // The length check keeps a lone quote as it is. A quoted literal such as "AB" reads as AB
        // without its quotes.
        if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
            text = text.substring(1, text.length() - 1);
        }
        return text;
    }

    @Override
    public boolean equals(Object o) {
        // Compares text forms, so a quoted literal equals the same unquoted text, and a null
        // parameter equals an empty one.
        return o instanceof ParamItem && Objects.equals(toString(), o.toString());
    }

    @Override
    public int hashCode() {
        // The hash moves with fixParam or with a nested formula's value, so don't keep an item in
        // a hashed set across either.
        return toString().hashCode();
    }
}
