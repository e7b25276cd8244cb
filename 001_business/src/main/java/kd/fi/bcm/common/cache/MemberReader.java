/*
 * Three layers of lookup share the caches. Model rows are read once into the common cache under
 * id, number and show-number keys; a model's dimension rows are cached per model number in the
 * dimension member cache; and the members of an entity are loaded into a Tree of
 * IDNumberTreeNodes, indexed by id, number, lowercase number and long number, cached per model,
 * entity and dimension. Finders reduce their arguments to a model number, pick the member entity
 * of the dimension and read one index; those returning one member give NotFoundTreeNode rather
 * than null.
 */
package kd.fi.bcm.common.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Reads models (bcm_model), their dimensions (bcm_dimension) and the members of a dimension (the
 * dimension's member entity) and keeps them as IDNumberTreeNode trees in the dimension member cache,
 * keyed by model number, so that a change of the model's dimensions drops them.
 */
public class MemberReader {
    private static final String MODEL = "bcm_model";
    private static final String DIMENSION = "bcm_dimension";
    /** Member fields kept on the nodes (getProperty), read when the member entity has them. */
    private static final String[] PROPERTY_PATHS = {"drcrdirect", "entryrate", "changeway", "exchange", "isversioned",
        "scenequote.id", "cslscheme.id", "accountpart.isaccountoffset", "expmonth", "expday", "datatype", "isexchangerate"};

    private MemberReader() {
    }

    // ---- models ----

    private static Map<String, DynamicObject> models() {
        // All models are read in one query and each row is stored under three prefixed keys, e.g.
        // id 5 and number "M1" give "id#5" and "num#M1", so an id and a number with the same text
        // cannot collide.
        return GlobalCacheServiceHelper.getOrLoadFromCommonCache("bcm-models", () -> {
            Map<String, DynamicObject> map = new HashMap<>();
            for (DynamicObject row : QueryServiceHelper.query(MODEL, "id, number, shownumber", new QFilter[0])) {
                map.put("id#" + row.getLong("id"), row);
                map.put("num#" + row.getString("number"), row);
                map.put("show#" + row.getString("shownumber"), row);
            }
            return map;
        });
    }

    private static DynamicObject model(String key) {
        DynamicObject row = models().get(key);
        if (row == null) {
            // On a miss the whole model map is dropped and read again once, so a model added after
            // the first load is found; a key still missing returns null, and each such call
            // repeats the query.
            GlobalCacheServiceHelper.getCommonCache().invalidateByKey("bcm-models");
            row = models().get(key);
        }
        return row;
    }

    public static String findModelNumberById(Object modelId) {
        DynamicObject row = model("id#" + LongUtil.toLong(modelId));
        return row == null ? null : row.getString("number");
    }

    public static String findModelSNumberById(Object modelId) {
        DynamicObject row = model("id#" + LongUtil.toLong(modelId));
        return row == null ? null : row.getString("shownumber");
    }

    public static Long findModelIdByNum(String modelNum) {
        DynamicObject row = model("num#" + modelNum);
        // An unknown number gives 0L rather than null.
        return row == null ? 0L : row.getLong("id");
    }

    public static Long findModelIdByShowNum(String showNum) {
        DynamicObject row = model("show#" + showNum);
        return row == null ? 0L : row.getLong("id");
    }

    public static String findModelNumberByShowNum(String showNum) {
        DynamicObject row = model("show#" + showNum);
        return row == null ? null : row.getString("number");
    }

    private static String modelNum(Object model) {
        // A String is taken as a model number as it is; any other value is treated as a model id
        // and turned into its number.
        return model instanceof String ? (String) model : findModelNumberById(model);
    }

    // ---- dimensions ----

    /** The model's dimensions by number, in their order (dseq). */
    public static Map<String, DynamicObject> getDimDyoByModelId(Long modelId) {
        return dims(findModelNumberById(modelId));
    }

    private static Map<String, DynamicObject> dims(String modelNum) {
        // Cached under "modelnumber#dimensions" in the dimension member cache; the LinkedHashMap
        // keeps the dseq order of the query, and a later row with the same number would replace an
        // earlier one.
        return GlobalCacheServiceHelper.getDimMemberCache().getOrLoad(modelNum + "#dimensions", () -> {
            Map<String, DynamicObject> map = new LinkedHashMap<>();
            QueryServiceHelper.query(DIMENSION, "id, number, name, shortnumber, membermodel, fieldmapped, dseq, issysdimension",
                    new QFilter[]{new QFilter("model.number", "=", modelNum)}, "dseq")
                    .forEach(row -> map.put(row.getString("number"), row));
            return map;
        });
    }

    private static DynamicObject dimById(Long dimId) {
        // Only the dimension's model number comes from this query, which runs on every call; the
        // full row is then taken from that model's cached dimensions, so it has the same fields
        // getDimDyoByModelId gives.
        DynamicObject row = QueryServiceHelper.queryOne(DIMENSION, "id, model.number as modelnumber", new QFilter[]{new QFilter("id", "=", dimId)});
        if (row == null) {
            return null;
        }
        return dims(row.getString("modelnumber")).values().stream().filter(d -> d.getLong("id") == dimId).findFirst().orElse(null);
    }

    public static DynamicObject getDimensionDynById(Long dimId) {
        return dimById(dimId);
    }

    public static String getDimensionNumById(Long dimId) {
        DynamicObject dim = dimById(dimId);
        return dim == null ? null : dim.getString("number");
    }

    public static String getDimensionNameById(Long dimId) {
        DynamicObject dim = dimById(dimId);
        return dim == null ? null : dim.getString("name");
    }

    public static Long getDimensionIdByNum(Long modelId, String dimNum) {
        DynamicObject dim = dims(findModelNumberById(modelId)).get(dimNum);
        // 0L when the model has no dimension of that number.
        return dim == null ? 0L : dim.getLong("id");
    }

    public static boolean isExistDimension(String modelNum, String dimNum) {
        return dims(modelNum).containsKey(dimNum);
    }

    public static boolean isExistChangeTypeDimension(Object model) {
        return isExistDimension(modelNum(model), PresetConstant.CHANGETYPE_DIM);
    }

    public static boolean isExistAuditTrailDimension(Object model) {
        return isExistDimension(modelNum(model), PresetConstant.AUDITTRIAL_DIM);
    }

    /** The entity holding the members of the dimension. */
    public static String getEntityNumberByDim(String modelNum, String dimNum) {
        DynamicObject dim = dims(modelNum).get(dimNum);
        String entity = dim == null ? null : dim.getString("membermodel");
        // The dimension's membermodel is used when set; otherwise, or for an unknown dimension,
        // the entity comes from DimEntityNumEnum by the dimension number.
        return entity == null || entity.isEmpty() ? DimEntityNumEnum.getEntieyNumByNumber(dimNum) : entity;
    }

    private static Map<String, String> dimMap(String modelNum, boolean userDefinedOnly, boolean byShortNumber) {
        Map<String, String> map = new LinkedHashMap<>();
        dims(modelNum).values().forEach(d -> {
            // userDefinedOnly skips rows flagged issysdimension; byShortNumber maps shortnumber to
            // number, otherwise number to name, in dseq order.
            if (!userDefinedOnly || !d.getBoolean("issysdimension")) {
                map.put(d.getString(byShortNumber ? "shortnumber" : "number"), d.getString(byShortNumber ? "number" : "name"));
            }
        });
        return map;
    }

    public static Map<String, String> getDimNumberMapNameById(Long modelId) {
        return dimMap(findModelNumberById(modelId), false, false);
    }

    public static Map<String, String> getUsetDefineDimNumberMapNameById(long modelId) {
        return dimMap(findModelNumberById(modelId), true, false);
    }

    public static Map<String, String> getDimensionNumber2nameMap(String modelNum) {
        return dimMap(modelNum, false, false);
    }

    public static Map<String, String> getDimensionShortNumber2NumberMap(String modelNum) {
        return dimMap(modelNum, false, true);
    }

    /** (dimension id to number, dimension number to id) of the model. */
    public static Pair<Map<Long, String>, Map<String, Long>> getModelDimIDAndNumberMap(long modelId) {
        Map<Long, String> id2num = new LinkedHashMap<>();
        Map<String, Long> num2id = new LinkedHashMap<>();
        dims(findModelNumberById(modelId)).values().forEach(d -> {
            id2num.put(d.getLong("id"), d.getString("number"));
            // Both maps are filled from the same dseq-ordered rows, so they hold the same
            // dimensions in the same order.
            num2id.put(d.getString("number"), d.getLong("id"));
        });
        return Pair.onePair(id2num, num2id);
    }

    // ---- members ----

    /** The members of one entity in one model, indexed. */
    private static final class Tree {
        final Map<Long, IDNumberTreeNode> byId = new LinkedHashMap<>();
        final Map<String, List<IDNumberTreeNode>> byNumber = new HashMap<>();
        final Map<String, IDNumberTreeNode> byLowerNumber = new HashMap<>();
        final Map<String, IDNumberTreeNode> byLongNumber = new HashMap<>();

        IDNumberTreeNode first(String number) {
            List<IDNumberTreeNode> nodes = byNumber.get(number);
            if (nodes == null) {
                return IDNumberTreeNode.NotFoundTreeNode;
            }
            // Several members can share a number (a member and its shares); a non-shared one is
            // preferred, else the first in load order, and a number not present gives
            // NotFoundTreeNode.
            return nodes.stream().filter(n -> !n.isShare()).findFirst().orElse(nodes.get(0));
        }
    }

    private static Tree tree(Object model, String entity) {
        return tree(model, entity, null);
    }

    /** The members of the entity in the model; of the one dimension when the entity holds several. */
    private static Tree tree(Object model, String entity, String dimNum) {
        String modelNum = modelNum(model);
        // The cache key joins model number, entity and dimension number; with no dimension it ends
        // in "#null", so the whole-entity tree and each per-dimension tree of the same entity are
        // cached apart.
        return GlobalCacheServiceHelper.getDimMemberCache().getOrLoad(modelNum + "#" + entity + "#" + dimNum,
                () -> loadTree(modelNum, entity, dimNum));
    }

    private static Tree loadTree(String modelNum, String entity, String dimNum) {
        Set<String> props = new HashSet<>();
        // Only fields the entity declares are selected, so one loader serves member entities of
        // different shapes; missing fields get the defaults set below.
        MetadataServiceHelper.getDataEntityType(entity).getProperties().forEach(p -> props.add(p.getName()));
        StringBuilder select = new StringBuilder("id, number");
        String[] optional = {"name", "parent", "longnumber", "isleaf", "storagetype", "aggoprt", "copyfrom", "dimension", "dseq"};
        for (String field : optional) {
            if (props.contains(field)) {
                select.append(", ").append(field);
            }
        }
        boolean hasCurrency = props.contains("currency");
        if (hasCurrency) {
            // Currency is read through its base data number, aliased so it does not clash with the
            // currency field itself.
            select.append(", currency.number as currencynumber");
        }
        List<String> paths = new ArrayList<>();
        for (String path : PROPERTY_PATHS) {
            // A dotted path is kept when its first part is a field, e.g. "cslscheme.id" needs
            // "cslscheme".
            if (props.contains(path.split("\\.")[0])) {
                paths.add(path);
                select.append(", ").append(path);
            }
        }
        boolean hasDim = props.contains("dimension");
        Map<Long, String> dimNums = new HashMap<>();
        if (hasDim) {
            // Dimension ids are mapped to numbers from the model's cached dimensions so each node
            // can carry its dimension number.
            dims(modelNum).values().forEach(d -> dimNums.put(d.getLong("id"), d.getString("number")));
        }
        List<QFilter> filters = new ArrayList<>();
        if (props.contains("model")) {
            // Entities without a model field are read in full, with no model filter.
            filters.add(new QFilter("model.number", "=", modelNum));
        }
        if (hasDim && dimNum != null) {
            // The dimension filter applies only when the entity has a dimension field and a
            // dimension was named.
            filters.add(new QFilter("dimension.number", "=", dimNum));
        }
        Collection<DynamicObject> rows = QueryServiceHelper.query(entity, select.toString(),
                filters.toArray(new QFilter[0]), props.contains("dseq") ? "dseq" : "number");
        Tree tree = new Tree();
        Map<Long, Long> parents = new HashMap<>();
        for (DynamicObject row : rows) {
            if (tree.byId.containsKey(row.getLong("id"))) {
                // Only the first row of an id is kept.
                continue;
            }
            long dimId = hasDim ? row.getLong("dimension") : 0L;
            // Defaults when a field is missing: storage type STORAGE, aggregation -1, copyfrom 0,
            // name and long number equal to the number, and leaf true.
            String storage = props.contains("storagetype") ? row.getString("storagetype") : StorageTypeEnum.STORAGE.getOIndex();
            String agg = props.contains("aggoprt") ? row.getString("aggoprt") : null;
            Long copyfrom = props.contains("copyfrom") ? row.getLong("copyfrom") : 0L;
            IDNumberTreeNode node = new IDNumberTreeNode(row.getLong("id"), row.getString("number"),
                    props.contains("name") ? row.getString("name") : row.getString("number"), toInt(agg, -1), toInt(storage, 0),
                    props.contains("longnumber") ? row.getString("longnumber") : row.getString("number"), null,
                    !props.contains("isleaf") || row.getBoolean("isleaf"), copyfrom, dimId, dimNums.get(dimId));
            if (hasCurrency) {
                node.setCurrency(row.getString("currencynumber"));
            }
            // Properties are stored under the path as written, e.g. "cslscheme.id", which is the
            // key callers pass to getProperty.
            paths.forEach(p -> node.putProperty(p, row.get(p)));
            if (props.contains("parent")) {
                // Parent ids are kept aside and linked after all rows are read, since a parent may
                // come after its child in query order.
                parents.put(node.getId(), row.getLong("parent"));
            }
            tree.byId.put(node.getId(), node);
            tree.byNumber.computeIfAbsent(node.getNumber(), k -> new ArrayList<>()).add(node);
            // putIfAbsent keeps the first member in query order for each lowercase number and each
            // long number.
            tree.byLowerNumber.putIfAbsent(node.getNumber().toLowerCase(java.util.Locale.ENGLISH), node);
            tree.byLongNumber.putIfAbsent(node.getLongNumber(), node);
        }
        tree.byId.values().forEach(node -> {
            // A parent id that is 0, absent or outside this tree leaves the node a root.
            IDNumberTreeNode parent = tree.byId.get(parents.get(node.getId()));
            if (parent != null) {
                parent.addChild(node);
            }
            // A shared member is linked to the node its copyfrom id names, only when that node is
            // in the same tree.
            IDNumberTreeNode base = node.isShare() ? tree.byId.get(node.getCopyfromId()) : null;
            if (base != null) {
                node.setBaseTreeNode(base);
            }
        });
        return tree;
    }

    private static int toInt(String value, int empty) {
        // Blank or non-numeric text gives the default: " 2 " gives 2, and null gives -1 when -1 is
        // the default.
        return NumberUtils.toInt(StringUtils.trim(value), empty);
    }

    private static String entityOf(String modelNum, String dimNum) {
        return getEntityNumberByDim(modelNum, dimNum);
    }

    /** A member of the given member entity by id; NotFoundTreeNode when there is none. */
    public static IDNumberTreeNode findMemberById(Object model, String entity, Long id) {
        // A null id skips the lookup and, like an unknown id, gives NotFoundTreeNode.
        IDNumberTreeNode node = id == null ? null : tree(model, entity).byId.get(id);
        return node == null ? IDNumberTreeNode.NotFoundTreeNode : node;
    }

    private static Tree dimTree(String modelNum, String dimNum) {
        // Reads the dimension's own tree, filtered to that dimension when the entity has a
        // dimension field.
        return tree(modelNum, entityOf(modelNum, dimNum), dimNum);
    }

    public static IDNumberTreeNode findMemberByNumber(String modelNum, String dimNum, String number) {
        return dimTree(modelNum, dimNum).first(number);
    }

    public static IDNumberTreeNode findMemberByIgnorCaseNumber(String modelNum, String dimNum, String number) {
        // Lowercasing uses Locale.ENGLISH on both sides, so the match does not depend on the
        // server's default locale.
        IDNumberTreeNode node = number == null ? null
                : dimTree(modelNum, dimNum).byLowerNumber.get(number.toLowerCase(java.util.Locale.ENGLISH));
        return node == null ? IDNumberTreeNode.NotFoundTreeNode : node;
    }

    public static IDNumberTreeNode findMemberByLongNumber(String modelNum, String dimNum, String longNumber) {
        IDNumberTreeNode node = dimTree(modelNum, dimNum).byLongNumber.get(longNumber);
        return node == null ? IDNumberTreeNode.NotFoundTreeNode : node;
    }

    public static boolean isExistMemberById(String modelNum, String dimNum, Long id) {
        return id != null && dimTree(modelNum, dimNum).byId.containsKey(id);
    }

    public static boolean isDynamicStorageType(String modelNum, String dimNum, String number) {
        return findMemberByNumber(modelNum, dimNum, number).getStorageType() == StorageTypeEnum.DYNAMIC;
    }

    /** Every member of the entity in the model (id or number), by id. */
    public static Map<Long, IDNumberTreeNode> getAllNodeFromCache(String entity, Object model) {
        // Returns the cached map itself, not a copy, so changes by the caller would reach every
        // later reader.
        return tree(model, entity).byId;
    }

    public static List<IDNumberTreeNode> getAllNodeByDimNum(String dimNum, String modelNum) {
        // A new list, so the caller may change it without touching the cache.
        return new ArrayList<>(dimTree(modelNum, dimNum).byId.values());
    }

    public static List<IDNumberTreeNode> getSomeNodeByDimNum(String dimNum, String modelNum, List<Long> ids) {
        Map<Long, IDNumberTreeNode> byId = dimTree(modelNum, dimNum).byId;
        List<IDNumberTreeNode> nodes = new ArrayList<>(ids.size());
        // The result follows the order of ids; ids with no member are dropped, so the list can be
        // shorter than ids.
        ids.stream().map(byId::get).filter(Objects::nonNull).forEach(nodes::add);
        return nodes;
    }

    /** Hands every member of the dimension to the consumer. */
    public static void findMemberByConsumer(String modelNum, String dimNum, Consumer<IDNumberTreeNode> consumer) {
        getAllNodeByDimNum(dimNum, modelNum).forEach(consumer);
    }

    /** The entity members of the number (the member and its shares) that pass the predicate. */
    public static List<IDNumberTreeNode> findEntityMemberByPredicate(String modelNum, String number, Predicate<IDNumberTreeNode> predicate) {
        List<IDNumberTreeNode> result = new ArrayList<>();
        // Reads the whole entity tree, where the number's list holds the member and its shares in
        // load order.
        List<IDNumberTreeNode> nodes = tree(modelNum, DimEntityNumEnum.ENTITY.getEntityNum()).byNumber.get(number);
        if (nodes != null) {
            nodes.stream().filter(predicate).forEach(result::add);
        }
        return result;
    }

    /** "dimension_member number" to data type ("datatype" field) of the members of a dimension. */
    public static Map<String, DataTypeEnum> getMemberDataType(Long modelId, String entity, String dimNum) {
        Map<String, DataTypeEnum> map = new HashMap<>();
        tree(modelId, entity).byId.values().forEach(n -> {
            // A member counts when it has a datatype and carries either no dimension number or the
            // requested one; example: dimension "D1" and member "A" give key "D1_A".
            if (n.getProperty("datatype") != null && (n.getDimNumber() == null || n.getDimNumber().equals(dimNum))) {
                map.put(dimNum + "_" + n.getNumber(), DataTypeEnum.getEnumByIndex(String.valueOf(n.getProperty("datatype"))));
            }
        });
        return map;
    }

    private static IDNumberTreeNode byId(Object model, DimEntityNumEnum dim, Long id) {
        return findMemberById(model, dim.getEntityNum(), id);
    }

    private static IDNumberTreeNode byNum(String modelNum, DimEntityNumEnum dim, String number) {
        // Uses the whole-entity tree, with no dimension filter, and prefers a non-shared member of
        // the number.
        return tree(modelNum, dim.getEntityNum()).first(number);
    }

    public static IDNumberTreeNode findEntityMemberById(Object model, Long id) {
        return byId(model, DimEntityNumEnum.ENTITY, id);
    }

    public static IDNumberTreeNode findEntityMemberByNum(String modelNum, String number) {
        return byNum(modelNum, DimEntityNumEnum.ENTITY, number);
    }

    public static IDNumberTreeNode findFyMemberById(Object model, Long id) {
        return byId(model, DimEntityNumEnum.YEAR, id);
    }

    public static IDNumberTreeNode findFyMemberByNum(String modelNum, String number) {
        return byNum(modelNum, DimEntityNumEnum.YEAR, number);
    }

    public static IDNumberTreeNode findPeriodMemberById(Object model, Long id) {
        return byId(model, DimEntityNumEnum.PERIOD, id);
    }

    public static IDNumberTreeNode findPeriodMemberByNum(String modelNum, String number) {
        return byNum(modelNum, DimEntityNumEnum.PERIOD, number);
    }

    public static IDNumberTreeNode findScenaMemberById(Object model, Long id) {
        return byId(model, DimEntityNumEnum.SCENARIO, id);
    }

    public static IDNumberTreeNode findScenaMemberByNum(String modelNum, String number) {
        return byNum(modelNum, DimEntityNumEnum.SCENARIO, number);
    }

    public static IDNumberTreeNode findCurrencyMemberById(Object model, Long id) {
        return byId(model, DimEntityNumEnum.CURRENCY, id);
    }

    public static IDNumberTreeNode findCurrencyMemberByNum(String modelNum, String number) {
        return byNum(modelNum, DimEntityNumEnum.CURRENCY, number);
    }

    public static IDNumberTreeNode findProcessMemberById(Object model, Long id) {
        return byId(model, DimEntityNumEnum.PROCESS, id);
    }

    public static IDNumberTreeNode findProcessMemberByNum(String modelNum, String number) {
        return byNum(modelNum, DimEntityNumEnum.PROCESS, number);
    }
}
