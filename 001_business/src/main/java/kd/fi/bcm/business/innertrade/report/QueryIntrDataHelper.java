/*
 * Builds IntrField column lists and reads stored rows from bcm_extenddata_bus. Columns come either
 * from an extended model (its fields, then its dimensions) or from a template's field entries.
 * Each column is bound to a data-table column through ExtFieldMappedService. Data reads filter on
 * model, extended model, scenario, year, period, currency and org. queryIntrDataByParam ties these
 * together: it loads the template's columns, reads the merge node's rows for the merge org and
 * copies each bound value into an IntrRow. Every method is static and queries afresh on each call.
 */
package kd.fi.bcm.business.innertrade.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.ExtFieldMappedService;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrMergeParam;
import kd.fi.bcm.business.innertrade.model.IntrRow;
import kd.fi.bcm.business.innertrade.model.IntrTable;

/**
 * Reads inner-trade data: the fields of extended models and templates, and the rows stored for
 * them in bcm_extenddata_bus.
 */
public class QueryIntrDataHelper {

    /**
     * The entity that every data query reads. allFields also builds its select list from this
     * entity's metadata.
     */
    private static final String DATA_ENTITY = "bcm_extenddata_bus";

    private QueryIntrDataHelper() {
    }

    /**
     * Loads one bcm_extendsmodel record by id, or returns null when none matches. Its model and
     * extendsgroup.number values feed ExtFieldMappedService.
     */
    private static DynamicObject getExtModel(Long extModelId) {
        return QueryServiceHelper.queryOne("bcm_extendsmodel", "id,number,model,extendsgroup.number", new QFilter("id", "=", extModelId).toArray());
    }

    /**
     * Reads the execution sequence of a template field entry. It returns 0 when the row lacks the
     * papertemplatefield.executeseq property, as with rows from queryBuyerOrSellerFields, whose
     * queries do not select it.
     */
    private static int seq(DynamicObject row) {
        return row.containsProperty("papertemplatefield.executeseq") ? row.getInt("papertemplatefield.executeseq") : 0;
    }

    /**
     * The prefix is the path under which the row holds the field: empty for extended-model rows,
     * and papertemplatefield.extmodelfield. for template rows.
     */
    private static IntrField toExtField(DynamicObject f, String prefix, Map<String, String> cols) {
        String number = f.getString(prefix + "extfield.number");
        // An enum item id of 0 means no enum. Only enumerated fields get the enum data type and
        // the eunm show type; other fields get null and text.
        boolean isEnum = f.getLong(prefix + "extfield.enumitem") != 0L;
        // The bound column is looked up by field number in cols. A field with no mapping gets a
        // null bound field, so its value reads as null in every row built from it.
        return new IntrField(f.getLong(prefix + "extfield.id"), number, f.getString(prefix + "extfield.name"), f.getString(prefix + "extfield.datatype"),
                isEnum ? f.getString(prefix + "extfield.enumitem.datatype") : null, isEnum ? "eunm" : "text", "ext",
                cols.get(number), f.getBoolean(prefix + "uniquecheck"), f.getBoolean(prefix + "isnecessary"), seq(f));
    }

    /**
     * Builds a dimension column with no id, data type TXT, show type F7 and ref type dim. As for
     * extended fields, uniquecheck becomes the join key and isnecessary the required flag.
     */
    private static IntrField toDimField(DynamicObject d, String prefix, Map<String, String> cols) {
        String number = d.getString(prefix + "dimension.number");
        return new IntrField(null, number, d.getString(prefix + "dimension.name"), "TXT", null, "F7", "dim",
                cols.get(number), d.getBoolean(prefix + "uniquecheck"), d.getBoolean(prefix + "isnecessary"), seq(d));
    }

    /** The fields of a seller's or buyer's extended model: its extended fields, then its dimensions. */
    public static List<IntrField> queryBuyerOrSellerFields(Long extModelId) {
        List<IntrField> result = new ArrayList<>(16);
        DynamicObject extModel = getExtModel(extModelId);
        // An unknown extended model id yields an empty list rather than null.
        if (extModel == null) {
            return result;
        }
        ExtFieldMappedService mapped = new ExtFieldMappedService(extModel.getLong("model"), extModel.getString("extendsgroup.number"));
        QFilter qf = new QFilter("extmodelid", "=", extModelId);
        DynamicObjectCollection fields = QueryServiceHelper.query("bcm_extmodelfield",
                "extfield.id,extfield.number,extfield.name,extfield.datatype,extfield.enumitem,extfield.enumitem.datatype,isnecessary,uniquecheck", qf.toArray());
        DynamicObjectCollection dims = QueryServiceHelper.query("bcm_extmodeldim", "dimension.number,dimension.name,isnecessary,uniquecheck", qf.toArray());
        // Field and dimension numbers are each mapped in one batch, then merged into one map. If a
        // dimension number equals a field number, putAll lets the dimension's column replace the
        // field's column.
        Map<String, String> cols = new HashMap<>(mapped.getColsFieldMapped(fields.stream().map(f -> f.getString("extfield.number")).toArray(String[]::new)));
        cols.putAll(mapped.getDimsFieldMapped(dims.stream().map(d -> d.getString("dimension.number")).toArray(String[]::new)));
        // Extended fields come first, then dimensions, each in the order its query returns rows.
        fields.forEach(f -> result.add(toExtField(f, "", cols)));
        dims.forEach(d -> result.add(toDimField(d, "", cols)));
        return result;
    }

    /** The fields of a template over its merge extended model, with their formulas, in execution order. */
    private static List<IntrField> queryTemplateFields(Long templateId) {
        List<IntrField> result = new ArrayList<>(16);
        // Reads the template's model and merge node. An unknown template id yields an empty list.
        DynamicObject tmpl = QueryServiceHelper.queryOne("bcm_papertemplate", "model,mergenode.id", new QFilter("id", "=", templateId).toArray());
        if (tmpl == null) {
            return result;
        }
        // The merge node id is looked up as an extended model id. When it matches none, the
        // mapping service gets a null group number.
        DynamicObject extModel = getExtModel(tmpl.getLong("mergenode.id"));
        ExtFieldMappedService mapped = new ExtFieldMappedService(tmpl.getLong("model"), extModel == null ? null : extModel.getString("extendsgroup.number"));
        String ext = "papertemplatefield.extmodelfield.";
        String dim = "papertemplatefield.dimmodelfield.";
        // Returns one row per template field entry, ordered by executeseq, so formula fields come
        // out in calculation order. Each row selects both the extended-field path and the
        // dimension path.
        DynamicObjectCollection rows = QueryServiceHelper.query("bcm_papertemplate", "papertemplatefield.formula,papertemplatefield.executeseq,"
                + ext + "extfield.id," + ext + "extfield.number," + ext + "extfield.name," + ext + "extfield.datatype," + ext + "extfield.enumitem," + ext + "extfield.enumitem.datatype,"
                + ext + "isnecessary," + ext + "uniquecheck," + dim + "dimension.number," + dim + "dimension.name," + dim + "isnecessary," + dim + "uniquecheck",
                new QFilter("id", "=", templateId).toArray(), "papertemplatefield.executeseq");
        // Null and empty numbers are dropped before mapping, because an entry may fill only one of
        // the two paths.
        Map<String, String> cols = new HashMap<>(mapped.getColsFieldMapped(rows.stream().map(r -> r.getString(ext + "extfield.number"))
                .filter(n -> n != null && !n.isEmpty()).toArray(String[]::new)));
        cols.putAll(mapped.getDimsFieldMapped(rows.stream().map(r -> r.getString(dim + "dimension.number"))
                .filter(n -> n != null && !n.isEmpty()).toArray(String[]::new)));
        for (DynamicObject row : rows) {
            String extNumber = row.getString(ext + "extfield.number");
            String dimNumber = row.getString(dim + "dimension.number");
            if ((extNumber == null || extNumber.isEmpty()) && (dimNumber == null || dimNumber.isEmpty())) {
                continue; // the template's own row when it has no field entries
            }
            // When both numbers are filled, the extended field wins. For example, an entry with
            // extfield.number set and dimension.number empty becomes an ext column read with the
            // ext prefix.
            IntrField field = extNumber != null && !extNumber.isEmpty() ? toExtField(row, ext, cols) : toDimField(row, dim, cols);
            // Only template fields get a formula here. A non-blank formula makes the column read
            // only.
            field.setFormula(row.getString("papertemplatefield.formula"));
            result.add(field);
        }
        return result;
    }

    /**
     * Returns the same list as queryMergeFieldsForCsl, since both delegate to queryTemplateFields.
     */
    public static List<IntrField> queryMergeFieldsForMerge(Long templateId) {
        return queryTemplateFields(templateId);
    }

    public static List<IntrField> queryMergeFieldsForCsl(Long templateId) {
        return queryTemplateFields(templateId);
    }

    /**
     * Selects id followed by every field name in the entity's metadata, joined with commas. A
     * column added to the entity is therefore read without changing this query.
     */
    private static String allFields() {
        return "id," + String.join(",", EntityMetadataCache.getDataEntityType(DATA_ENTITY).getAllFields().keySet());
    }

    /**
     * The filter shared by both data queries. Each condition is an exact match, and every value is
     * passed into the filter as given.
     */
    private static QFilter dataFilter(String modelNumber, String extModelNumber, String scene, String year, String period, String currency) {
        return new QFilter("modelnumber", "=", modelNumber).and("datamodel", "=", extModelNumber).and("scenario", "=", scene)
                .and("year", "=", year).and("period", "=", period).and("currency", "=", currency);
    }

    /** The rows stored for the orgs in the seller's or buyer's extended model. */
    public static DynamicObjectCollection querySellerOrBuyerData(String modelNumber, String extModelNumber, String scene, String year,
            String period, String currency, Collection<String> orgNumbers) {
        // The org condition uses "in", so one query covers several orgs. No sort order is
        // requested.
        QFilter qf = dataFilter(modelNumber, extModelNumber, scene, year, period, currency).and("org", "in", orgNumbers);
        return QueryServiceHelper.query(DATA_ENTITY, allFields(), qf.toArray());
    }

    /** The merged rows stored for the merge org. */
    public static DynamicObjectCollection queryMergeData(String modelNumber, String extModelNumber, String orgNumber, String scene,
            String year, String period, String currency) {
        QFilter qf = dataFilter(modelNumber, extModelNumber, scene, year, period, currency).and("org", "=", orgNumber);
        // Sorted by sid so that merged rows come back in a stable order.
        return QueryServiceHelper.query(DATA_ENTITY, allFields(), qf.toArray(), "sid");
    }

    /** The merged table stored for the template, org and period. */
    public static IntrTable queryIntrDataByParam(IntrMergeParam param) {
        List<IntrField> head = queryMergeFieldsForMerge(param.getTemplateId());
        // Only the merge node number is read, because it names the extended model that holds the
        // merged rows.
        DynamicObject tmpl = QueryServiceHelper.queryOne("bcm_papertemplate", "mergenode.number", new QFilter("id", "=", param.getTemplateId()).toArray());
        List<IntrRow> rows = new ArrayList<>(16);
        // A missing template leaves the rows empty. The head is then also empty, because
        // queryTemplateFields returns nothing for that id.
        if (tmpl != null) {
            // Uses the String half of each pair and the org tuple's second value, so the ids in
            // the param play no part in this read.
            for (DynamicObject dyn : queryMergeData(param.getModel().p2, tmpl.getString("mergenode.number"), param.getEntity().p2,
                    param.getScenario().p2, param.getYear().p2, param.getPeriod().p2, param.getCurrency().p2)) {
                Map<String, Object> data = new HashMap<>(head.size() + 1);
                // Fills every column and stores null for unbound ones, the same way the IntrRow
                // data-row constructor builds a row.
                head.forEach(f -> data.put(f.getNumber(), f.getBoundField() == null ? null : dyn.get(f.getBoundField())));
                // sid is copied as well, so IntrRow.getRowNumber can recover the sheet row; for
                // example, AIT_7 gives 7.
                data.put("sid", dyn.get("sid"));
                // Each row keeps its stored id and is marked as not a difference row.
                rows.add(new IntrRow(dyn.getLong("id"), false, data));
            }
        }
        return new IntrTable(head, rows);
    }
}
