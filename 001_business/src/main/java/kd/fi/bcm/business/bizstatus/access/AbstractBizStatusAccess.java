package kd.fi.bcm.business.bizstatus.access;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.StatusResult;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * One kind of status check over the cells of a query: the data common to all cells is prepared
 * first (a preparation may find every cell has the status and stop), then each combination of
 * the fixed and crossing members is checked; the combinations that have the status are returned by
 * their "|"-joined members.
 */
public abstract class AbstractBizStatusAccess {

    protected final BizStatusContext _ctx;
    private boolean preDataStopped;

    protected AbstractBizStatusAccess(BizStatusContext ctx) {
        this._ctx = ctx;
    }

    public Map<String, StatusResult> queryStatus() {
        // Runs first so stopPreData can mark every cell before any single check.
        doPrePareData();
        Map<String, StatusResult> result = new LinkedHashMap<>();
        List<String> dims = _ctx.getQueryCommandInfo().getCrossDimensions();
        List<List<String>> combs = _ctx.getQueryCommandInfo().getCrossMembers();
        // With no combinations, the fixed members alone form one cell.
        if (combs.isEmpty()) {
            check(getFixDimension(), result);
        }
        for (List<String> members : combs) {
            // A fresh copy each time, so crossing members never leak into the next cell.
            Map<String, String> comb = getFixDimension();
            // Only the first min(dims, members) pairs are used; extra ones are ignored.
            for (int i = 0; i < dims.size() && i < members.size(); i++) {
                comb.put(dims.get(i), members.get(i));
            }
            check(comb, result);
        }
        return result;
    }

    private void check(Map<String, String> comb, Map<String, StatusResult> result) {
        if (preDataStopped || doCheckSingle(comb)) {
            // The key is the values in map order, fixed dimensions first: fix {Scenario=S1} with
            // Entity=E01 gives "S1|E01". A crossing dimension that is already fixed keeps its
            // place.
            result.put(String.join("|", comb.values()), new StatusResult(getStatusCode()));
        }
    }

    /** Prepares what every cell shares. */
    protected abstract void doPrePareData();

    /** Whether the cell combination has this status. */
    protected abstract boolean doCheckSingle(Map<String, String> comb);

    public abstract int getStatusCode();

    /** The preparation settled the result for every cell. */
    protected void stopPreData() {
        preDataStopped = true;
    }


    /** A copy of the members fixed for every cell. */
    protected Map<String, String> getFixDimension() {
        return new LinkedHashMap<>(_ctx.getQueryCommandInfo().getFixDimensions());
    }

    protected long getModelId() {
        return MemberReader.findModelIdByNum(_ctx.getQueryCommandInfo().getModelNumber());
    }

    protected IDNumberTreeNode getMember(String dim, String number) {
        return MemberReader.findMemberByNumber(_ctx.getQueryCommandInfo().getModelNumber(), dim, number);
    }

    protected IDNumberTreeNode findNodeById(String dim, long id) {
        return MemberReader.findMemberById(getModelId(), MemberReader.getEntityNumberByDim(_ctx.getQueryCommandInfo().getModelNumber(), dim), id);
    }
}
