package kd.fi.bcm.business.adjust.check;

import java.util.List;
import java.util.stream.Collectors;

import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.Pair;

/**
 * What an adjustment check or recomputation works on: the model (id, number), scenario, year and
 * period ids, and the model's dimensions.
 */
public class AdjustCheckContext {

    private Pair<Long, String> model;
    private long scene;
    private long year;
    private long period;
    private boolean noCheckDimCombineSet;
    private SchemeContext sctx;

    public Pair<Long, String> getModel() {
        return model;
    }

    public void setModel(Pair<Long, String> model) {
        this.model = model;
        // A new model may have other dimensions, so the cached scheme context is dropped and built
        // again on next use.
        this.sctx = null;
    }

    public long getScene() {
        return scene;
    }

    public void setScene(long scene) {
        this.scene = scene;
    }

    public long getYear() {
        return year;
    }

    public void setYear(long year) {
        this.year = year;
    }

    public long getPeriod() {
        return period;
    }

    public void setPeriod(long period) {
        this.period = period;
    }

    /** Skips the check of dimension member combinations. */
    public void setNoCheckDimCombineSet(boolean noCheckDimCombineSet) {
        this.noCheckDimCombineSet = noCheckDimCombineSet;
    }

    public SchemeContext getSctx() {
        // Built lazily from the model id, so the model must be set first.
        if (sctx == null) {
            sctx = new SchemeContext(model.p1);
        }
        return sctx;
    }

    /** The numbers of the model's dimensions, in their order. */
    public List<String> getDimKeys() {
        // Same order as the scheme context's dimensions.
        return getSctx().getDimensions().stream().map(Dimension::getNumber).collect(Collectors.toList());
    }
}
