/*
 * Static steps shared by paper-template export and import. They build scenario-setting rows and
 * org-assignment rows for a new template version, map dimensions to their mapped fields, resolve
 * extended models and dimension members by number, report the member numbers a dimension lacks,
 * and find each template number's highest version. The methods share no state; each reads through
 * the platform query and load helpers or the member cache. New rows come from newDynamicObject and
 * are returned without being saved, so the caller decides when to persist them.
 */
package kd.fi.bcm.business.papertemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * Shared steps of exporting and importing paper templates.
 */
public class PaperTmplExpImpHelper {

    private PaperTmplExpImpHelper() {
    }

    /** The scenario setting of a new template group (all of the scenario and its descendants). */
    public static DynamicObject createTmplSceneDyn(Long modelId, Long sceneId, Long groupId, PaperTemplateTypeEnum type) {
        DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("bcm_tmplscenario");
        dyn.set("model", modelId);
        dyn.set("scenario", sceneId);
        dyn.set("scope", "50");
        dyn.set("isexcept", "0");
        dyn.set("groupid", groupId);
        dyn.set("type", type.getCode());
        return dyn;
    }

    /** Copies the org assignments of the previous version to the new template. */
    public static List<DynamicObject> createDistributionDyn(Long modelId, long templateId, Long sourceTemplateId) {
        List<DynamicObject> result = new ArrayList<>(16);
        QFilter qf = new QFilter("model", "=", modelId).and("template", "=", sourceTemplateId);
        for (DynamicObject src : BusinessDataServiceHelper.load("bcm_templateassignrecord", "model,template,entity,property,propertyvalue,range,isexcept", qf.toArray())) {
            DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("bcm_templateassignrecord");
            // Each copy gets a new global id. Only the assignment columns are copied from the
            // source row, with model and template replaced by the new ones.
            dyn.set("id", GlobalIdUtil.genGlobalLongId());
            dyn.set("model", modelId);
            dyn.set("template", templateId);
            dyn.set("entity", src.get("entity"));
            dyn.set("property", src.get("property"));
            dyn.set("propertyvalue", src.get("propertyvalue"));
            dyn.set("range", src.get("range"));
            dyn.set("isexcept", src.get("isexcept"));
            result.add(dyn);
        }
        return result;
    }

    /** Mapped field to dimension number and dimension number to mapped field, for the model's mapped dimensions. */
    public static Map<String, String> getDimFieldMapped(Long modelId) {
        Map<String, String> result = new HashMap<>(32);
        QFilter qf = new QFilter("model", "=", modelId);
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number,fieldmapped", qf.toArray())) {
            String field = dim.getString("fieldmapped");
            // Dimensions without a mapped field are skipped. Both directions go into one map, so a
            // caller can look up by field or by dimension number.
            if (field != null && !field.isEmpty()) {
                result.put(field, dim.getString("number"));
                result.put(dim.getString("number"), field);
            }
        }
        return result;
    }

    public static Long getExtModelIdByNum(Long modelId, String extModelNumber) {
        DynamicObject ext = QueryServiceHelper.queryOne("bcm_extendsmodel", "id",
                new QFilter("model", "=", modelId).and("number", "=", extModelNumber).toArray());
        // A missing extended model gives 0 rather than null.
        return ext == null ? 0L : ext.getLong("id");
    }

    /** Id of the dimension member with the number, 0 when there is none. */
    public static Long getMemberId(Long modelId, String dimNumber, String memberNumber) {
        if (dimNumber == null || memberNumber == null) {
            return 0L;
        }
        IDNumberTreeNode node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), dimNumber, memberNumber);
        // The cache can return null or the NotFoundTreeNode sentinel, and both map to 0.
        return node == null || node == IDNumberTreeNode.NotFoundTreeNode ? 0L : node.getId();
    }

    /**
     * Both arguments are evaluated before the call, so this picks between two ready values and
     * defers no work.
     */
    public static <T> T getOrDeafult(boolean useValue, T value, T defaultValue) {
        return useValue ? value : defaultValue;
    }

    /** The numbers not found in the dimension, joined with commas; empty when all exist. */
    public static String getNotExistNumber(String modelNumber, String dimNumber, Set<String> numbers) {
        StringJoiner missing = new StringJoiner(",");
        for (String number : numbers) {
            // Null or empty numbers are skipped, so they are never reported as missing.
            if (number == null || number.isEmpty()) {
                continue;
            }
            IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, dimNumber, number);
            if (node == null || node == IDNumberTreeNode.NotFoundTreeNode) {
                missing.add(number);
            }
        }
        return missing.toString();
    }

    /** A message naming the members the dimension lacks, or empty. */
    public static String getErrorMsg(String modelNumber, String dimNumber, Set<String> numbers) {
        String missing = getNotExistNumber(modelNumber, dimNumber, numbers);
        // An empty string means every number was found, so callers can test the result with
        // isEmpty.
        if (missing.isEmpty()) {
            return missing;
        }
        // The first placeholder takes the dimension number and the second the comma-joined list,
        // e.g. dimension "Entity" with missing "A1,B2".
        return String.format(ResManager.loadKDString("维度[%1$s]中没有找到编码为[%2$s]的成员。", "PaperTmplExpImpHelper_0", "fi-bcm-business", new Object[0]),
                dimNumber, missing);
    }

    /**
     * Template number to (highest version, group, id and catalog of that version) of the model's
     * templates of the catalog's type.
     */
    public static Map<String, FourTuple<Integer, Long, Long, Long>> getTmplMaxVersion(Long modelId, TemplateCatalogEnum catalog, Set<String> numbers) {
        Map<String, FourTuple<Integer, Long, Long, Long>> result = new HashMap<>(16);
        // The filter uses the catalog's template type, not the catalog itself, so templates of the
        // same type in other catalogs also match.
        QFilter qf = new QFilter("model", "=", modelId).and("number", "in", numbers).and("templatetype", "=", catalog.getTemplatetype());
        // Rows come back in ascending versionnumber order, so a later put overwrites an earlier
        // one and the row with the highest version wins. For versions 1, 2 and 3 of "T01", the
        // entry holds version 3's group, id and catalog. A null version counts as 0.
        for (DynamicObject t : QueryServiceHelper.query("bcm_papertemplate", "id,number,group,templatecatalog,versionnumber", qf.toArray(), "versionnumber")) {
            result.put(t.getString("number"), new FourTuple<>(t.getBigDecimal("versionnumber") == null ? 0 : t.getBigDecimal("versionnumber").intValue(), t.getLong("group"), t.getLong("id"),
                    t.getLong("templatecatalog")));
        }
        return result;
    }
}
