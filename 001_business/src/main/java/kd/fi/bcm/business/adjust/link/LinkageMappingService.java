/*
 * Turns source adjustments into saved linkage adjustments. buildAutoElimLinkage loads the source
 * heads and all their entries, groups the entries by header id, and hands every entry to one
 * LinkageMappingPool before the loop so it can prepare the configurations. For each entry, the
 * pool names the configurations it needs and whether their organizations cover it, and linkEntry
 * builds one entry per target row. Heads and entries are saved only after every source is
 * processed, so an exception in the loop saves nothing from this call.
 */
package kd.fi.bcm.business.adjust.link;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.model.LinkageDataCollector;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.LinkageTypeEnum;
import kd.fi.bcm.common.util.DynUtils;

/**
 * Builds the linkage adjustment of each source adjustment: every source entry whose change type a
 * linkage configuration (bcm_linkagemapping) takes, within the configuration's organizations, gives
 * one entry per target row of the configuration, with the row's members and the source amount
 * times the row's weight (negated for operator "-"). The linkage adjustment copies the source head
 * and points back to it ("linkagelinksource").
 */
public class LinkageMappingService {

    private static final String ADJUST = "bcm_rptadjust";
    private static final String ADJUST_DATA = "bcm_rptadjustdata";
    /** Entry field to the field of the configuration row that sets it. */
    private static final Map<String, String> TARGET_FIELDS = new LinkedHashMap<>(16);
    /**
     * Each of these amounts is multiplied by the row's weight; a null amount stays null.
     */
    private static final String[] AMOUNTS = {"debit", "credit", "summoney", "cvtbeforedebit", "cvtbeforecredit", "cvtbeforesummoney"};

    static {
        // Keys are entry fields and values are configuration row fields, and the names can differ,
        // e.g. "audittrail" reads "audittrial" and "internalcompany" reads "intercompany".
        TARGET_FIELDS.put("account", "account");
        TARGET_FIELDS.put("changetype", "changetype");
        TARGET_FIELDS.put("audittrail", "audittrial");
        TARGET_FIELDS.put("mycompany", "mycompany");
        TARGET_FIELDS.put("internalcompany", "intercompany");
        // Entry fields dim1 to dim6 are filled from the row's userdefined1 to userdefined6.
        for (int i = 1; i <= 6; i++) {
            TARGET_FIELDS.put("dim" + i, "userdefined" + i);
        }
    }

    private final long modelId;
    private final long fyId;
    private final long scenarioId;
    private final long periodId;
    private final List<Long> sourceIds;
    private final EntrySourceEnum entrySource;
    private final boolean failWithoutConfig;

    /** failWithoutConfig: a source adjustment that no configuration takes fails the build. */
    public LinkageMappingService(long modelId, long fyId, long scenarioId, long periodId, List<Long> sourceIds, boolean failWithoutConfig) {
        // Entries built through this constructor carry the CHECKLINKAGECREATE source.
        this(modelId, fyId, scenarioId, periodId, sourceIds, EntrySourceEnum.CHECKLINKAGECREATE, failWithoutConfig);
    }

    /** The entries built carry the given entry source. */
    public LinkageMappingService(long modelId, long fyId, long scenarioId, long periodId, List<Long> sourceIds, EntrySourceEnum entrySource) {
        // Through this constructor a source adjustment that gets no entries never fails the build;
        // its collector value is 0.
        this(modelId, fyId, scenarioId, periodId, sourceIds, entrySource, false);
    }

    private LinkageMappingService(long modelId, long fyId, long scenarioId, long periodId, List<Long> sourceIds, EntrySourceEnum entrySource,
            boolean failWithoutConfig) {
        this.modelId = modelId;
        this.fyId = fyId;
        this.scenarioId = scenarioId;
        this.periodId = periodId;
        this.sourceIds = sourceIds;
        this.entrySource = entrySource;
        this.failWithoutConfig = failWithoutConfig;
    }

    /** For source adjustments of one model, scenario, year and period, read from the first of them. */
    public static LinkageMappingService newObject(List<Long> sourceIds, EntrySourceEnum entrySource) {
        // Only one head is read, so all source ids are assumed to share its model, scenario, year
        // and period.
        DynamicObject head = QueryServiceHelper.queryOne(ADJUST, "model.id,scenario.id,year.id,period.id", new QFilter[]{new QFilter("id", "in", sourceIds)});
        if (head == null) {
            // With no head found, the service gets an empty id list, and buildAutoElimLinkage then
            // returns an empty collector.
            return new LinkageMappingService(0L, 0L, 0L, 0L, new ArrayList<>(), entrySource);
        }
        return new LinkageMappingService(head.getLong("model.id"), head.getLong("year.id"), head.getLong("scenario.id"), head.getLong("period.id"),
                sourceIds, entrySource);
    }

    public LinkageDataCollector buildAutoElimLinkage() {
        LinkageDataCollector collector = new LinkageDataCollector();
        if (sourceIds.isEmpty()) {
            return collector;
        }
        // Heads and entries are loaded as full objects because they are copied into the new
        // adjustment, not just read.
        DynamicObject[] sources = BusinessDataServiceHelper.load(sourceIds.toArray(), EntityMetadataCache.getDataEntityType(ADJUST));
        Object[] entryIds = QueryServiceHelper.query(ADJUST_DATA, "id", new QFilter[]{new QFilter("adjust", "in", sourceIds)}).stream()
                .map(d -> d.get("id")).toArray();
        List<DynamicObject> allEntries = Arrays.asList(BusinessDataServiceHelper.load(entryIds, EntityMetadataCache.getDataEntityType(ADJUST_DATA)));
        Map<Long, List<DynamicObject>> entriesByAdjust = new HashMap<>(sources.length);
        allEntries.forEach(e -> entriesByAdjust.computeIfAbsent(DynUtils.getBaseId(e, "adjust"), k -> new ArrayList<>()).add(e));
        LinkageMappingPool pool = new LinkageMappingPool(modelId, scenarioId, fyId, periodId);
        // The pool sees all entries of all sources at once, before any configuration is matched.
        pool.initAdjustLinkageConfig(allEntries);

        List<DynamicObject> heads = new ArrayList<>();
        List<DynamicObject> entries = new ArrayList<>();
        for (DynamicObject source : sources) {
            long sourceId = source.getLong("id");
            DynamicObject head = AdjustOperationHelper.copyDynamicObject(source, false);
            long headId = ID.genLongId();
            // A fresh id keeps the copy from saving over the source head.
            head.set("id", headId);
            List<DynamicObject> linkEntries = new ArrayList<>();
            // A source with no entries builds nothing and falls into the empty case below.
            for (DynamicObject entry : entriesByAdjust.getOrDefault(sourceId, new ArrayList<>())) {
                for (DynamicObject config : pool.getNeedLinkageConfig(entry)) {
                    // A configuration whose organizations do not cover the entry builds no rows
                    // for it.
                    if (!pool.applyEntity(config, entry)) {
                        continue;
                    }
                    for (DynamicObject row : config.getDynamicObjectCollection("entryentity")) {
                        // Only rows of the target linkage type produce entries; other rows are
                        // ignored.
                        if (LinkageTypeEnum.TARGET.getIndex().equals(row.getString("linkagetype"))) {
                            linkEntries.add(linkEntry(entry, row, head));
                        }
                    }
                }
            }
            if (linkEntries.isEmpty()) {
                // The build stops on the first source without entries, naming its number.
                if (failWithoutConfig) {
                    throw new KDBizException(String.format(ResManager.loadKDString("调整分录%s没有适用的联动配置。", "LinkageMappingService_0", "fi-bcm-business"),
                            source.getString("number")));
                }
                // The collector records 0 for a source that builds nothing, and its copied head is
                // dropped.
                collector.put(sourceId, 0L);
                continue;
            }
            // The source number plus a suffix, e.g. "ADJ01" gives "ADJ01_L".
            head.set("number", source.getString("number") + "_L");
            head.set("linkagelinksource", sourceId);
            head.set("entrysource", ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue());
            heads.add(head);
            entries.addAll(linkEntries);
            collector.put(sourceId, headId);
        }
        if (!heads.isEmpty()) {
            // Heads are saved before the entries that refer to them.
            SaveServiceHelper.save(heads.toArray(new DynamicObject[0]));
            SaveServiceHelper.save(entries.toArray(new DynamicObject[0]));
        }
        return collector;
    }

    private DynamicObject linkEntry(DynamicObject source, DynamicObject row, DynamicObject head) {
        DynamicObject entry = AdjustOperationHelper.copyDynamicObject(source, false);
        entry.set("id", ID.genLongId());
        // The entry is moved under the new head, not under the source.
        entry.set("adjust", head);
        TARGET_FIELDS.forEach((field, rowField) -> {
            Object member = row.get(rowField);
            // A row field with no member or a zero base id leaves the source entry's member
            // unchanged.
            if (member != null && DynUtils.getBaseId(row, rowField) != 0) {
                entry.set(field, member);
            }
        });
        // A missing or zero weight counts as 1. For example, weight 0.6 with operator "-" gives
        // -0.6, so a debit of 100 becomes -60.
        BigDecimal weight = row.getBigDecimal("weight") == null || row.getBigDecimal("weight").signum() == 0 ? BigDecimal.ONE : row.getBigDecimal("weight");
        if ("-".equals(row.getString("operator"))) {
            weight = weight.negate();
        }
        for (String amount : AMOUNTS) {
            BigDecimal value = source.getBigDecimal(amount);
            entry.set(amount, value == null ? null : value.multiply(weight));
        }
        // Overrides whatever entry source was copied from the source entry.
        entry.set("entrysource", entrySource.getValue());
        return entry;
    }
}
