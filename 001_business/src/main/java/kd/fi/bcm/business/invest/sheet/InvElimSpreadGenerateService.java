/*
 * Collects the template ids of a unit's investment sheets, either from the sheets passed in or by
 * querying all of the unit's sheets for the period. It runs those ids through
 * InvElimGenerateService as template type 3, under the unit's consolidation scheme. Progress goes
 * to the observer at 10 and at 100, and an error message from the run is kept in errMsg. generate
 * returns the header count, the template ids used (empty when nothing was generated) and the run's
 * message.
 */
package kd.fi.bcm.business.invest.sheet;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.invest.elimination.InvElimGenerateService;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Generates the eliminations of the investment sheets (bcm_invlimsheetentity) of a merge unit:
 * the templates of the given sheets (all sheets of the unit when none are given) run as
 * sheet-type investment eliminations, limited to the specified processes when set.
 */
public class InvElimSpreadGenerateService {

    private final long modelId;
    private final long scenarioId;
    private final long fyId;
    private final long periodId;
    private final long unitId;
    /**
     * Null selects the query of every sheet of the unit; a non-null list, even an empty one, is
     * used as given, so an empty list generates nothing.
     */
    private final List<DynamicObject> sheets;
    private List<String> specifiedProcess;
    /**
     * The no-op default lets generate report progress without a null check.
     */
    private BiConsumer<String, Integer> observer = (desc, progress) -> { };
    /**
     * The LinkedHashSet keeps messages in the order they were added and drops duplicates; it is
     * never cleared, so repeated generate calls accumulate messages.
     */
    private final Set<String> errMsg = new LinkedHashSet<>();

    public InvElimSpreadGenerateService(long modelId, long scenarioId, long fyId, long periodId, long unitId) {
        this(modelId, scenarioId, fyId, periodId, unitId, null);
    }

    public InvElimSpreadGenerateService(long modelId, long scenarioId, long fyId, long periodId, long unitId, List<DynamicObject> sheets) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.fyId = fyId;
        this.periodId = periodId;
        this.unitId = unitId;
        this.sheets = sheets;
    }

    public void setSpecifiedProcess(List<String> process) {
        this.specifiedProcess = process;
    }

    /** Receives a description and a progress from 0 to 100. */
    public void setObserver(BiConsumer<String, Integer> observer) {
        this.observer = observer;
    }

    public Set<String> getErrMsg() {
        return errMsg;
    }

    /** p1: headers generated; p2: templates that generated; p3: the messages joined. */
    public Tuple<Integer, Set<Long>, String> generate() {
        Set<Long> templateIds = new HashSet<>();
        // The set removes duplicates: two sheets with the same template give one id.
        if (sheets != null) {
            sheets.forEach(s -> templateIds.add(s.getLong("template.id")));
        } else {
            QFBuilder qf = new QFBuilder("model", "=", modelId).add("scenario", "=", scenarioId).add("year", "=", fyId)
                    .add("period", "=", periodId).add("entity", "=", unitId);
            QueryServiceHelper.query("bcm_invlimsheetentity", "template.id", qf.toArray())
                    .forEach(s -> templateIds.add(s.getLong("template.id")));
        }
        if (templateIds.isEmpty()) {
            // Returns before any progress report or elimination run, with a null message.
            return Tuple.create(0, Collections.<Long>emptySet(), null);
        }
        observer.accept(ResManager.loadKDString("开始生成底稿分录", "InvElimSpreadGenerateService_0", "fi-bcm-business"), 10);
        InvElimGenerateService service = new InvElimGenerateService(modelId, scenarioId, fyId, periodId, unitId,
                OrgServiceHelper.getCslSchemeId(unitId), true, templateIds);
        // Set before service.generate() so that the run uses template type 3.
        service.setElimTemplateType(3);
        if (specifiedProcess != null) {
            service.setSpecifiedProcess(specifiedProcess);
        }
        Pair<Integer, String> result = service.generate();
        if (result.p2 != null) {
            errMsg.add(result.p2);
        }
        observer.accept(ResManager.loadKDString("底稿分录生成完成", "InvElimSpreadGenerateService_1", "fi-bcm-business"), 100);
        // A negative count from the run is treated as 0. Example: result.p1 = -1 gives count 0 and
        // an empty template set; result.p1 = 4 gives 4 and every collected id, including ids whose
        // templates produced nothing.
        int count = Math.max(result.p1, 0);
        return Tuple.create(count, count > 0 ? templateIds : Collections.<Long>emptySet(), result.p2);
    }
}
