/*
 * Each reader comes in two forms. The form without a flag delegates with true, so cached reads are
 * the default, and the form with a flag chooses between the data cache and a direct load. The
 * multi-value list read and the model read take no flag: the list is always loaded directly and
 * the model always comes from the cache.
 */
package kd.fi.bcm.business.disclosure;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads disclosure models and datasets: the dataset (fidm_dataset), its single-value definition
 * (fidm_dataset_single, by dataset), its multi-value rows (fidm_dataset_multivalue) and the model
 * (fidm_model). The reads without a cache flag, or with true, go through the data cache.
 */
public class DMDataReader {

    public static DynamicObject getDataSet(Long id) {
        // Defaults to the cached read.
        return getDataSet(id, true);
    }

    public static DynamicObject getDataSet(Long id, boolean fromCache) {
        return fromCache ? BusinessDataServiceHelper.loadSingleFromCache(id, "fidm_dataset") : BusinessDataServiceHelper.loadSingle(id, "fidm_dataset");
    }

    public static DynamicObject getSingleDS(Long datasetId) {
        return getSingleDS(datasetId, true);
    }

    public static DynamicObject getSingleDS(Long datasetId, boolean fromCache) {
        // The single-value definition is found by its dataset, not by its own id.
        QFilter[] filter = {new QFilter("dataset", "=", datasetId)};
        if (fromCache) {
            return BusinessDataServiceHelper.loadSingleFromCache("fidm_dataset_single", filter);
        }
        // The direct load takes an explicit field list, so every field of the entity's metadata is
        // joined with commas to load the whole row.
        String fields = String.join(",", EntityMetadataCache.getDataEntityType("fidm_dataset_single").getAllFields().keySet());
        return BusinessDataServiceHelper.loadSingle("fidm_dataset_single", fields, filter);
    }

    public static DynamicObject getMultiDataSetValue(Long id, boolean fromCache) {
        return fromCache ? BusinessDataServiceHelper.loadSingleFromCache(id, "fidm_dataset_multivalue")
                : BusinessDataServiceHelper.loadSingle(id, "fidm_dataset_multivalue");
    }

    public static List<DynamicObject> getMultiDataSetValues(QFilter[] filters) {
        // Loads a fixed set of fields, including the dataset id and name through the single-value
        // link. The list is backed by the loaded array, so it cannot grow or shrink.
        return Arrays.asList(BusinessDataServiceHelper.load("fidm_dataset_multivalue", "id,number,formulatype,formulatext,single,single.dataset.id,single.dataset.name,dataset", filters));
    }

    public static DynamicObject getModel(Long id) {
        // Always served through the data cache; there is no direct-load variant.
        return BusinessDataServiceHelper.loadSingleFromCache(id, "fidm_model");
    }
}
