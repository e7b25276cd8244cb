// Stand-in for the host platform's OLAP server: the one in-memory cube store every OlapConnection reaches, whatever its URL.
package kd.bos.olap.dataSources;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import com.alibaba.fastjson.JSON;
import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.olap.metadata.OlapDataTypes;

/**
 * Keeps every cube, with its dimensions, members, factors, measures, rules and cells, only in this
 * process's memory, so the data lasts only while the JVM runs unless backup serializes a cube to a
 * gzip file that recover reads back. getServerInfo always answers with the fixed constants below,
 * and isEnableDynamic always answers "true", without asking any server.
 */
final class OlapServer {
    static final OlapServer INSTANCE = new OlapServer();
    static final int MAJOR_VERSION = 9;
    static final int MINOR_VERSION = 6;

    private final Map<String, Cube> cubes = new HashMap<>();

    static String low(String s) {
        return s == null ? null : s.toLowerCase(Locale.ENGLISH);
    }

    static final class Member implements Serializable {
        private static final long serialVersionUID = 1L;
        String name;
        MemberStorageTypes storage = MemberStorageTypes.Stored;
        String aggShieldRule;
        final LinkedHashMap<String, Object[]> factors = new LinkedHashMap<>(); // child (lower) -> {child name, oprt}

        Member(String name) {
            this.name = name;
        }
    }

    static final class Dim implements Serializable {
        private static final long serialVersionUID = 1L;
        final String name;
        String alias;
        boolean continuous;
        boolean allowNull = true;
        String defaultMember;
        final LinkedHashMap<String, Member> members = new LinkedHashMap<>();

        Dim(String name) {
            this.name = name;
        }

        Member find(String member) {
            return member == null ? null : members.get(low(member));
        }

        Member get(String member) {
            Member m = find(member);
            if (m == null) {
                throw new IllegalArgumentException("member '" + member + "' does not exist in dimension '" + name + "'");
            }
            return m;
        }

        Member add(String member) {
            return members.computeIfAbsent(low(member), k -> new Member(member));
        }
    }

    static final class Measure implements Serializable {
        private static final long serialVersionUID = 1L;
        final String name;
        OlapDataTypes dataType = OlapDataTypes.decimal;
        final PropertyBag properties = new PropertyBag();

        Measure(String name) {
            this.name = name;
        }

        /**
         * Whether the measure is read-only in the cell: its "readonlyExpression" "LOCKMEASURE=VALUE" holds there (a locked
         * cell); "true" makes it read-only everywhere, an empty one nowhere.
         */
        boolean readonlyIn(Map<String, Object> cell) {
            String expr = properties.get("readonlyExpression");
            if (expr == null || expr.trim().isEmpty()) {
                return false;
            }
            int eq = expr.indexOf('=');
            if (eq < 0) {
                return "true".equalsIgnoreCase(expr.trim());
            }
            Object v = cell == null ? null : cell.get(low(expr.substring(0, eq).trim()));
            return v != null && toDecimal(v).compareTo(new BigDecimal(expr.substring(eq + 1).trim())) == 0;
        }
    }

    static final class Cube implements Serializable {
        private static final long serialVersionUID = 1L;
        String name;
        final PropertyBag properties = new PropertyBag();
        final LinkedHashMap<String, Dim> dims = new LinkedHashMap<>();
        final LinkedHashMap<String, Measure> measures = new LinkedHashMap<>();
        final LinkedHashMap<String, Map<String, Object>> rules = new LinkedHashMap<>();
        final List<String> partitions = new ArrayList<>();
        /** Cells: {dimension (lower) -> member name} -> {measure (lower) -> value}. */
        final Map<TreeMap<String, String>, Map<String, Object>> cells = new LinkedHashMap<>();

        Cube(String name) {
            this.name = name;
        }

        Dim dim(String dim) {
            Dim d = dim == null ? null : dims.get(low(dim));
            if (d == null) {
                throw new IllegalArgumentException("dimension '" + dim + "' does not exist in cube '" + name + "'");
            }
            return d;
        }

        Measure measure(String measure) {
            Measure m = measure == null ? null : measures.get(low(measure));
            if (m == null) {
                throw new IllegalArgumentException("measure '" + measure + "' does not exist in cube '" + name + "'");
            }
            return m;
        }

        String memberOf(Map<String, String> key, Dim d) {
            return key.containsKey(low(d.name)) ? key.get(low(d.name)) : d.defaultMember;
        }
    }

    synchronized Cube find(String cube) {
        return cube == null ? null : cubes.get(low(cube));
    }

    Cube cube(String cube) {
        Cube c = find(cube);
        if (c == null) {
            throw new IllegalArgumentException("cube '" + cube + "' does not exist");
        }
        return c;
    }

    // ---- metadata ----

    void execute(MetadataCommandInfo cmd, String catalog) {
        CommandTypes action = cmd.getAction();
        if (action == null || cmd.getMetadataType() == null) {
            throw new IllegalArgumentException("metadata command without action or type: " + cmd);
        }
        switch (cmd.getMetadataType()) {
            case Cube:
                cubeCommand(cmd, cmd.getName() != null ? cmd.getName() : catalog);
                return;
            default:
        }
        String owner = cmd.getOwnerUniqueName();
        String cubeName = owner == null ? catalog : owner.split("[.@]")[0];
        Cube cube = cube(cubeName);
        synchronized (cube) {
            switch (cmd.getMetadataType()) {
                case Dimension:
                    dimensionCommand(cube, cmd);
                    break;
                case Measure:
                    measureCommand(cube, cmd);
                    break;
                case Member:
                    memberCommand(cube, cube.dim(afterDot(owner)), cmd);
                    break;
                case AggFactor:
                    String dimAndParent = afterDot(owner);
                    int at = dimAndParent.indexOf('@');
                    if (at < 0) {
                        throw new IllegalArgumentException("factor owner must be cube.dimension@parent: " + owner);
                    }
                    Dim d = cube.dim(dimAndParent.substring(0, at));
                    factorCommand(d, d.get(dimAndParent.substring(at + 1)), cmd.getItems(), action);
                    break;
                case AggShieldRule:
                    ruleCommand(cube, cmd);
                    break;
                case Partition:
                    cube.partitions.clear();
                    if (action != CommandTypes.drop) {
                        cube.partitions.addAll(cmd.getPartitions());
                    }
                    break;
                default:
            }
        }
    }

    private static String afterDot(String owner) {
        int dot = owner == null ? -1 : owner.indexOf('.');
        if (dot < 0) {
            throw new IllegalArgumentException("owner must be cube.dimension: " + owner);
        }
        return owner.substring(dot + 1);
    }

    private synchronized void cubeCommand(MetadataCommandInfo cmd, String name) {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("cube name is empty");
        }
        Cube cube = cubes.get(low(name));
        switch (cmd.getAction()) {
            case drop:
                cubes.remove(low(name));
                return;
            case alter:
                if (cube == null) {
                    throw new IllegalArgumentException("cube '" + name + "' does not exist");
                }
                break;
            default:
                if (cube == null) {
                    cube = new Cube(name);
                    cubes.put(low(name), cube);
                }
        }
        copy(cmd.getProperties(), cube.properties);
    }

    private static void copy(PropertyBag from, PropertyBag to) {
        for (String key : from.keys()) {
            to.set(key, from.get(key));
        }
    }

    private static void dimensionCommand(Cube cube, MetadataCommandInfo cmd) {
        String name = cmd.getName();
        Dim d = cube.dims.get(low(name));
        if (cmd.getAction() == CommandTypes.drop) {
            if (d == null) {
                throw new IllegalArgumentException("dimension '" + name + "' does not exist in cube '" + cube.name + "'");
            }
            cube.dims.remove(low(name));
            Map<TreeMap<String, String>, Map<String, Object>> kept = new LinkedHashMap<>();
            cube.cells.forEach((k, v) -> {
                TreeMap<String, String> key = new TreeMap<>(k);
                key.remove(low(name));
                kept.put(key, v);
            });
            cube.cells.clear();
            cube.cells.putAll(kept);
            return;
        }
        if (d == null) {
            if (cmd.getAction() == CommandTypes.alter) {
                throw new IllegalArgumentException("dimension '" + name + "' does not exist in cube '" + cube.name + "'");
            }
            d = new Dim(name);
            cube.dims.put(low(name), d);
        }
        if (cmd.getProperties().get("alias") != null) {
            d.alias = cmd.getProperties().get("alias");
        }
        if (cmd.getDimensionContinuousData() != null) {
            d.continuous = cmd.getDimensionContinuousData();
        }
        if (cmd.getAllowNull() != null) {
            d.allowNull = cmd.getAllowNull();
        }
        setDefaultMember(d, cmd.getDefaultMemberName());
    }

    private static void setDefaultMember(Dim d, String member) {
        if (member != null && !member.isEmpty()) {
            d.defaultMember = d.add(member).name;
        }
    }

    private static void measureCommand(Cube cube, MetadataCommandInfo cmd) {
        String name = cmd.getName();
        Measure m = cube.measures.get(low(name));
        if (cmd.getAction() == CommandTypes.drop) {
            cube.measure(name);
            cube.measures.remove(low(name));
            cube.cells.values().forEach(v -> v.remove(low(name)));
            cube.cells.values().removeIf(Map::isEmpty);
            return;
        }
        if (m == null) {
            if (cmd.getAction() == CommandTypes.alter) {
                cube.measure(name);
            }
            m = new Measure(name);
            cube.measures.put(low(name), m);
        }
        if (cmd.getDataType() != null) {
            m.dataType = cmd.getDataType();
        }
        copy(cmd.getProperties(), m.properties);
    }

    private static void memberCommand(Cube cube, Dim d, MetadataCommandInfo cmd) {
        List<MetadataItem> items = new ArrayList<>(cmd.getItems());
        if (items.isEmpty() && cmd.getName() != null) {
            MemberMetadataItem single = new MemberMetadataItem();
            single.setName(cmd.getName());
            items.add(single);
        }
        CommandTypes action = cmd.getAction();
        if (action == CommandTypes.create || action == CommandTypes.repair) {
            setDefaultMember(d, cmd.getDefaultMemberName());
        }
        for (MetadataItem item : items) {
            String name = item.getName();
            if (action == CommandTypes.drop) {
                dropMember(cube, d, d.get(name), "true".equals(cmd.getProperties().get("allowDropMemberWhenRowReferenced")));
                continue;
            }
            Member m = action == CommandTypes.alter ? d.get(name) : d.add(name);
            applyMember(cube, d, m, cmd.getProperties());
            applyMember(cube, d, m, item.getProperties());
            if (cmd.getMemberAggShieldRule() != null) {
                m.aggShieldRule = cmd.getMemberAggShieldRule();
            }
            if (item instanceof MemberMetadataItem && ((MemberMetadataItem) item).getFactors() != null) {
                factorCommand(d, m, new ArrayList<>(((MemberMetadataItem) item).getFactors()), CommandTypes.repair);
            }
        }
    }

    private static void applyMember(Cube cube, Dim d, Member m, PropertyBag props) {
        if (props.contains("storageType")) {
            m.storage = MemberStorageTypes.fromCode(props.get("storageType"));
        }
        if (props.contains("aggShieldRule")) {
            m.aggShieldRule = props.get("aggShieldRule");
        }
        String newName = props.get("newName");
        if (newName != null && !newName.equals(m.name)) {
            if (d.find(newName) != null && d.find(newName) != m) {
                throw new IllegalArgumentException("member '" + newName + "' already exists in dimension '" + d.name + "'");
            }
            String old = m.name;
            d.members.remove(low(old));
            m.name = newName;
            d.members.put(low(newName), m);
            if (old.equals(d.defaultMember)) {
                d.defaultMember = newName;
            }
            for (Member other : d.members.values()) {
                Object[] f = other.factors.remove(low(old));
                if (f != null) {
                    other.factors.put(low(newName), new Object[]{newName, f[1]});
                }
            }
            String dimKey = low(d.name);
            Map<TreeMap<String, String>, Map<String, Object>> renamed = new LinkedHashMap<>();
            cube.cells.forEach((k, v) -> {
                TreeMap<String, String> key = new TreeMap<>(k);
                key.replace(dimKey, old, newName);
                renamed.put(key, v);
            });
            cube.cells.clear();
            cube.cells.putAll(renamed);
        }
    }

    private static void dropMember(Cube cube, Dim d, Member m, boolean allowReferenced) {
        String dimKey = low(d.name);
        boolean referenced = cube.cells.keySet().stream().anyMatch(k -> m.name.equals(cube.memberOf(k, d)));
        if (referenced && !allowReferenced) {
            throw new IllegalArgumentException("member '" + m.name + "' of dimension '" + d.name + "' is referenced by data");
        }
        cube.cells.keySet().removeIf(k -> m.name.equals(k.get(dimKey)));
        d.members.remove(low(m.name));
        d.members.values().forEach(o -> o.factors.remove(low(m.name)));
        if (m.name.equals(d.defaultMember)) {
            d.defaultMember = null;
        }
    }

    private static void factorCommand(Dim d, Member parent, List<? extends MetadataItem> items, CommandTypes action) {
        if (action == CommandTypes.repair) {
            parent.factors.clear();
        }
        for (MetadataItem item : items) {
            Member child = d.get(item.getName());
            int oprt = item instanceof AggFactorMetadataItem ? ((AggFactorMetadataItem) item).getAggOprt() : 1;
            boolean exists = parent.factors.containsKey(low(child.name));
            if (action == CommandTypes.create && exists) {
                throw new IllegalArgumentException("factor '" + child.name + "' already exists under '" + parent.name + "'");
            }
            if ((action == CommandTypes.alter || action == CommandTypes.drop) && !exists) {
                throw new IllegalArgumentException("factor '" + child.name + "' does not exist under '" + parent.name + "'");
            }
            if (action == CommandTypes.drop) {
                parent.factors.remove(low(child.name));
            } else {
                if (child == parent || isAncestor(d, child, parent)) {
                    throw new IllegalArgumentException("factor '" + child.name + "' would make a cycle under '" + parent.name + "'");
                }
                parent.factors.put(low(child.name), new Object[]{child.name, oprt});
            }
        }
    }

    /** True when {@code node} reaches {@code target} through factors. */
    private static boolean isAncestor(Dim d, Member node, Member target) {
        Deque<Member> todo = new ArrayDeque<>(Collections.singleton(node));
        Set<Member> seen = new HashSet<>();
        while (!todo.isEmpty()) {
            Member m = todo.pop();
            if (!seen.add(m)) {
                continue;
            }
            for (Object[] f : m.factors.values()) {
                Member c = d.find((String) f[0]);
                if (c == target) {
                    return true;
                }
                if (c != null) {
                    todo.push(c);
                }
            }
        }
        return false;
    }

    private static void ruleCommand(Cube cube, MetadataCommandInfo cmd) {
        for (MetadataItem item : cmd.getItems()) {
            String key = low(item.getName());
            boolean exists = cube.rules.containsKey(key);
            switch (cmd.getAction()) {
                case create:
                    if (exists) {
                        throw new IllegalArgumentException("shield rule '" + item.getName() + "' already exists");
                    }
                    break;
                case alter:
                case drop:
                    if (!exists) {
                        throw new IllegalArgumentException("shield rule '" + item.getName() + "' does not exist");
                    }
                    break;
                default:
            }
            if (cmd.getAction() == CommandTypes.drop) {
                cube.rules.remove(key);
                continue;
            }
            Map<String, Object> rule = new LinkedHashMap<>();
            rule.put("name", item.getName());
            if (item instanceof AggShieldRuleBlackListMetadataItem) {
                rule.put("type", "blackList");
                rule.put("dimensions", new ArrayList<>(((AggShieldRuleBlackListMetadataItem) item).getDimensionList()));
            } else if (item instanceof AggShieldRuleDataPartitionMetadataItem) {
                rule.put("type", "dataPartition");
                rule.put("values", new ArrayList<>(((AggShieldRuleDataPartitionMetadataItem) item).getValues()));
            }
            cube.rules.put(key, rule);
        }
    }

    // ---- functions ----

    PropertyBag function(FunctionCommandInfo info, String catalog) {
        PropertyBag in = info.getParameters();
        PropertyBag out = new PropertyBag();
        Cube cube = find(catalog);
        switch (info.getName()) {
            case "getServerInfo":
                Map<String, Object> version = new LinkedHashMap<>();
                version.put("majorVersion", MAJOR_VERSION);
                version.put("minorVersion", MINOR_VERSION);
                version.put("stringValue", MAJOR_VERSION + "." + MINOR_VERSION);
                out.set("version", JSON.toJSONString(version));
                return out;
            case "isEnableDynamic":
                out.set("isEnable", "true");
                return out;
            default:
        }
        if (cube == null) {
            if ("getMetadataNames".equals(info.getName())) {
                out.set("exist", "false");
                return out;
            }
            throw new IllegalArgumentException("cube '" + catalog + "' does not exist");
        }
        synchronized (cube) {
            switch (info.getName()) {
                case "getMetadataNames":
                    metadataNames(cube, in.get("path"), "true".equals(in.get("children")), out);
                    return out;
                case "getAggShieldRules":
                    out.set("result", JSON.toJSONString(new ArrayList<>(cube.rules.values())));
                    return out;
                case "getCubeMeasures":
                    List<Map<String, Object>> list = new ArrayList<>();
                    for (Measure m : cube.measures.values()) {
                        Map<String, Object> one = new LinkedHashMap<>();
                        one.put("name", m.name);
                        one.put("dataType", m.dataType.name());
                        list.add(one);
                    }
                    out.set("measures", JSON.toJSONString(list));
                    return out;
                default:
                    throw new IllegalArgumentException("unknown OLAP function '" + info.getName() + "'");
            }
        }
    }

    /** Path "" is the cube (children: dimensions), "dim" a dimension (children: members), "dim.member" a member (children: factors). */
    private static void metadataNames(Cube cube, String path, boolean children, PropertyBag out) {
        List<String> names = new ArrayList<>();
        boolean exist;
        if (path == null || path.isEmpty()) {
            exist = true;
            cube.dims.values().forEach(d -> names.add(d.name));
        } else {
            int dot = path.indexOf('.');
            Dim d = cube.dims.get(low(dot < 0 ? path : path.substring(0, dot)));
            Member m = d == null || dot < 0 ? null : d.find(path.substring(dot + 1));
            exist = dot < 0 ? d != null : m != null;
            if (exist && dot < 0) {
                d.members.values().forEach(x -> names.add(x.name));
            } else if (exist) {
                m.factors.values().forEach(f -> names.add((String) f[0]));
            }
        }
        out.set("exist", String.valueOf(exist));
        if (exist && children) {
            out.set("children", String.join("\n", names));
        }
    }

    // ---- data ----

    void write(String catalog, SaveCommandInfo info, String[] dims, String[] members, String[] measures, Object[] values) {
        Cube cube = cube(catalog);
        synchronized (cube) {
            TreeMap<String, String> key = new TreeMap<>();
            for (FixedDimension f : info.getFixedDimensions()) {
                Dim d = cube.dim(f.getName());
                key.put(low(d.name), d.get(f.getValue()).name);
            }
            for (int i = 0; i < dims.length; i++) {
                Dim d = cube.dim(dims[i]);
                key.put(low(d.name), d.get(members[i]).name);
            }
            for (Dim d : cube.dims.values()) {
                if (!key.containsKey(low(d.name))) {
                    if (d.defaultMember != null) {
                        key.put(low(d.name), d.defaultMember);
                    } else if (!d.allowNull) {
                        throw new IllegalArgumentException("no member given for dimension '" + d.name + "'");
                    }
                }
            }
            Map<String, Object> cell = cube.cells.get(key);
            for (int i = 0; i < measures.length; i++) {
                if (!info.getMeasures().isEmpty() && info.getMeasures().stream().noneMatch(measures[i]::equalsIgnoreCase)) {
                    continue;
                }
                Measure m = cube.measure(measures[i]);
                if (m.readonlyIn(cell)) {
                    throw new IllegalStateException("measure '" + m.name + "' is read-only in the locked cell " + key);
                }
                String mk = low(m.name);
                Object value = normalize(m, values[i]);
                if (value == null) {
                    if (cell != null) {
                        cell.remove(mk);
                    }
                    continue;
                }
                if (cell == null) {
                    cell = new HashMap<>();
                    cube.cells.put(key, cell);
                }
                Object old = cell.get(mk);
                if (info.isIncrement() && old instanceof Number && value instanceof Number) {
                    value = normalize(m, toDecimal(old).add(toDecimal(value)));
                }
                cell.put(mk, value);
            }
            if (cell != null && cell.isEmpty()) {
                cube.cells.remove(key);
            }
        }
    }

    private static BigDecimal toDecimal(Object n) {
        return n instanceof BigDecimal ? (BigDecimal) n : new BigDecimal(n.toString());
    }

    private static Object normalize(Measure m, Object v) {
        if (!(v instanceof Number)) {
            return v;
        }
        return m.dataType == OlapDataTypes.int64 ? (Object) ((Number) v).longValue() : toDecimal(v);
    }

    /** Rows of {members of the query dimensions..., values of the query measures...}. */
    List<Object[]> select(String catalog, SelectCommandInfo q) {
        Cube cube = cube(catalog);
        synchronized (cube) {
            List<Dim> rowDims = new ArrayList<>();
            q.getDimensions().forEach(n -> rowDims.add(cube.dim(n)));
            List<Measure> measures = new ArrayList<>();
            q.getMeasures().forEach(n -> measures.add(cube.measure(n)));
            Map<Dim, Set<String>> filters = new LinkedHashMap<>();
            for (DimensionFilterItem f : q.getFilter()) {
                Dim d = cube.dim(f.getName());
                Set<String> wanted = new HashSet<>();
                f.getValues().forEach(v -> wanted.add(low(v)));
                Set<String> had = filters.get(d);
                if (had != null) {
                    wanted.retainAll(had);
                }
                filters.put(d, wanted);
            }
            Map<Dim, Map<String, List<Object[]>>> parents = new HashMap<>();
            Map<List<String>, Object[]> rows = new LinkedHashMap<>();
            for (Map.Entry<TreeMap<String, String>, Map<String, Object>> cell : cube.cells.entrySet()) {
                long weight = 1;
                List<List<Object[]>> rowOptions = new ArrayList<>();
                boolean skip = false;
                for (Dim d : filters.keySet()) {
                    if (rowDims.contains(d)) {
                        continue;
                    }
                    long sum = 0;
                    for (Object[] o : options(cube, d, cell.getKey(), filters.get(d), q, parents)) {
                        sum += (Long) o[1];
                    }
                    weight *= sum;
                    skip |= sum == 0;
                }
                for (Dim d : rowDims) {
                    List<Object[]> opts = options(cube, d, cell.getKey(), filters.get(d), q, parents);
                    skip |= opts.isEmpty();
                    rowOptions.add(opts);
                }
                if (skip) {
                    continue;
                }
                accumulate(rows, rowOptions, 0, new String[rowDims.size()], weight, cell.getValue(), measures);
            }
            List<Object[]> result = new ArrayList<>(rows.size());
            for (Map.Entry<List<String>, Object[]> row : rows.entrySet()) {
                Object[] out = new Object[rowDims.size() + measures.size()];
                boolean allNull = true;
                for (int i = 0; i < rowDims.size(); i++) {
                    out[i] = row.getKey().get(i);
                }
                for (int i = 0; i < measures.size(); i++) {
                    Object v = row.getValue()[i];
                    out[rowDims.size() + i] = v instanceof BigDecimal ? normalize(measures.get(i), v) : v;
                    allNull &= v == null;
                }
                if (allNull) {
                    continue;
                }
                result.add(out);
                if (q.getTop() > 0 && result.size() >= q.getTop()) {
                    break;
                }
            }
            return result;
        }
    }

    private static void accumulate(Map<List<String>, Object[]> rows, List<List<Object[]>> rowOptions, int at, String[] members,
                                   long weight, Map<String, Object> values, List<Measure> measures) {
        if (at < rowOptions.size()) {
            for (Object[] o : rowOptions.get(at)) {
                members[at] = (String) o[0];
                accumulate(rows, rowOptions, at + 1, members, weight * (Long) o[1], values, measures);
            }
            return;
        }
        Object[] acc = rows.computeIfAbsent(new ArrayList<>(java.util.Arrays.asList(members)), k -> new Object[measures.size()]);
        for (int i = 0; i < measures.size(); i++) {
            Object v = values.get(low(measures.get(i).name));
            if (v instanceof Number) {
                BigDecimal add = toDecimal(v).multiply(BigDecimal.valueOf(weight));
                acc[i] = acc[i] == null ? add : acc[i] instanceof BigDecimal ? ((BigDecimal) acc[i]).add(add) : acc[i];
            } else if (v != null && weight == 1 && acc[i] == null) {
                acc[i] = v;
            }
        }
    }

    /**
     * The members a stored cell counts for in dimension {@code d}, with their weights: its own member, and
     * (unless the query excludes computed results) every dynamically computed member it reaches through
     * factors, kept to the filter when there is one.
     */
    private static List<Object[]> options(Cube cube, Dim d, Map<String, String> key, Set<String> filter, SelectCommandInfo q,
                                          Map<Dim, Map<String, List<Object[]>>> parentCache) {
        String member = cube.memberOf(key, d);
        List<Object[]> found = new ArrayList<>();
        if (member == null) {
            if (filter == null) {
                found.add(new Object[]{null, 1L});
            }
            return found;
        }
        found.add(new Object[]{member, 1L});
        if (!q.getExcludeDynamicCalcResult() && (filter != null || q.getIncludeDynamicMemberWhenNullFilter())) {
            Map<String, List<Object[]>> parents = parentCache.computeIfAbsent(d, OlapServer::dynamicParents);
            for (int i = 0; i < found.size() && i < 10000; i++) {
                Object[] at = found.get(i);
                for (Object[] p : parents.getOrDefault(low((String) at[0]), Collections.emptyList())) {
                    found.add(new Object[]{p[0], (Long) at[1] * (Integer) p[1]});
                }
            }
        }
        if (filter != null) {
            found.removeIf(o -> !filter.contains(low((String) o[0])));
        }
        Iterator<Object[]> it = found.iterator();
        while (it.hasNext()) {
            if ((Long) it.next()[1] == 0) {
                it.remove();
            }
        }
        return found;
    }

    /** child (lower) -> {dynamic parent name, oprt} of dimension {@code d}. */
    private static Map<String, List<Object[]>> dynamicParents(Dim d) {
        Map<String, List<Object[]>> map = new HashMap<>();
        for (Member m : d.members.values()) {
            if (m.storage == MemberStorageTypes.DynamicCalc) {
                m.factors.forEach((child, f) -> map.computeIfAbsent(child, k -> new ArrayList<>()).add(new Object[]{m.name, f[1]}));
            }
        }
        return map;
    }

    // ---- backup ----

    File backup(String catalog, File dir) throws IOException {
        Cube cube = cube(catalog);
        File file = new File(dir, cube.name + ".backup");
        synchronized (cube) {
            try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(file))))) {
                out.writeObject(cube);
            }
        }
        return file;
    }

    void recover(String cubeName, File file) throws IOException {
        Cube cube;
        try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new BufferedInputStream(new FileInputStream(file))))) {
            cube = (Cube) in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException("not a cube backup: " + file, e);
        }
        cube.name = cubeName;
        synchronized (this) {
            cubes.put(low(cubeName), cube);
        }
    }
}
