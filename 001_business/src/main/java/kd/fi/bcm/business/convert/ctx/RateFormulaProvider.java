package kd.fi.bcm.business.convert.ctx;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.exchangeRate.ExchangeRateShareSceneHelper;
import kd.fi.bcm.business.formula.calculate.IExternalDataProvider;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;

/**
 * Values for rate formulas: the rate rows of each entity, and the row being computed, whose rate
 * columns a formula names by rate account (ClosingRate, AverageRate ...).
 */
public class RateFormulaProvider implements IExternalDataProvider {

    private final ICalContext ctx;
    private Map<Long, List<DynamicObject>> originData;
    private DynamicObject curobj;

    public RateFormulaProvider(ICalContext ctx) {
        this.ctx = ctx;
    }

    public Map<Long, List<DynamicObject>> getOriginData() {
        return originData;
    }

    public void setOriginData(Map<Long, List<DynamicObject>> originData) {
        this.originData = originData;
    }

    public void setCurobj(DynamicObject curobj) {
        this.curobj = curobj;
    }

    /** The rows of the entity being computed (context property orgId), or every row for 0. */
    public List<DynamicObject> getMainData() {
        // A null or 0 orgId means no single entity, so the rows of every entity are merged into a
        // new list.
        Long orgId = ctx.getProperty("orgId");
        if (orgId == null || orgId == 0L) {
            List<DynamicObject> all = new ArrayList<>();
            // setOriginData must have run first; a null map fails here.
            originData.values().forEach(all::addAll);
            return all;
        }
        // An entity without rows gets a new empty list, never null. Rows added to that list are
        // not kept in originData.
        return originData.getOrDefault(orgId, new ArrayList<>());
    }

    /** The reverse-rate row that takes its rates from the given row. */
    public DynamicObject getMutualObj(long id) {
        // The first row found in map iteration order wins. Null is returned when no row's fromid
        // equals id.
        for (List<DynamicObject> rows : originData.values()) {
            for (DynamicObject row : rows) {
                if (row.getLong("fromid") == id) {
                    return row;
                }
            }
        }
        return null;
    }

    public static int getPrecision(DynamicObject rate) {
        return rate.getInt("precision");
    }

    /**
     * Null when no row is current or the row lacks that rate column, so get and containsKey treat
     * both cases as absent.
     */
    private String column(String key) {
        String col = ExchangeRateShareSceneHelper.getRealRateNumber(key);
        return curobj != null && curobj.containsProperty(col) ? col : null;
    }

    @Override
    public Object get(String key) {
        String col = column(key);
        return col == null ? null : curobj.getBigDecimal(col);
    }

    @Override
    public boolean containsKey(String key) {
        return column(key) != null && Objects.nonNull(curobj);
    }
}
