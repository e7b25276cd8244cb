package kd.fi.bcm.business.faranalysis.dataset;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.disclosure.DMDataReader;
import kd.fi.bcm.business.disclosure.DataSetService;
import kd.fi.bcm.business.disclosure.DatasetServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Computes a dataset with the members and variable values a caller settles: subclasses fill
 * {@link #dimMembers} (by dimension short number) and {@link #varParams} (by variable number),
 * which start with the dataset's model dimensions and variables.
 */
public abstract class DataSetCalculate {

    protected final Long dataSetId;
    protected final DynamicObject ds;
    /**
     * Null unless a subclass sets it; passed to the query as it is.
     */
    protected Long chapterId;
    protected final Map<String, Object> varParams = new LinkedHashMap<>();
    /**
     * Each model dimension starts as null, which calculate leaves out, so only members a subclass
     * sets reach the query.
     */
    protected final Map<String, Object> dimMembers = new LinkedHashMap<>();

    protected DataSetCalculate(Long dataSetId) {
        this.dataSetId = dataSetId;
        this.ds = DMDataReader.getDataSet(dataSetId);
        long discModel = ds.getLong("discmodel");
        varParams.putAll(new DatasetServiceHelper().queryDatasetsVariable(discModel));
        DynamicObject single = DMDataReader.getSingleDS(dataSetId);
        // the source model, or the one the disclosure model is built on
        long source = single == null ? 0L : single.getLong("datasrcid");
        if (single != null && source == 0L && DMDataReader.getModel(discModel) != null) {
            source = DMDataReader.getModel(discModel).getLong("model.id");
        }
        if (source != 0L) {
            MemberReader.getDimensionShortNumber2NumberMap(MemberReader.findModelNumberById(source)).keySet().forEach(sn -> dimMembers.put(sn, null));
        }
    }

    /** Takes the variable values saved for a chapter (fidm_disc_variable of the chapter). */
    protected void dbHandler(Long chapterId) {
        for (DynamicObject v : QueryServiceHelper.query("fidm_disc_variable", "number,defaultvalue",
                new QFilter[]{new QFilter("model", "=", ds.getLong("discmodel")).and("chapterid", "=", chapterId)})) {
            // Only variables the model already defines take the chapter's saved value; other
            // numbers are ignored.
            if (varParams.containsKey(v.getString("number"))) {
                varParams.put(v.getString("number"), v.get("defaultvalue"));
            }
        }
    }

    /** Whether members show as numbers (otherwise names). */
    protected boolean getShowNumber() {
        return true;
    }

    public Object calculate() {
        // Works on copies, so calculate can run again without changing the settled values.
        Map<String, Object> params = new HashMap<>(varParams);
        Map<String, String> dims = new HashMap<>(dimMembers.size());
        dimMembers.forEach((k, v) -> {
            if (v != null) {
                dims.put(k, v.toString());
                // A set member goes into dims as text and into params under its short number,
                // overriding any variable with that number.
                params.put(k, v);
            }
        });
        // getShowNumber drives two flags in opposite senses: names are requested exactly when
        // numbers are not shown.
        return new DataSetService().getDataByDataSet(dataSetId, params, !getShowNumber(), dims, getShowNumber(), chapterId);
    }
}
