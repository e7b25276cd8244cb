/*
 * Gathers every value item from all of the context's result lists and takes the union of their
 * dimension keys. It saves them as one cell set on the money measure, with scenario, year, period
 * and org fixed from the context's p2 values and the model's p2 passed to the save. Items that
 * land on the same member tuple are summed before the single save call.
 */
package kd.fi.bcm.business.integrationnew.output;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.value.ValueItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;

/**
 * Writes the values into the model's cube at the run's scenario, year, period and org; values on
 * the same cell add up.
 */
public class OlapOutput implements IOutput {

    private final IIntegrateContext ctx;

    public OlapOutput(IIntegrateContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public void output() {
        List<ValueItem> items = new ArrayList<>(16);
        // An insertion-ordered set keeps one column order, so dimArray and each key array built
        // below line up position by position.
        Set<String> dims = new LinkedHashSet<>(16);
        for (ValueList list : ctx.getResult().values()) {
            for (ValueItem item : list.getValues()) {
                items.add(item);
                dims.addAll(item.getProperties().keySet());
            }
        }
        // With no items, no save call is made at all.
        if (items.isEmpty()) {
            return;
        }
        String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
        String[] dimArray = dims.toArray(new String[0]);
        SaveCommandInfo info = new SaveCommandInfo();
        info.setMeasures(new String[]{measure});
        info.addfixedDimension(new String[]{PresetConstant.SCENE_DIM, ctx.getScene().p2});
        info.addfixedDimension(new String[]{PresetConstant.FY_DIM, ctx.getFy().p2});
        info.addfixedDimension(new String[]{PresetConstant.PERIOD_DIM, ctx.getPeriod().p2});
        info.addfixedDimension(new String[]{PresetConstant.ENTITY_DIM, ctx.getOrg().p2});
        info.addDimensions(dimArray);
        CellSet cells = new CellSet(dimArray, new String[]{measure});
        cells.setFromQuery(false);
        for (ValueItem item : items) {
            // An item lacking one of the collected dimensions leaves null in that slot of its key.
            String[] key = new String[dimArray.length];
            for (int i = 0; i < dimArray.length; i++) {
                key[i] = item.getProperty(dimArray[i]);
            }
            Object old = cells.get(key);
            // If an earlier item already set this tuple, its BigDecimal is added to, so 5 and 3 on
            // one cell save as 8. Otherwise the item's amount is stored as it is.
            cells.set(key, measure, old instanceof BigDecimal ? ((BigDecimal) old).add(item.getValue()) : item.getValue());
        }
        OlapServiceHelper.saveData(info, cells, ctx.getModel().p2);
    }
}
