/*
 * Keeps the dataset head rows (fidm_dataset) and their child rows in step. Deleting removes the
 * child entities in DETAILS before the heads. Copying saves a new head first and then re-links
 * copies of each child row to it. Listing reads heads by model and chapter, with chapter 0 meaning
 * global. The variable queries start from the link rows in fidm_dataset_variable, and
 * getVarAndDimVars builds the designer's variable and dimension lists from them.
 */
package kd.fi.bcm.formplugin.disclosure.dataconfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.disclosure.report.DmSingleF7ServiceHelper;

/**
 * Datasets of the disclosure designer: global ones of a model (chapter 0) and local ones of a
 * chapter, with their source rows (fidm_dataset_single, fidm_dataset_multivalue) and the
 * variables they use (fidm_dataset_variable).
 */
public class DatasetServiceHelper {

    private static final String DATASET = "fidm_dataset";
    /**
     * The child entities that point to a dataset through their "dataset" field. Both deleteDataSet
     * and copyChapterDataset loop over this array, so an entity added here is covered by both.
     */
    private static final String[] DETAILS = {"fidm_dataset_single", "fidm_dataset_multivalue", "fidm_dataset_variable"};
    /**
     * The "+" needs at least one character, so an empty number fails as well.
     */
    private static final Pattern NUMBER_FORMAT = Pattern.compile("[A-Za-z0-9_.\\-]+");

    public static DynamicObject getDataSetById(Long datasetId) {
        // Null when no row has the id. Otherwise the full object is loaded, so a hit costs two
        // queries.
        return QueryServiceHelper.exists(DATASET, new QFilter("id", "=", datasetId).toArray())
                ? BusinessDataServiceHelper.loadSingle(datasetId, DATASET) : null;
    }

    /**
     * Stops with a message when the number holds other characters than letters, digits, point,
     * underscore and hyphen.
     */
    public static void checkDatasetNumberFormat(String number) {
        // For example, "A-1.2_x" passes, while "A 1" fails on the space.
        if (number == null || !NUMBER_FORMAT.matcher(number).matches()) {
            throw new KDBizException(ResManager.loadKDString("编码只能由字母、数字、小数点、下划线和横线组成。", "DatasetServiceHelper_0", "fi-bcm-formplugin", new Object[0]));
        }
    }

    public static void deleteDataSet(Set<Long> ids) {
        // Child rows go first, then the heads, so no child row is left pointing at a removed
        // dataset.
        for (String detail : DETAILS) {
            DeleteServiceHelper.delete(detail, new QFilter("dataset", "in", ids).toArray());
        }
        DeleteServiceHelper.delete(DATASET, new QFilter("id", "in", ids).toArray());
    }

    public static void deleteDataSetByChapter(long chapterId) {
        Set<Long> ids = new HashSet<>(16);
        QueryServiceHelper.query(DATASET, "id", new QFilter("chapterid", "=", chapterId).toArray()).forEach(row -> ids.add(row.getLong("id")));
        // The delete is skipped when the chapter has no datasets.
        if (!ids.isEmpty()) {
            deleteDataSet(ids);
        }
    }

    /**
     * Copies a dataset with its source rows and variables into the chapter; returns the id of the
     * copy.
     */
    public static long[] copyChapterDataset(long datasetId, Long chapterId) {
        DynamicObject source = getDataSetById(datasetId);
        if (source == null) {
            // A missing source gives an empty array rather than null; on success the array holds
            // exactly one id.
            return new long[0];
        }
        // The copy keeps the number and name and only changes its chapter. The head is saved
        // before its children so that its primary key exists for the link set at 267.
        DynamicObject copy = copy(source);
        copy.set("chapterid", chapterId);
        SaveServiceHelper.save(new DynamicObject[]{copy});
        for (String detail : DETAILS) {
            DynamicObject[] rows = BusinessDataServiceHelper.load(detail, null, new QFilter("dataset", "=", datasetId).toArray());
            List<DynamicObject> copies = new ArrayList<>(rows.length);
            for (DynamicObject row : rows) {
                DynamicObject rowCopy = copy(row);
                rowCopy.set("dataset", copy.getPkValue());
                copies.add(rowCopy);
            }
            // Save runs for every detail entity, even when the source has no rows of it.
            SaveServiceHelper.save(copies.toArray(new DynamicObject[0]));
        }
        return new long[]{copy.getLong("id")};
    }

    private static DynamicObject copy(DynamicObject source) {
        DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(source.getDynamicObjectType().getName());
        for (IDataEntityProperty property : source.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            // Copies every property except id and collection-valued ones, so the copy is a new row
            // and its entry collections are left empty.
            if (!"id".equals(name) && !(source.get(name) instanceof DynamicObjectCollection)) {
                copy.set(name, source.get(name));
            }
        }
        return copy;
    }

    public static List<Map<String, String>> getTreeList(Long dmModelId) {
        // Global datasets are the ones stored under chapter 0.
        return getChapterTreeList(dmModelId, 0L);
    }

    public static List<Map<String, String>> getChapterTreeList(Long dmModelId, Long chapterId) {
        // A null chapter is read as 0, which gives the global datasets.
        return toTree(new QFilter("discmodel", "=", dmModelId).and(new QFilter("chapterid", "=", chapterId == null ? 0L : chapterId)));
    }

    private static List<Map<String, String>> toTree(QFilter filter) {
        List<Map<String, String>> result = new ArrayList<>(16);
        // Nodes come sorted by number, with every value as a string, including id.
        for (DynamicObject row : QueryServiceHelper.query(DATASET, "id,number,name,type", filter.toArray(), "number")) {
            Map<String, String> node = new HashMap<>(8);
            node.put("id", row.getString("id"));
            node.put("number", row.getString("number"));
            node.put("name", row.getString("name"));
            node.put("type", row.getString("type"));
            result.add(node);
        }
        return result;
    }

    /**
     * The variables rows (fidm_disc_variable) a dataset uses; with a chapter, only the global ones
     * and those of that chapter.
     */
    public static DynamicObject[] queryDatasetVariable(Long datasetId, String valueType, long chapterId) {
        List<Long> ids = new ArrayList<>(8);
        // The ids come from the dataset's link rows in fidm_dataset_variable, and the filters
        // below narrow them further.
        QueryServiceHelper.query("fidm_dataset_variable", "variable", new QFilter("dataset", "=", datasetId).toArray())
                .forEach(row -> ids.add(row.getLong("variable")));
        QFilter filter = new QFilter("id", "in", ids);
        if (valueType != null) {
            filter.and(new QFilter("valuetype", "=", valueType));
        }
        // A chapter of 0 or less leaves the chapter unrestricted. A positive chapter, such as 7,
        // keeps the rows of chapter 0 and chapter 7.
        if (chapterId > 0) {
            filter.and(new QFilter("chapterid", "in", new Long[]{0L, chapterId}));
        }
        return BusinessDataServiceHelper.load("fidm_disc_variable", null, filter.toArray());
    }

    /**
     * The variables the dataset uses ("variableList": id, number, name, valuetype, defaultvalue, disc_dim) and
     * the short numbers of the dimensions it reads ("shortNumberList"). Without withGlobal only
     * the variables local to the chapter are kept.
     */
    public static Map<String, Object> getVarAndDimVars(long dmModelId, long datasetId, long chapterId, boolean withGlobal) {
        List<Map<String, Object>> variables = new ArrayList<>(8);
        for (DynamicObject var : queryDatasetVariable(datasetId, null, chapterId)) {
            // With chapter 7 and withGlobal false, a variable of chapter 0 is dropped and one of
            // chapter 7 is kept. With chapter 0, every variable is kept whatever withGlobal is.
            if (!withGlobal && chapterId > 0 && var.getLong("chapterid") != chapterId) {
                continue;
            }
            Map<String, Object> item = new HashMap<>(8);
            item.put("id", var.getLong("id"));
            item.put("number", var.getString("number"));
            item.put("name", var.getString("name"));
            item.put("valuetype", var.getString("valuetype"));
            item.put("defaultvalue", var.get("defaultvalue"));
            // A referenced dimension object is reduced to its primary key; any other value is
            // passed on as it is.
            item.put("disc_dim", var.get("disc_dim") instanceof DynamicObject ? ((DynamicObject) var.get("disc_dim")).getPkValue() : var.get("disc_dim"));
            variables.add(item);
        }
        List<String> shortNumbers = new ArrayList<>(8);
        // Lists the short number of every dimension the model's getDimList returns, in that order;
        // datasetId plays no part in this list.
        DmSingleF7ServiceHelper.getDimList(dmModelId).forEach(dim -> shortNumbers.add(String.valueOf(dim.get("shortNumber"))));
        Map<String, Object> result = new HashMap<>(4);
        result.put("variableList", variables);
        result.put("shortNumberList", shortNumbers);
        return result;
    }

    /**
     * Opens the preview of the dataset over the caller's page.
     */
    public static void openPreviewPage(AbstractFormPlugin plugin, long dmModelId, long datasetId) {
        FormShowParameter parameter = new FormShowParameter();
        // The preview form reads the two ids from the custom parameters "dmmodelid" and
        // "datasetid".
        parameter.setFormId("fidm_dataset_preview");
        parameter.setCustomParam("dmmodelid", dmModelId);
        parameter.setCustomParam("datasetid", datasetId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        plugin.getView().showForm(parameter);
    }
}
