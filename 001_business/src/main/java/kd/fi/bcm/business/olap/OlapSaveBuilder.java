/*
 * Collects the parts of one cube save and sends them in doSave. Fixed dimensions go into the
 * SaveCommandInfo as each is added. Cross dimensions, measures, cells and source are only stored,
 * and are applied when doSave runs. doSave therefore needs crossDimensions, measures and cells set
 * beforehand, and the call's VerifyResult is passed back unchanged.
 */
package kd.fi.bcm.business.olap;

import java.util.List;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.fi.bcm.business.olap.verify.VerifyResult;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.util.OlapCommandUtil;

/**
 * Collects a save to a cube: fixed members, the cross dimensions and measures of the cells, the
 * cells, and the source the data is marked with.
 */
public class OlapSaveBuilder {

    private final String cube;
    private final SaveCommandInfo info = new SaveCommandInfo();
    private String[] crossDimensions;
    private String[] measures;
    private List<Pair<String[], Object>> cells;
    private OlapSourceEnum sourceEnum;
    /**
     * Defaults to true and is passed to OlapServiceHelper.saveData as given.
     */
    private boolean needMonitorDataStatus = true;

    public OlapSaveBuilder(String cube) {
        this.cube = cube;
    }

    public void addFixedDimension(String dimension, String member) {
        info.addfixedDimension(new String[]{dimension, member});
    }

    public void setCrossDimensions(String[] crossDimensions) {
        this.crossDimensions = crossDimensions;
    }

    public void setMeasures(String[] measures) {
        this.measures = measures;
    }

    /** Cells as (members of the cross dimensions, value of the first measure). */
    public void setCellSet(List<Pair<String[], Object>> cells) {
        this.cells = cells;
    }

    public void setSourceEnum(OlapSourceEnum sourceEnum) {
        this.sourceEnum = sourceEnum;
    }

    public void setNeedMonitorDataStatus(boolean needMonitorDataStatus) {
        this.needMonitorDataStatus = needMonitorDataStatus;
    }

    public VerifyResult doSave() {
        info.setMeasures(measures);
        info.addDimensions(crossDimensions);
        CellSet cellSet = new CellSet(crossDimensions, measures);
        cellSet.setFromQuery(false);
        // p1 must list members in the order of crossDimensions. Each value is written under
        // measures[0] only, so any further measures get no cell values from this builder.
        cells.forEach(p -> cellSet.set(p.p1, measures[0], p.p2));
        // The source measure is added only when a source was set; otherwise the save carries none.
        if (sourceEnum != null) {
            OlapCommandUtil.addSourceMeasure(cube, info, sourceEnum);
        }
        return OlapServiceHelper.saveData(info, cellSet, cube, needMonitorDataStatus);
    }
}
