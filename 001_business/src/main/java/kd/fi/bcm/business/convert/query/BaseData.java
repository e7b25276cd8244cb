/*
 * Immutable key of model, scenario, year and period, each held as a number with its id. The public
 * constructors accept ids, id/number pairs, SimpleItems or tree nodes and look up the model number
 * through MemberReader; the id-only form also looks up the three members. getPreBaseData derives
 * the key of the period before. Equality and hash cover all four parts, so instances work as map
 * keys.
 */
package kd.fi.bcm.business.convert.query;

import java.util.Objects;

import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.PeriodUtils;

/**
 * Model, scenario, year and period that exchange rates are read for.
 */
public class BaseData {

    /**
     * Shared placeholder that RateSchema.EMPTY_RATE_SCHEMA is built on. Because equals compares
     * values, any BaseData with the same four parts also equals it.
     */
    public static final BaseData EMPTY_BASEDATA = new BaseData(SimpleVo.newOne("", 0L), SimpleVo.newOne("", 0L), SimpleVo.newOne("", 0L), SimpleVo.newOne("", 0L));

    private final SimpleVo model;
    private final SimpleVo scene;
    private final SimpleVo year;
    private final SimpleVo period;

    private BaseData(SimpleVo model, SimpleVo scene, SimpleVo year, SimpleVo period) {
        this.model = model;
        this.scene = scene;
        this.year = year;
        this.period = period;
    }

    public BaseData(Long modelId, Pair<Long, String> scene, Pair<Long, String> year, Pair<Long, String> period) {
        // In each Pair, p1 is the id and p2 the number. SimpleVo.newOne takes (number, id), hence
        // the swapped order.
        this(SimpleVo.newOne(MemberReader.findModelNumberById(modelId), modelId), SimpleVo.newOne(scene.p2, scene.p1),
                SimpleVo.newOne(year.p2, year.p1), SimpleVo.newOne(period.p2, period.p1));
    }

    /** By member ids, their numbers looked up in the model. */
    public BaseData(Long modelId, Long sceneId, Long yearId, Long periodId) {
        // Each find...ById result is passed straight to the Pair constructor, which reads p1 as
        // the id and p2 as the number.
        this(modelId, MemberReader.findScenaMemberById(modelId, sceneId), MemberReader.findFyMemberById(modelId, yearId),
                MemberReader.findPeriodMemberById(modelId, periodId));
    }

    public BaseData(Long modelId, SimpleItem scene, SimpleItem year, SimpleItem period) {
        // Reads the public number and id fields of each SimpleItem directly.
        this(SimpleVo.newOne(MemberReader.findModelNumberById(modelId), modelId), SimpleVo.newOne(scene.number, scene.id),
                SimpleVo.newOne(year.number, year.id), SimpleVo.newOne(period.number, period.id));
    }

    public BaseData(Long modelId, IDNumberTreeNode scene, IDNumberTreeNode year, IDNumberTreeNode period) {
        this(SimpleVo.newOne(MemberReader.findModelNumberById(modelId), modelId), SimpleVo.newOne(scene), SimpleVo.newOne(year), SimpleVo.newOne(period));
    }

    public SimpleVo getModel() {
        return model;
    }

    /** The model number. */
    public String getCube() {
        return model.number;
    }

    public SimpleVo getScene() {
        return scene;
    }

    public SimpleVo getYear() {
        return year;
    }

    public SimpleVo getPeriod() {
        return period;
    }

    /** The same scenario in the period before (the last period of the year before for the first). */
    public BaseData getPreBaseData() {
        // yp holds [year number, period number] of the preceding period. For the first period of a
        // year, the documented case, that is the year before and its last period. Model and
        // scenario carry over unchanged.
        String[] yp = PeriodUtils.getLastPeriodIncludeYear(model.number, year.number, period.number, true);
        // The year and period ids are looked up again by number in the model, because yp carries
        // numbers only.
        return new BaseData(model, scene, SimpleVo.newOne(yp[0], MemberReader.findFyMemberByNum(model.number, yp[0]).getId()),
                SimpleVo.newOne(yp[1], MemberReader.findPeriodMemberByNum(model.number, yp[1]).getId()));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BaseData)) {
            return false;
        }
        BaseData b = (BaseData) o;
        // Compares all four parts null-safely, each through SimpleVo's number-and-id equality.
        return Objects.equals(model, b.model) && Objects.equals(scene, b.scene) && Objects.equals(year, b.year) && Objects.equals(period, b.period);
    }

    @Override
    public int hashCode() {
        return Objects.hash(model, scene, year, period);
    }

    @Override
    public String toString() {
        // Numbers only, joined by "|", e.g. "M1|S1|Y1|P1"; ids are left out, so two unequal keys
        // can print the same.
        return model.number + "|" + scene.number + "|" + year.number + "|" + period.number;
    }
}
