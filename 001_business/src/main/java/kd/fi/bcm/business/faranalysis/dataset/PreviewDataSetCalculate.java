/*
 * Builds the preview variant of a dataset calculation. After the parent is set up from the dataset
 * id, the caller's dimension members replace matching entries in the inherited dimMembers map, and
 * numbers are not shown.
 */
package kd.fi.bcm.business.faranalysis.dataset;

import java.util.Map;

import kd.bos.orm.util.CollectionUtils;

/**
 * @description 预览数据集-dataset
 *
 */
public class PreviewDataSetCalculate extends DataSetCalculate {

    /**
     * @description dataSetId 数据集id, dims 预览时覆盖的维度成员
     */
    public PreviewDataSetCalculate(Long dataSetId, Map<String, String> dims) {
        super(dataSetId);
        buildParam(dims);
    }

    @Override
    protected boolean getShowNumber() {
       return false;
    }


    /**
     * @Description 构造参数VarParams
     */
    private void buildParam(Map<String, String> dims) {
        // When the inherited varParams are non-empty, dbHandler runs with chapterId before any
        // overrides are applied.
        if (!CollectionUtils.isEmpty(varParams)) {
            dbHandler(chapterId);
        }
        if (CollectionUtils.isEmpty(dimMembers) || CollectionUtils.isEmpty(dims)) {
            return;
        }
        // Only keys already in dimMembers are overwritten. For example, dims {A=x, Z=y} over
        // dimMembers {A=a} gives {A=x}, and Z is ignored.
        for (Map.Entry<String, String> entry : dims.entrySet()) {
            if(dimMembers.containsKey(entry.getKey())) {
                dimMembers.put(entry.getKey(),entry.getValue());
            }
        }
    }
}
