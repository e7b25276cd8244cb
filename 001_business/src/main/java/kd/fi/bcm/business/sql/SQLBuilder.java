/*
 * Collects the parts of a cube data query and holds them for query code to read back through its
 * getters: a cube catalog string, the dimension keys to select, per-dimension filter values,
 * lazily evaluated filters, measure fields, a row limit and several flags. Callers may add fields
 * and filters in any order. checkSelf rejects the builder unless the catalog is non-empty and at
 * least one select field is set. Filters live in an ordered list of key/values pairs, so every
 * filter lookup or update scans that list and acts on the first pair whose key matches.
 */
package kd.fi.bcm.business.sql;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.util.StringUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.util.ToStringHelper;
import kd.fi.bcm.spread.common.util.exception.MDQueryException;

public class SQLBuilder implements Serializable {
    private static final long serialVersionUID = 1L;
    private String _cubecatalog;// 最终要转换成表名
    /**
     * Ordered select dimension keys; addSelectField keeps them free of duplicates.
     */
    private List<String> selector = new LinkedList<>();

    /**
     * Each pair is a dimension key and its allowed values. Repeated addFilter calls can leave
     * several pairs for one key, and lookups only see the first.
     */
    private List<Pair<String, String[]>> filter = new ArrayList<>();

    /**
     * Lazy filters grouped by dimension key. Each key holds a set, so an equal filter object is
     * stored only once per key.
     */
    private Map<String, Set<ISqlLazyFilter>> lazyFilter = new HashMap<>(8);

    private List<String> measures = new LinkedList<>();
    private int top = -1;
    private boolean isIncludeNull = false;
    private boolean excludeNullData = false;
    private boolean isCancel = false;
    private boolean isOnlyNumber = false;
    private boolean excludeDynaData = false;// 是否排除动态确认的数据，主要是IE表
    private boolean isCheckPar_Son = true;// 是否检查父子公司数据

    /**
     * @param cubecatalog mdc_factab + "@@" + i
     */
    public SQLBuilder(String cubecatalog) {
        this._cubecatalog = cubecatalog;
    }

    /**
     * 以，分割的事实表+多维表
     *
     * @return mdc_factab + "@@" + i
     */
    public String getCubecatalog() {
        return this._cubecatalog;
    }

    /**
     * @return the excludeNullData
     */
    public boolean isExcludeNullData() {
        return excludeNullData;
    }

    /**
     * @param isExcludeNullData the excludeNullData to set
     */
    public void setExcludeNullData(boolean isExcludeNullData) {
        this.excludeNullData = isExcludeNullData;
    }

    /**
     * Throws MDQueryException on the first key that is already selected, including a key repeated
     * within the same call; keys before it stay added. For example, ("D1","D2","D1") adds D1 and
     * D2, then throws.
     */
    public void addSelectField(String... dimKeys) {
        for (String f : dimKeys) {
            if ( this.selector.contains(f) ) {
                throw new MDQueryException(String.format("set repeated field:%s", f));
            }
            this.selector.add(f);
        }
    }

    /**
     * @return trim(D0,D1,D2)数值
     */
    public String[] getSelectField() {
        return this.selector.toArray(new String[0]);
    }

    public void addFilter(String dimKey, String... values) {
        filter.add(Pair.onePair(dimKey, values));
    }

    /**
     * Creates the set the first time a key is used. Adding an equal filter again leaves the set
     * unchanged, because HashSet relies on equals and hashCode.
     */
    public void addLazyFilter(String dimKey, ISqlLazyFilter filter) {
        lazyFilter.compute(dimKey, (k, v) -> {
            Set<ISqlLazyFilter> set = null;
            if ( v == null ) {
                set = new HashSet<>();
                set.add(filter);
            } else {
                set = v;
                set.add(filter);
            }
            return set;
        });
    }

    /**
     * Returns the builder's own map, so any change the caller makes also changes this builder.
     */
    public Map<String, Set<ISqlLazyFilter>> getLazyFilter() {
        return lazyFilter;
    }


    public boolean containFilter(String dimKey) {
        return getFilter(dimKey) != null;
    }

    /**
     * Replace the filter item with same dimKey, if not exist,  it will add a filter item.
     */
    public void replaceOrAddFilter(String dimKey, String... values) {
        // Replaces only the first pair with a matching key and keeps its position in the list;
        // later pairs with the same key stay as they were.
        boolean isReplace = false;
        for (int i = 0; i < filter.size(); i++) {
            if ( dimKey.equals(filter.get(i).p1) ) {
                filter.set(i, Pair.onePair(filter.get(i).p1, values));
                isReplace = true;
                break;
            }
        }
        if ( !isReplace ) {
            addFilter(dimKey, values);
        }
    }

    /**
     * add values to the filter item that with same dimKey or add a filter item with dimKey, if exist the old filter item,
     * this method will add values to the old filter item.
     */
    public void mergeOrAddFilter(String dimKey, Set<String> values) {
        // Changes the caller's set: the old values are added into it before it becomes the new
        // array, so the set ends up holding the union. For example, an existing {"a","b"} merged
        // with {"b","c"} leaves one pair with a, b and c, each once, in the set's iteration order.
        boolean isReplace = false;
        for (int i = 0; i < filter.size(); i++) {
            if ( dimKey.equals(filter.get(i).p1) ) {
                values.addAll(Arrays.asList(filter.get(i).p2));
                filter.set(i, Pair.onePair(filter.get(i).p1, values.toArray(new String[0])));
                isReplace = true;
                break;
            }
        }
        if ( !isReplace ) {
            addFilter(dimKey, values.toArray(new String[0]));
        }
    }

    public List<Pair<String, String[]>> getFilters() {
        return filter;
    }

    /**
     * 获取指定键值得过滤条件
     *
     * @param dimNum 维度键
     * @return 过滤条件
     */
    public Pair<String, String[]> getFilter(String dimNum) {
        // Returns null when no pair has the key; containFilter relies on that null.
        return filter.stream().filter(f -> f.p1.equals(dimNum)).findFirst().orElse(null);
    }

    /**
     * Uses the same duplicate rule as addSelectField: it throws on the first measure already
     * present, and earlier ones stay added.
     */
    public void addMeasures(String... measures) {
        for (String m : measures) {
            if ( this.measures.contains(m) ) {
                throw new MDQueryException(String.format("set repeated measure:%s", m));
            }
            this.measures.add(m);
        }
    }

    /**
     * @return trim(F0,F1,F2)的数值
     */
    public String[] getMeasures() {
        // With no measures added, returns a one-element array holding FIELD_MONEY's field, so
        // callers always get at least one measure. This fallback is not stored in the list.
        if ( this.measures.isEmpty() ) {
            return new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()};
        } else {
            return this.measures.toArray(new String[0]);
        }
    }

    /**
     * 重置
     */
    public void reset() {
        // Clears only the four collections; the catalog, top and every flag keep their values.
        this.selector.clear();
        this.filter.clear();
        this.lazyFilter.clear();
        this.measures.clear();
    }

    public void checkSelf() {
        // A builder with filters and measures but no select field still fails here. The message
        // embeds the builder's full deep string.
        if ( StringUtils.isEmpty(_cubecatalog) || selector.isEmpty() ) {
            throw new MDQueryException(String.format("SQLBuilder is not complete SQL:%s", ToStringHelper.deepToString(this)));
        }
    }

    public int getTop() {
        return top;
    }

    @Override
    public String toString() {
        return ToStringHelper.deepToString(this);
    }

    public void setTop(int top) {
        this.top = top;
    }

    public boolean isIncludeNull() {
        return isIncludeNull;
    }

    public void setIncludeNull(boolean isIncludeNull) {
        this.isIncludeNull = isIncludeNull;
    }

    public void setCancel(boolean cancel) {
        this.isCancel = cancel;
    }

    public boolean isCancel() {
        return isCancel;
    }

    public boolean isOnlyNumber() {
        return isOnlyNumber;
    }

    public void setOnlyNumber(boolean isOnlyNumber) {
        this.isOnlyNumber = isOnlyNumber;
    }

    public boolean isExcludeDynaData() {
        return excludeDynaData;
    }

    public void setExcludeDynaData(boolean excludeDynaData) {
        this.excludeDynaData = excludeDynaData;
    }

    public boolean isCheckPar_Son() {
        return isCheckPar_Son;
    }

    public void setCheckPar_Son(boolean checkPar_Son) {
        isCheckPar_Son = checkPar_Son;
    }
}
