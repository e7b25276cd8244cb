/*
 * Turns a template row into an in-memory model. loadDynaObj2SimpleModel reads the head fields and
 * regroups the page, view point and filter rows by dimension; loadDynaObj2Model adds the sheet
 * data and data areas on top. Member numbers and names come from member, which first looks in a
 * thread cache of rows read ahead for the batch, then falls back to MemberReader. Each load clears
 * the lists it fills, but the simple load leaves the areas and sheet data of an earlier full load
 * in place.
 */
package kd.fi.bcm.business.template.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * A report template (bcm_templateentity). The simple model holds the head and what the template fixes
 * per dimension: page members (entry pagemembentry: pagedimension,
 * pagemembid, pagemembscope, pagememproperty for a property value), view point members
 * (viewpointmembentry: viewdimension, viewmembid), the filter scheme (filtermembentry:
 * filterdimension, filtermembid, filtermembscope, filtermemproperty); the full model also holds the
 * sheet and its data areas (arearangeentry: arearange, rowdimensions and coldimensions as "A|B").
 */
public class TemplateModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Covers the head and entry fields that loadDynaObj2SimpleModel reads; it leaves out data and
     * arearangeentry, which only the full load reads.
     */
    private static final String SIMPLE_SELECTOR = "id,number,name,model,group,usage,templatetype,templatecatalog,issavebydim"
            + ",pagemembentry.pagedimension,pagemembentry.pagemembid,pagemembentry.pagemembscope,pagemembentry.pagememproperty"
            + ",viewpointmembentry.viewdimension,viewpointmembentry.viewmembid"
            + ",filtermembentry.filterdimension,filtermembentry.filtermembid,filtermembentry.filtermembscope,filtermembentry.filtermemproperty";

    /**
     * Stored codes of the usage field: 1 for weaving templates, 2 for query ones.
     */
    public enum UsageEnum {
        WEAVE("1"), QUERY("2");

        private final String statuValue;

        UsageEnum(String statuValue) {
            this.statuValue = statuValue;
        }

        public String getStatuValue() {
            return statuValue;
        }
    }

    /**
     * Stored codes of a template's enable status: 0 disabled, 1 enabled; this class reads no
     * status field itself.
     */
    public enum TplStatus {
        DISABLE("0"), ENABLE("1");

        private final String statuValue;

        TplStatus(String statuValue) {
            this.statuValue = statuValue;
        }

        public String getStatuValue() {
            return statuValue;
        }
    }

    private Long id;
    private String number;
    private String name;
    private Long modelId;
    private Long group;
    private String usage;
    private int templateType;
    private SimpleItem templateCatalog;
    private boolean saveByDim;
    private String rptData;
    private final List<PageDimensionEntry> pageDimensionEntries = new ArrayList<>(4);
    private final List<PageDimPropEntry> pagePropEntries = new ArrayList<>(4);
    private final List<FilterDimensionEntry> filterDimensionEntries = new ArrayList<>(4);
    private final List<ViewPointDimensionEntry> viewPointDimensionEntries = new ArrayList<>(4);
    private final List<AreaRangeEntry> areaRangeEntries = new ArrayList<>(4);

    public static String getSimpleModelSeleter() {
        return SIMPLE_SELECTOR;
    }

    /**
     * Builds a new model and runs the full load on it, so the row needs the data and
     * arearangeentry fields as well as the simple ones.
     */
    public static TemplateModel genImmutableModel(DynamicObject template) {
        TemplateModel model = new TemplateModel();
        model.loadDynaObj2Model(template);
        return model;
    }

    /**
     * Reads a reference either way it may be stored: a loaded reference row gives its id, for
     * example a model row with id 7 gives 7, and anything else is read directly as a long.
     */
    private static long refId(DynamicObject dyn, String field) {
        Object v = dyn.get(field);
        return v instanceof DynamicObject ? ((DynamicObject) v).getLong("id") : dyn.getLong(field);
    }

    public void loadDynaObj2SimpleModel(DynamicObject template) {
        id = template.getLong("id");
        number = template.getString("number");
        name = template.getString("name");
        // modelId is set before the entries are read because member and addDims use it for their
        // lookups.
        modelId = refId(template, "model");
        group = template.getLong("group");
        usage = template.getString("usage");
        templateType = template.getInt("templatetype");
        saveByDim = template.getBoolean("issavebydim");
        // The catalog may arrive as a loaded row, giving id and number, or as a bare id, in which
        // case the number stays null.
        Object catalog = template.get("templatecatalog");
        templateCatalog = catalog instanceof DynamicObject
                ? SimpleItem.newOne(((DynamicObject) catalog).getLong("id"), ((DynamicObject) catalog).getString("number"))
                : SimpleItem.newOne(template.getLong("templatecatalog"), null);
        // Clears the four entry lists so a reload does not append to earlier entries.
        pageDimensionEntries.clear();
        pagePropEntries.clear();
        filterDimensionEntries.clear();
        viewPointDimensionEntries.clear();
        // A page row with a property goes to the property entries, any other row to the member
        // entries; rows with the same dimension id share one entry, kept in first-seen order.
        for (DynamicObject e : rows(template, "pagemembentry")) {
            Dimension dim = Dimension.of(e.getDynamicObject("pagedimension"));
            DynamicObject prop = e.getDynamicObject("pagememproperty");
            if (prop != null) {
                // A linear search by dimension id keeps one entry per dimension, comparing the
                // boxed ids with equals.
                PageDimPropEntry entry = pagePropEntries.stream().filter(p -> p.getDimension().getId().equals(dim.getId())).findFirst().orElse(null);
                if (entry == null) {
                    entry = new PageDimPropEntry(dim);
                    pagePropEntries.add(entry);
                }
                // A property row keeps the property's number and the row's pagemembid and scope;
                // no member lookup is made for it.
                entry.getAllMembProperties().add(new MembProperty(e.getLong("pagemembid"), prop.getString("number"), e.getInt("pagemembscope")));
            } else {
                PageDimensionEntry entry = pageDimensionEntries.stream().filter(p -> p.getDimension().getId().equals(dim.getId())).findFirst().orElse(null);
                if (entry == null) {
                    entry = new PageDimensionEntry(dim);
                    pageDimensionEntries.add(entry);
                }
                // Plain page members get their number and name through member, with the row's own
                // scope.
                entry.getMembers().add(member(dim, e.getLong("pagemembid"), e.getInt("pagemembscope")));
            }
        }
        // View point rows are not grouped: each row gives its own entry with scope 10, so two rows
        // of one dimension give two entries.
        for (DynamicObject e : rows(template, "viewpointmembentry")) {
            Dimension dim = Dimension.of(e.getDynamicObject("viewdimension"));
            viewPointDimensionEntries.add(new ViewPointDimensionEntry(dim, member(dim, e.getLong("viewmembid"), 10)));
        }
        // Filter rows are grouped by dimension id like page rows, but property and plain rows of
        // one dimension share a single entry, told apart by the custom flag.
        for (DynamicObject e : rows(template, "filtermembentry")) {
            Dimension dim = Dimension.of(e.getDynamicObject("filterdimension"));
            FilterDimensionEntry entry = filterDimensionEntries.stream().filter(p -> p.getDimension().getId().equals(dim.getId())).findFirst().orElse(null);
            if (entry == null) {
                entry = new FilterDimensionEntry(dim);
                filterDimensionEntries.add(entry);
            }
            DynamicObject prop = e.getDynamicObject("filtermemproperty");
            // For a property row the number and name come from the property, otherwise from
            // member; the scope of 10 on this temporary Member is dropped below.
            Member m = prop != null ? new Member(dim, e.getLong("filtermembid"), prop.getString("number"), prop.getString("name"), 10)
                    : member(dim, e.getLong("filtermembid"), 10);
            // The stored member takes the row's filtermembscope, and custom is true exactly when
            // the row has a property.
            entry.getMembers().add(new FilterDimMember(dim, m.getId(), m.getNumber(), m.getName(), e.getInt("filtermembscope"), prop != null));
        }
    }

    /**
     * Runs the simple load first so that modelId is set before addDims resolves dimension ids by
     * number.
     */
    public void loadDynaObj2Model(DynamicObject template) {
        loadDynaObj2SimpleModel(template);
        // data holds the serialized sheet, which the simple selector does not load.
        rptData = template.getString("data");
        areaRangeEntries.clear();
        for (DynamicObject e : rows(template, "arearangeentry")) {
            AreaRangeEntry area = new AreaRangeEntry(e.getString("arearange"));
            addDims(area.getRowDimEntries(), e.getString("rowdimensions"));
            addDims(area.getColDimEntries(), e.getString("coldimensions"));
            areaRangeEntries.add(area);
        }
    }

    /**
     * Treats a missing entry collection as empty so the loops need no null checks.
     */
    private static DynamicObjectCollection rows(DynamicObject template, String entry) {
        DynamicObjectCollection rows = template.getDynamicObjectCollection(entry);
        return rows == null ? new DynamicObjectCollection() : rows;
    }

    /**
     * Each dimension gets only a number and the id resolved in this model, so its name and member
     * entity number stay null; a null or empty list adds nothing.
     */
    private void addDims(List<AreaRangeEntry.DimEntry> target, String dims) {
        if (dims == null || dims.isEmpty()) {
            return;
        }
        // The bar is escaped because split takes a regex; "A|B" gives two entries in that order,
        // and an inner empty piece, as in "A||B", still becomes a dimension with an empty number.
        for (String dimNumber : dims.split("\\|")) {
            Dimension dim = new Dimension();
            dim.setNumber(dimNumber);
            dim.setId(MemberReader.getDimensionIdByNum(modelId, dimNumber));
            target.add(new AreaRangeEntry.DimEntry(dim));
        }
    }

    /** The member with its number and name, from the members read ahead for the batch when there. */
    @SuppressWarnings("unchecked")
    private Member member(Dimension dim, long memberId, int scope) {
        // Cached rows are keyed by member entity number and member id joined by a bar, so entity
        // number E and id 42 give "E|42"; when no map was put under template_dim_mem for this
        // thread, every member goes to MemberReader.
        Map<String, DynamicObject> read = (Map<String, DynamicObject>) ThreadCache.get("template_dim_mem");
        DynamicObject dyn = read == null ? null : read.get(dim.getMemberEntityNumber() + "|" + memberId);
        if (dyn != null) {
            return new Member(dim, memberId, dyn.getString("number"), dyn.getString("name"), scope);
        }
        // Fallback lookup in the model's member cache; a null node leaves number and name null,
        // but the id and scope are still kept.
        IDNumberTreeNode node = MemberReader.findMemberById(modelId, dim.getMemberEntityNumber(), memberId);
        return new Member(dim, memberId, node == null ? null : node.getNumber(), node == null ? null : node.getName(), scope);
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getGroup() {
        return group;
    }

    public String getUsage() {
        return usage;
    }

    public int getTemplateType() {
        return templateType;
    }

    public SimpleItem getTemplateCatalog() {
        return templateCatalog;
    }

    /** Whether the template's data is saved by dimension members (and so has a dimension range). */
    public boolean isSaveByDim() {
        return saveByDim;
    }

    /** The serialized sheet of the template. */
    public String getRptData() {
        return rptData;
    }

    public List<PageDimensionEntry> getPageDimensionEntries() {
        return pageDimensionEntries;
    }

    public List<PageDimPropEntry> getPagePropEntries() {
        return pagePropEntries;
    }

    public List<FilterDimensionEntry> getFilterDimensionEntries() {
        return filterDimensionEntries;
    }

    public List<ViewPointDimensionEntry> getViewPointDimensionEntries() {
        return viewPointDimensionEntries;
    }

    public List<AreaRangeEntry> getAreaRangeEntries() {
        return areaRangeEntries;
    }
}
