/*
 * Builds one OLAP script that sums, for each member combination left by the filter, every
 * combination of the axes' right members into the cell formed by their left members. Callers take
 * an AggAxis or Filter from the builder, set it up in a chain and register it with endBuilt.
 * postCommand then expands the combinations, drops filter items on axis dimensions and sends the
 * script, scope and source type to OlapServiceHelper.excuteScript. Axes and filters pile up in the
 * builder and postCommand does not clear them, so a second call repeats them.
 */
package kd.fi.bcm.business.script;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.computing.ScopeInfo;

/**
 * An aggregation along several axes at once: the cell of the left members of all axes takes the
 * sum of every combination of their right members, for each member combination of the filter.
 */
public class MultiDimAggCommandBuilder {

    /**
     * Used both as the parameter key and as the scope name inside run(...), so the two always
     * match.
     */
    private static final String SCOPE_PARAM = "SCOPE_4_MultiAgg";

    private final String modelNumber;
    private final OlapSourceEnum sourceEnum;
    private final List<AggAxis> axes = new ArrayList<>(2);
    private final List<DimensionFilterItem> filters = new ArrayList<>();

    public MultiDimAggCommandBuilder(String modelNumber, OlapSourceEnum sourceEnum) {
        this.modelNumber = modelNumber;
        this.sourceEnum = sourceEnum;
    }

    public AggAxis builtAggAxis() {
        return new AggAxis();
    }

    public Filter builtFilter() {
        return new Filter();
    }

    public void postCommand() {
        List<String> axisDims = axes.stream().map(a -> a.dimension).collect(Collectors.toList());
        // Starts from one empty combination, so the first axis yields one combination per right
        // member. With axis A (rights a1, a2) and axis B (right b1), the loop gives [A@a1,B@b1]
        // and [A@a2,B@b1].
        List<List<String>> combos = new ArrayList<>();
        combos.add(new ArrayList<>());
        for (AggAxis axis : axes) {
            List<List<String>> next = new ArrayList<>();
            for (List<String> combo : combos) {
                for (String right : axis.rights) {
                    List<String> c = new ArrayList<>(combo);
                    c.add(axis.dimension + '@' + right);
                    next.add(c);
                }
            }
            combos = next;
        }
        // An axis without right members makes the product empty, and no axes leaves only the empty
        // combination; in both cases nothing is posted.
        if (axes.isEmpty() || combos.isEmpty()) {
            return;
        }
        StringJoiner right = new StringJoiner("+");
        // For the example above the right side reads v('A@a1,B@b1')+v('A@a2,B@b1').
        combos.forEach(c -> right.add("v('" + String.join(",", c) + "')"));
        String left = axes.stream().map(a -> a.dimension + '@' + a.left).collect(Collectors.joining(","));
        Map<String, Object> params = new HashMap<>(8);
        // Filter items on an axis dimension are dropped because the equation itself fixes those
        // dimensions to the left and right members.
        params.put(SCOPE_PARAM, new ScopeInfo(filters.stream().filter(f -> !axisDims.contains(f.getName()))
                .collect(Collectors.toList())));
        params.put("sourceType", sourceEnum.getType());
        // The script reads run(SCOPE_4_MultiAgg,"v('A@x,B@y')=v(...)+v(...)"), with x and y the
        // left members.
        OlapServiceHelper.excuteScript(modelNumber, "run(" + SCOPE_PARAM + ",\"v('" + left + "')=" + right + "\")", params);
    }

    /** One axis: its dimension, the member written and the members summed into it. */
    public class AggAxis {
        private String dimension;
        private String left;
        private final List<String> rights = new ArrayList<>();

        public AggAxis setMainDimensionName(String dimension) {
            this.dimension = dimension;
            return this;
        }

        public AggAxis setLeftAggExpressionItem(String left) {
            this.left = left;
            return this;
        }

        /**
         * Members are kept in call order and duplicates are not removed, so a member given twice
         * is summed twice.
         */
        public AggAxis setRightAggExpressionItemsByDefaultAddOprt(String... rights) {
            java.util.Collections.addAll(this.rights, rights);
            return this;
        }

        /**
         * Registers the axis; calling endBuilt twice on one axis registers it twice.
         */
        public MultiDimAggCommandBuilder endBuilt() {
            axes.add(this);
            return MultiDimAggCommandBuilder.this;
        }
    }

    /** The member ranges of the other dimensions. */
    public class Filter {
        private final List<DimensionFilterItem> items = new ArrayList<>();

        public Filter setDimensionFilter(List<DimensionFilterItem> filter) {
            items.addAll(filter);
            return this;
        }

        /**
         * Items are copied into the builder only here, so filters set after endBuilt are not seen
         * unless endBuilt runs again, and that would add the earlier items a second time.
         */
        public MultiDimAggCommandBuilder endBuilt() {
            filters.addAll(items);
            return MultiDimAggCommandBuilder.this;
        }
    }
}
