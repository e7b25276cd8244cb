package kd.fi.bcm.business.formula.model.fidm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.fi.bcm.business.formula.model.AbstractFormula;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * A formula over a disclosure model's extended data: first parameter the model, second the
 * extended model; the calculator sets the selected dimensions and measures, grouping, ordering and
 * row limit.
 */
public class FidmExtCommonFormula extends AbstractFormula {

    private Pair<String[], String[]> multiRow;
    private final List<String> groupby = new ArrayList<>();
    private final List<String> orderby = new ArrayList<>();
    private int asc;
    private Integer top;
    private Map<String, String> shortNumber2Num;

    /** Dimension short number (upper case) to dimension number, for the formula's model. */
    public Map<String, String> getShortNumber2Num() {
        // Built once from the first parameter's model and then cached. Keys are upper-cased with
        // the English locale, so lookups must upper-case the short number the same way.
        if (shortNumber2Num == null) {
            shortNumber2Num = new HashMap<>();
            MemberReader.getDimensionShortNumber2NumberMap(getParam(0)).forEach((k, v) -> shortNumber2Num.put(k.toUpperCase(Locale.ENGLISH), v));
        }
        return shortNumber2Num;
    }

    public Pair<String[], String[]> getMultiRow() {
        return multiRow;
    }

    public void setMultiRow(Pair<String[], String[]> multiRow) {
        this.multiRow = multiRow;
    }

    public void addGroupby(String[] items) {
        // Items are appended to earlier calls; duplicates are kept.
        groupby.addAll(Arrays.asList(items));
    }

    public void addOrderby(String[] items) {
        orderby.addAll(Arrays.asList(items));
    }

    public List<String> getGroupby() {
        return groupby;
    }

    public List<String> getOrderby() {
        return orderby;
    }

    public int getAsc() {
        return asc;
    }

    public void setAsc(int asc) {
        this.asc = asc;
    }

    public Integer getTop() {
        return top;
    }

    public void setTop(int top) {
        // getTop stays null until this is called.
        this.top = top;
    }

    private Pair<Long, String> model;
    private Pair<String, Long> extGroup;
    private final Set<String> numbersAllCols = new HashSet<>();

    /** The model (id, number), found by its show number. */
    public Pair<Long, String> getModel() {
        if (model == null) {
            // Cached only on success, so an unknown show number queries and throws again on every
            // call.
            DynamicObject dy = QueryServiceHelper.queryOne("bcm_model", "id,number", new QFilter[]{new QFilter("shownumber", "=", getParam(0))});
            if (dy == null) {
                throw new KDBizException(String.format("model %s not found", getParam(0)));
            }
            model = Pair.onePair(dy.getLong("id"), dy.getString("number"));
        }
        return model;
    }

    /** The group (number, id) the extended model belongs to. */
    public Pair<String, Long> getExtGroup() {
        if (extGroup == null) {
            DynamicObject dy = QueryServiceHelper.queryOne("bcm_extendsmodel", "extendsgroup.id,extendsgroup.number",
                    new QFilter[]{new QFilter("number", "=", getParam(1)).and("model", "=", getModel().p1)});
            if (dy == null) {
                throw new KDBizException(String.format("extended model %s not found", getParam(1)));
            }
            extGroup = Pair.onePair(dy.getString("extendsgroup.number"), dy.getLong("extendsgroup.id"));
        }
        return extGroup;
    }

    /** The measure columns selected. */
    public String[] getExtfields() {
        // The second element of the multi-row pair holds the measures; empty before setMultiRow.
        return getMultiRow() == null ? new String[0] : getMultiRow().p2;
    }

    /** Dimensions asked for with every member, so they are not filtered on. */
    public Set<String> getNumbersAllCols() {
        return numbersAllCols;
    }

}
