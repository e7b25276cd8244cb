/*
 * Seeds the preset investment change types for one or more models through batch SQL inserts into
 * t_bcm_invchangetype, and can also write per-language names into t_bcm_invchangetype_l. It also
 * builds query filters that combine a model's own change types with the shared preset types stored
 * under model 0. DEFAULT_DATA_MAPPER supplies the number, the multi-language name and the change
 * flag for each preset. The insert step returns its parameter arrays, and addMultiLang reads the
 * generated id from index 0 and the number from index 1. isDefaultNumber recognises the preset
 * numbers along with BD998 and BD999.
 */
package kd.fi.bcm.business.invest.changecase;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LanguageTranslateUtil;
import kd.fi.bcm.common.util.UserUtils;

/**
 * 投资变动类型升级服务
 */
public class InvChangeTypeServiceHelper {

    /**
     * 投资变更类型
     */
    public static final List<Tuple<String, MultiLangEnumBridge, String>> DEFAULT_DATA_MAPPER = new ArrayList<>();

    static {
        // Each tuple holds p1, the number; p2, the name resource; and p3, the value written to
        // fchange (here "0", "1" or "2").
        DEFAULT_DATA_MAPPER.add(Tuple.create("BD001", new MultiLangEnumBridge("系统上线初始化新增", "InvChangeTypeUpgradeService_0", "fi-bcm-business"), "0"));
        DEFAULT_DATA_MAPPER.add(Tuple.create("BD002", new MultiLangEnumBridge("新设子公司", "InvChangeTypeUpgradeService_1", "fi-bcm-business"), "1"));
        DEFAULT_DATA_MAPPER.add(Tuple.create("BD003", new MultiLangEnumBridge("并购子公司（非同控）新增", "InvChangeTypeUpgradeService_2", "fi-bcm-business"), "1"));
        DEFAULT_DATA_MAPPER.add(Tuple.create("BD004", new MultiLangEnumBridge("并购子公司（同控）新增", "InvChangeTypeUpgradeService_3", "fi-bcm-business"), "1"));
        DEFAULT_DATA_MAPPER.add(Tuple.create("BD005", new MultiLangEnumBridge("子公司（同控）处置", "InvChangeTypeUpgradeService_4", "fi-bcm-business"), "2"));
        DEFAULT_DATA_MAPPER.add(Tuple.create("BD006", new MultiLangEnumBridge("子公司（非同控）处置", "InvChangeTypeUpgradeService_5", "fi-bcm-business"), "2"));
        DEFAULT_DATA_MAPPER.add(Tuple.create("BD007", new MultiLangEnumBridge("清算后重新回购新增", "InvChangeTypeUpgradeService_6", "fi-bcm-business"), "1"));
        DEFAULT_DATA_MAPPER.add(Tuple.create("BD008", new MultiLangEnumBridge("新设合并变更启用", "InvChangeTypeUpgradeService_7", "fi-bcm-business"), "0"));
        DEFAULT_DATA_MAPPER.add(Tuple.create("BD009", new MultiLangEnumBridge("新设合并变更禁用", "InvChangeTypeUpgradeService_8", "fi-bcm-business"), "0"));
        DEFAULT_DATA_MAPPER.add(Tuple.create("BD010", new MultiLangEnumBridge("控制权不变增资", "InvChangeTypeUpgradeService_9", "fi-bcm-business"), "0"));
        DEFAULT_DATA_MAPPER.add(Tuple.create("BD011", new MultiLangEnumBridge("控制权不变购买少数股权", "InvChangeTypeUpgradeService_10", "fi-bcm-business"), "0"));
        DEFAULT_DATA_MAPPER.add(Tuple.create("BD012", new MultiLangEnumBridge("控制权不变处置少数股权", "InvChangeTypeUpgradeService_11", "fi-bcm-business"), "0"));
        DEFAULT_DATA_MAPPER.add(Tuple.create("BD013", new MultiLangEnumBridge("控制权不变减资", "InvChangeTypeUpgradeService_12", "fi-bcm-business"), "0"));
        DEFAULT_DATA_MAPPER.add(Tuple.create("BD014", new MultiLangEnumBridge("控制权不变少数股东增资导致股权变动", "InvChangeTypeUpgradeService_13", "fi-bcm-business"), "0"));
    }

    /**
     * Single-model shortcut for the overload below; it inserts the default types only and writes
     * no language rows.
     */
    public static List<Object[]> setDefaultChangeType(Long modelid) {
        return setDefaultChangeType(Collections.singletonList(modelid));
    }

    /**
     * All models share one timestamp and the current user as both creator and modifier.
     */
    public static List<Object[]> setDefaultChangeType(Collection<Long> modelids) {
        Date now = new java.util.Date();
        Long userid = UserUtils.getUserId();
        List<Object[]> allInsertChangeType = new ArrayList<>(16);
        modelids.forEach(mid -> allInsertChangeType.addAll(insertChangeType(mid, now, userid, DEFAULT_DATA_MAPPER)));
        return allInsertChangeType;
    }

    /**
     * Lets a caller seed a chosen list of types; language rows are written after every model is
     * inserted, so the generated ids are already known.
     */
    public static List<Object[]> setDefaultChangeType(Collection<Long> modelIds, List<Tuple<String, MultiLangEnumBridge, String>> resMap) {
        Date now = new java.util.Date();
        Long userid = UserUtils.getUserId();
        List<Object[]> allInsertChangeType = new ArrayList<>(16);
        modelIds.forEach(mid -> allInsertChangeType.addAll(insertChangeType(mid, now, userid, resMap)));
        addMultiLang(resMap, allInsertChangeType);
        return allInsertChangeType;
    }

    /**
     * Writes one language row per inserted type per language; with 2 models, 3 types and 2
     * languages each, the 6 inserted rows give 12 items. Translations are keyed by number, so each
     * one is fetched once and reused across models.
     */
    private static void addMultiLang(List<Tuple<String, MultiLangEnumBridge, String>> resMap, List<Object[]> objects) {

        Map<String, Map<Lang, String>> translateMap = new HashMap<>(2);
        resMap.forEach(tuple -> {
            MultiLangEnumBridge p2 = tuple.p2;
            String description = p2.getDescription();
            String resourceID = p2.getResourceID();
            String systemType = p2.getSystemType();
            Map<Lang, String> translate = LanguageTranslateUtil.getTranslate(description, resourceID, systemType);
            translateMap.put(tuple.p1, translate);
        });
        List<Object[]> items = Lists.newArrayList();
        objects.forEach(array -> {
            Object id = array[0];
            Object number = array[1];
            // Lookup by number finds an entry because the caller built objects from this same
            // resMap.
            Map<Lang, String> langStringMap = translateMap.get(number);
            langStringMap.forEach((lang, name) -> {
                // Slot 0 is left for the primary key set below; the layout matches the columns
                // (fpkid, fid, flocaleid, fname).
                Object[] param = new Object[4];
                param[1] = id;
                param[2] = lang.toString();
                param[3] = name;
                items.add(param);
            });
        });
        // Generates one string id per item and assigns them in list order.
        String[] pks = GlobalIdUtil.genStringIds(items.size());
        for (int i = 0; i < pks.length; i++) {
            items.get(i)[0] = pks[i];
        }
        if (items.isEmpty()) {
            return;
        }
        String insertSql = "INSERT INTO t_bcm_invchangetype_l (fpkid, fid, flocaleid, fname) VALUES(?, ?, ?, ?)";
        DB.executeBatch(DBRoute.of("bcm"), insertSql, items);
    }

    /**
     * Inserts one row per mapper entry for the model and returns the parameter arrays that were
     * inserted rather than re-reading the rows.
     */
    private static List<Object[]> insertChangeType(Long modelId, Date time, Long userid, List<Tuple<String, MultiLangEnumBridge, String>> defaultDataMapper) {
        String insertChangeTypeSql = "INSERT into t_bcm_invchangetype(fid,fnumber,fname,fmodelid,fchange,fisdefault,fmodifierid,fmodifytime,fcreatorid,fcreatetime) values (?,?,?,?,?,?,?,?,?,?)";
        List<Object[]> valueList = new ArrayList<>(defaultDataMapper.size());
        long[] genGlobalLongIds = GlobalIdUtil.genGlobalLongIds(defaultDataMapper.size());
        for (int i = 0; i < defaultDataMapper.size(); i++) {
            Tuple<String, MultiLangEnumBridge, String> item = defaultDataMapper.get(i);
            Object[] value = new Object[10];
            // Index 0 (id) and index 1 (number) are what addMultiLang reads back.
            value[0] = genGlobalLongIds[i];
            value[1] = item.p1;
            // fname stores the name resolved by loadKDString, while the other languages go to the
            // _l table.
            value[2] = item.p2.loadKDString();
            value[3] = modelId;
            value[4] = item.p3;
            // Marks every seeded row as a default type.
            value[5] = '1';
            value[6] = userid;
            value[7] = time;
            value[8] = userid;
            value[9] = time;
            valueList.add(value);
        }
        if (!valueList.isEmpty()) {
            DB.executeBatch(BCMConstant.DBROUTE, insertChangeTypeSql, valueList);
        }
        return valueList;
    }

    /**
     * Maps each preset number to its resource id; the numbers match those in DEFAULT_DATA_MAPPER.
     */
    private static Map<String, String> getResIdMapper() {
        Map<String, String> map = new HashMap<>();
        map.put("BD001", "InvChangeTypeUpgradeService_0");
        map.put("BD002", "InvChangeTypeUpgradeService_1");
        map.put("BD003", "InvChangeTypeUpgradeService_2");
        map.put("BD004", "InvChangeTypeUpgradeService_3");
        map.put("BD005", "InvChangeTypeUpgradeService_4");
        map.put("BD006", "InvChangeTypeUpgradeService_5");
        map.put("BD007", "InvChangeTypeUpgradeService_6");
        map.put("BD008", "InvChangeTypeUpgradeService_7");
        map.put("BD009", "InvChangeTypeUpgradeService_8");
        map.put("BD010", "InvChangeTypeUpgradeService_9");
        map.put("BD011", "InvChangeTypeUpgradeService_10");
        map.put("BD012", "InvChangeTypeUpgradeService_11");
        map.put("BD013", "InvChangeTypeUpgradeService_12");
        map.put("BD014", "InvChangeTypeUpgradeService_13");
        return map;
    }

    /**
     * True for BD001–BD014, BD998 and BD999; for example "BD010" gives true and "BD015" gives
     * false.
     */
    public static boolean isDefaultNumber(String number) {
        Set<String> numbers = Sets.newHashSet(getResIdMapper().keySet());
        numbers.add("BD998");
        numbers.add("BD999");
        return numbers.contains(number);
    }

    /**
     * Returns id, number and name filtered on the model id, the isdefault flag and model 0.
     */
    public static DynamicObjectCollection findChangeType(long modelId) {
        QFilter qFilter = new QFilter("model", "=", modelId).and("isdefault", "!=", "1").or(new QFilter("model", "=", 0L));
        return QueryServiceHelper.query("bcm_invchangetype", "id,number,name", new QFilter[]{qFilter});
    }

    /**
     * Uses the shared filter builder with no extra condition on the preset types.
     */
    public static QFilter modelChangeTypeFilter(Object modelId) {
        return modelChangeTypeFilter(modelId, filter -> {
        });
    }

    /**
     * Keeps BD998 and BD999 out of the preset candidates offered by this filter.
     */
    public static QFilter invShareRelaF7ChangeTypeFilter(Object modelId) {
        return modelChangeTypeFilter(modelId, filter -> filter.and("number", "not in", Lists.newArrayList("BD998", "BD999")));
    }

    /**
     * func can add conditions to the preset filter before the query runs.
     */
    private static QFilter modelChangeTypeFilter(Object modelId, Consumer<QFilter> func) {
        QFilter filter = new QFilter("model", "=", 0L).and("isdefault", "=", "1");
        func.accept(filter);
        DynamicObjectCollection changeTypes = QueryServiceHelper.query("bcm_invchangetype", "id,number", new QFilter[]{filter}, "createtime");
        //按编码去除重复的预置变更类型
        List<DynamicObject> collect = changeTypes.stream().collect(Collectors.collectingAndThen(Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing((Function<DynamicObject, String>) type -> type.getString("number")))), ArrayList::new));

        List<Long> invChangeTypeIdDefault = collect.stream().map(coll -> coll.getLong("id")).collect(Collectors.toList());
        // The result admits the model's rows that are not flagged default, plus only the
        // deduplicated preset ids from model 0.
        return new QFilter("model", "=", modelId).and("isdefault", "!=", "1").or(new QFilter("model", "=", 0L).and("id", "in", invChangeTypeIdDefault));
    }
}
