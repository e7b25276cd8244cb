package kd.fi.bcm.formplugin.faranalysis.components;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.disclosure.dataconfig.DatasetServiceHelper;

/**
 * A module of the disclosure repository placed in an analysis: its properties become those of an
 * analysis item of the same type, reading the source model; placed in a chapter, the item gets its
 * own copy of the module's dataset.
 */
public class AbstractCompoments {

    private final long moduleId;
    private final String type;

    AbstractCompoments(long moduleId, String type) {
        this.moduleId = moduleId;
        this.type = type;
    }

    public String changeToAnalysisProporties(String moduleProperties, Long dmModelId, Long modelId, long chapterId) {
        // Null or empty properties are returned unchanged, with no type or moduleId added.
        if (moduleProperties == null || moduleProperties.isEmpty()) {
            return moduleProperties;
        }
        JSONObject item = JSON.parseObject(moduleProperties);
        // The type and moduleId overwrite whatever the module JSON carried under these keys.
        item.put("type", type);
        item.put("moduleId", moduleId);
        JSONObject dataset = item.getJSONObject("dataset");
        if (dataset != null) {
            dataset.put("dmModelId", dmModelId);
            dataset.put("modelId", modelId);
            long datasetId = LongUtil.toLong(dataset.get("id"));
            // A copy is made only inside a chapter and for an existing dataset; otherwise the item
            // keeps the module's dataset id.
            if (chapterId > 0 && datasetId > 0) {
                long[] copies = DatasetServiceHelper.copyChapterDataset(datasetId, chapterId);
                // With no copy returned, the id stays the module's.
                if (copies.length > 0) {
                    dataset.put("id", copies[0]);
                }
            }
        }
        return item.toJSONString();
    }
}
