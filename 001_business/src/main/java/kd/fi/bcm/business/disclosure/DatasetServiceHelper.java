/*
 * Helpers for disclosure datasets: they read variables with their defaults, map a dimension number
 * to the entity its members are kept in, and convert row maps between plain member numbers and
 * "number;name" strings. Both row conversions build new LinkedHashMap copies, so the input rows
 * are left as they are and the column order is kept.
 */
package kd.fi.bcm.business.disclosure;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.disclosure.enums.DmDimMemberEntityEnum;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;

/**
 * Helpers of disclosure datasets: model variables, member entities and member names of rows.
 */
public class DatasetServiceHelper {

    /**
     * Separator between a member's number and its name. Both row conversions use it, so any value
     * that contains it counts as already carrying a name.
     */
    private static final String SEP = ";";

    /** The model's variables (fidm_disc_variable) by number, with their default values. */
    public Map<String, Object> queryDatasetsVariable(Long fidmModelId) {
        // The LinkedHashMap keeps the order of the query rows, and a later row with the same
        // number overwrites the earlier default.
        Map<String, Object> vars = new LinkedHashMap<>();
        for (DynamicObject v : QueryServiceHelper.query("fidm_disc_variable", "number,defaultvalue", new QFilter[]{new QFilter("model", "=", fidmModelId)})) {
            vars.put(v.getString("number"), v.get("defaultvalue"));
        }
        return vars;
    }

    /** The variables a chapter sees: its model's global ones, then its own, by number. */
    public Map<String, Object> queryChapterDatasetsVariable(Long chapterId) {
        Map<String, Object> vars = new LinkedHashMap<>();
        DynamicObject chapter = QueryServiceHelper.queryOne("fidm_chapter", "model", new QFilter[]{new QFilter("id", "=", chapterId)});
        // An unknown chapter gives an empty map, not null.
        if (chapter == null) {
            return vars;
        }
        // A chapterid of 0 marks a variable of the whole model, so this filter takes both those
        // and the chapter's own.
        QFilter filter = new QFilter("model", "=", chapter.getLong("model")).and(new QFilter("chapterid", "in", new Long[]{0L, chapterId}));
        // Ordering by chapterid puts the 0 rows first, so a chapter's own variable overwrites a
        // global one with the same number. For example, GROWTH with chapter 0 set to "5" and
        // chapter 12 set to "8" ends as "8".
        for (DynamicObject v : QueryServiceHelper.query("fidm_disc_variable", "number,defaultvalue,chapterid", new QFilter[]{filter}, "chapterid")) {
            vars.put(v.getString("number"), v.get("defaultvalue"));
        }
        return vars;
    }

    /** The member entity of a dimension: the consolidation one, or the budget one. */
    public static String getDimMembEntityNumByDimNum(String dimNumber, boolean isBcm) {
        // Only a model that is not a consolidation model checks the three budget dimensions first.
        // For example, "Version" with isBcm false gives epm_versionmembertree, while with isBcm
        // true it goes straight to DimEntityNumEnum.
        if (!isBcm) {
            String entity = DmDimMemberEntityEnum.getOldEntityNum(dimNumber);
            if (entity != null) {
                return entity;
            }
        }
        return DimEntityNumEnum.getEntieyNumByNumber(dimNumber);
    }

    /** Rows with every "number;name" value cut to its number. */
    public static List<LinkedHashMap<String, Object>> menberWithoutName(List<LinkedHashMap<String, Object>> rows) {
        List<LinkedHashMap<String, Object>> result = new ArrayList<>(rows.size());
        for (LinkedHashMap<String, Object> row : rows) {
            LinkedHashMap<String, Object> copy = new LinkedHashMap<>();
            // The split limit of 2 keeps only the text before the first separator, so "E01;Head"
            // becomes "E01". Non-strings and strings without ";" are copied unchanged.
            row.forEach((k, v) -> copy.put(k, v instanceof String && ((String) v).contains(SEP) ? ((String) v).split(SEP, 2)[0] : v));
            result.add(copy);
        }
        return result;
    }

    /** Rows with each dimension member written "number;name", names read from the model. */
    public static List<LinkedHashMap<String, Object>> menberWithName(List<LinkedHashMap<String, Object>> rows, long modelId, boolean isBcm, long extModelId) {
        // The model number is looked up once per call and then used for every cell.
        String modelNum = MemberReader.findModelNumberById(modelId);
        List<LinkedHashMap<String, Object>> result = new ArrayList<>(rows.size());
        for (LinkedHashMap<String, Object> row : rows) {
            LinkedHashMap<String, Object> copy = new LinkedHashMap<>();
            row.forEach((dim, v) -> {
                // Only unnamed strings under a key that is a dimension of the model are looked up;
                // every other cell passes through.
                if (v instanceof String && !((String) v).contains(SEP) && MemberReader.isExistDimension(modelNum, dim)) {
                    IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dim, (String) v);
                    // A member that is not found keeps its plain number. For example, "E01" with
                    // the name "Head" becomes "E01;Head".
                    copy.put(dim, node == IDNumberTreeNode.NotFoundTreeNode ? v : v + SEP + node.getName());
                } else {
                    copy.put(dim, v);
                }
            });
            result.add(copy);
        }
        return result;
    }
}
