/*
 * Keeps one service run's fixed coordinates from construction and reads the scheme's mappings
 * lazily, once, on the first call to any mapping getter. loadMappings fills four shared fields in
 * order: source fields, then dimension relations, then combined rows into a group, then source
 * defaults. The later steps look source dimensions up in the first step's map. Custom parameters
 * and the result map are mutable and shared by everyone holding the context; the getters hand out
 * the internal collections themselves.
 */
package kd.fi.bcm.business.integrationnew.ctx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedTargetItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.integrationnew.service.AbstractIntegrateService;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;

/**
 * The run of one integration service. The scheme's mappings are read on first use: source fields
 * (bcm_isbaseentlist), dimension mappings (bcm_isdimmap: mappedtype 1 single, 2 combined with
 * their rows in bcm_isgroupmap) and source default values (bcm_issrcdefault).
 */
public class IntegrateContext implements IIntegrateContext {

    private final Pair<Long, String> model;
    private final Pair<Long, String> schema;
    private final Pair<Long, String> currency;
    private final Pair<Long, String> scene;
    private final Pair<Long, String> fy;
    private final Pair<Long, String> period;
    private final Pair<Long, String> org;
    /**
     * Empty set when the shorter constructor is used; not part of IIntegrateContext, so only
     * callers that hold this class can read it.
     */
    private final Set<Long> templateIds;
    private final Class<? extends AbstractIntegrateService> integrateService;
    /**
     * ConcurrentHashMap rejects null values, which is why putCustomParam removes the key when
     * given null.
     */
    private final Map<String, Object> customParams = new ConcurrentHashMap<>(16);
    /**
     * Insertion-ordered and not synchronized: rows come back in the order services put them.
     */
    private final Map<MappedRow, ValueList> result = new LinkedHashMap<>(16);
    private Map<Long, MappedDimItem> sourceDims;
    private DimMappedRelation relation;
    private List<MappedGroup> groups;
    private Map<Long, DimMappedRelation.SourceDefault> sourceDefaults;

    public IntegrateContext(Pair<Long, String> model, Pair<Long, String> schema, Pair<Long, String> currency, Pair<Long, String> scene,
            Pair<Long, String> fy, Pair<Long, String> period, Pair<Long, String> org, Class<? extends AbstractIntegrateService> integrateService) {
        this(model, schema, currency, scene, fy, period, org, Collections.emptySet(), integrateService);
    }

    public IntegrateContext(Pair<Long, String> model, Pair<Long, String> schema, Pair<Long, String> currency, Pair<Long, String> scene,
            Pair<Long, String> fy, Pair<Long, String> period, Pair<Long, String> org, Set<Long> templateIds,
            Class<? extends AbstractIntegrateService> integrateService) {
        this.model = model;
        this.schema = schema;
        this.currency = currency;
        this.scene = scene;
        this.fy = fy;
        this.period = period;
        this.org = org;
        this.templateIds = templateIds;
        this.integrateService = integrateService;
    }

    /**
     * Synchronized, so concurrent first calls load only once. Every reader of the lazy fields goes
     * through here, and the relation != null check makes later calls return at once.
     */
    private synchronized void loadMappings() {
        if (relation != null) {
            return;
        }
        // Keyed by bcm_isbaseentlist id. The entries below only keep source dimensions found in
        // this map and silently drop any others.
        sourceDims = new LinkedHashMap<>(16);
        // Shared by the base entity, dimension map and source default queries. Group maps filter
        // on "schemeid" instead.
        QFilter byScheme = new QFilter("scheme", "=", schema.p1);
        QueryServiceHelper.query("bcm_isbaseentlist", "id,number", byScheme.toArray())
                .forEach(e -> sourceDims.put(e.getLong("id"), new MappedDimItem(e.getLong("id"), e.getString("number"))));
        relation = new DimMappedRelation();
        groups = new ArrayList<>(8);
        // A map and its rows are loaded whole: their source and target entries are read one after the other.
        for (DynamicObject map : BusinessDataServiceHelper.load("bcm_isdimmap", "id,mappedtype,sequence,isdimmapsrcentry.srcdimension,isdimmaptargentry.tagdimension",
                byScheme.toArray(), "sequence")) {
            // Loaded in "sequence" order, which decides which single pair survives when two maps
            // use the same source dimension. addSingleDimRelation keys by source id, so the later
            // map replaces the earlier one.
            List<MappedDimItem> srcs = new ArrayList<>(2);
            for (DynamicObject e : map.getDynamicObjectCollection("isdimmapsrcentry")) {
                MappedDimItem src = sourceDims.get(e.getLong("srcdimension.id"));
                if (src != null) {
                    srcs.add(src);
                }
            }
            for (DynamicObject e : map.getDynamicObjectCollection("isdimmaptargentry")) {
                long targetDimId = e.getLong("tagdimension.id");
                MappedDimItem target = new MappedDimItem(targetDimId, MemberReader.getDimensionNumById(targetDimId));
                // Runs once per target entry. For a single map with source A and targets X then Y,
                // the pair (A,Y) overwrites (A,X). Maps of any type other than single or combined
                // add nothing to the relation.
                if (DimMappTypeEnum.SIMPLE.getCode().equals(map.getString("mappedtype"))) {
                    srcs.forEach(src -> relation.addSingleDimRelation(new DimMappedRelation.SingleDimRelationPair(src, target)));
                } else if (DimMappTypeEnum.COMBO.getCode().equals(map.getString("mappedtype"))) {
                    // All combined maps pour into one shared pair of id-keyed maps, so a dimension
                    // used by several combined maps appears once.
                    srcs.forEach(src -> relation.getMultiDimRelaionPair().getSourceDimMap().put(src.getId(), src));
                    relation.getMultiDimRelaionPair().getTargetDimMap().put(targetDimId, target);
                }
            }
        }
        List<MappedRow> rows = new ArrayList<>(16);
        String select = "id,isnegate,isgroupsrcmapentry.srcdimension,isgroupsrcmapentry.srcmembnumber,isgroupsrcmapentry.scope,"
                + "isgroupsrcmapentry.seq,isgrouptargmapentry.tagdimension,isgrouptargmapentry.tarmembnumber";
        for (DynamicObject map : BusinessDataServiceHelper.load("bcm_isgroupmap", select, new QFilter("schemeid", "=", schema.p1).toArray())) {
            // Each loaded group map becomes one row; the load gives no sort order, so rows follow
            // the query's order.
            MappedRow row = new MappedRow(map.getBoolean("isnegate"));
            rows.add(row);
            for (DynamicObject e : map.getDynamicObjectCollection("isgroupsrcmapentry")) {
                MappedDimItem src = sourceDims.get(e.getLong("srcdimension.id"));
                if (src != null) {
                    MappedSourceItem item = new MappedSourceItem(0L, e.getString("srcmembnumber"), src, e.getInt("seq"), e.getInt("scope"), false, false);
                    // Keyed by the source dimension, so a row holds at most one item per
                    // dimension. A later entry with a different member number is merged into the
                    // first; one with the same number is dropped.
                    MappedSourceItem old = row.getSrcMapped().putIfAbsent(src.getMappedKey(), item);
                    if (old != null && old != item && !old.getNumber().equals(item.getNumber())) {
                        old.mergeSourceItem(item);
                    }
                }
            }
            for (DynamicObject e : map.getDynamicObjectCollection("isgrouptargmapentry")) {
                long targetDimId = e.getLong("tagdimension.id");
                // Entries with no target dimension (id 0) are skipped. Targets are keyed by
                // dimension number, so a later entry for the same dimension replaces the earlier
                // one.
                if (targetDimId != 0L) {
                    row.getTargMapped().put(MemberReader.getDimensionNumById(targetDimId), new MappedTargetItem(e.getString("tarmembnumber")));
                }
            }
        }
        // Every row goes into a single group, so getCombineMappedGroup returns a list of exactly
        // one group, empty when the scheme has no group maps.
        MappedGroup group = new MappedGroup();
        rows.forEach(group::addMappedRow);
        groups.add(group);
        sourceDefaults = new HashMap<>(8);
        // Several default rows for the same source dimension accumulate into one SourceDefault, in
        // query order. Rows whose dimension is not a known source field are skipped.
        for (DynamicObject e : QueryServiceHelper.query("bcm_issrcdefault", "srcdimension,srcmembnumber", byScheme.toArray())) {
            MappedDimItem src = sourceDims.get(e.getLong("srcdimension"));
            if (src != null) {
                sourceDefaults.computeIfAbsent(src.getId(), k -> new DimMappedRelation.SourceDefault(src)).getDefVals()
                        .add(SimpleItem.newOne(0L, e.getString("srcmembnumber")));
            }
        }
    }

    @Override
    public Pair<Long, String> getModel() {
        return model;
    }

    @Override
    public Pair<Long, String> getSchema() {
        return schema;
    }

    @Override
    public Pair<Long, String> getCurrency() {
        return currency;
    }

    @Override
    public Pair<Long, String> getScene() {
        return scene;
    }

    @Override
    public Pair<Long, String> getFy() {
        return fy;
    }

    @Override
    public Pair<Long, String> getPeriod() {
        return period;
    }

    @Override
    public Pair<Long, String> getOrg() {
        return org;
    }

    /**
     * Returns the set given at construction, not a copy.
     */
    public Set<Long> getTemplateIds() {
        return templateIds;
    }

    @Override
    public Class<? extends AbstractIntegrateService> getIntegrateService() {
        return integrateService;
    }

    @Override
    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    @Override
    public void putCustomParam(String key, Object value) {
        // A null value means "unset", so the key is removed rather than stored.
        if (value == null) {
            customParams.remove(key);
        } else {
            customParams.put(key, value);
        }
    }

    @Override
    public DimMappedRelation getMappedRelation() {
        // Ensures the lazy load has run; the returned relation is the internal instance, so
        // changes to it are seen by every later caller.
        loadMappings();
        return relation;
    }

    @Override
    public List<MappedGroup> getCombineMappedGroup() {
        loadMappings();
        return groups;
    }

    @Override
    public MappedDimItem getMappedDimItemById(Long dimId) {
        // Null when the id is not one of the scheme's source fields.
        loadMappings();
        return sourceDims.get(dimId);
    }

    @Override
    public Map<Long, DimMappedRelation.SourceDefault> getSourceDefaultValsMap() {
        loadMappings();
        return sourceDefaults;
    }

    @Override
    public Map<MappedRow, ValueList> getResult() {
        // Not filled here; services add entries to this live map.
        return result;
    }
}
