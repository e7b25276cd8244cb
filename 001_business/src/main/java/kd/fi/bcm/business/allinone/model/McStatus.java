package kd.fi.bcm.business.allinone.model;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;

/**
 * The merge state of an organization, read from its status rows (bcm_mergecontrolstatus): the EC
 * row gives the flow, archive and calculation state, the PC row the flow and conversion state in
 * the parent currency. A missing row counts as in process, not archived and not calculated.
 */
public class McStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Flow flow;
    private final Flow pcFlow;
    private final Archive archive;
    private final Calc calculate;
    private final Calc convert;

    /**
     * Either row may be null. Each missing field then reads as "", which gives the states the
     * class comment names.
     */
    public McStatus(DynamicObject ecData, DynamicObject pcData) {
        this.flow = new Flow(value(ecData, "flowstatus"));
        this.pcFlow = new Flow(value(pcData, "flowstatus"));
        this.archive = new Archive(value(ecData, "archivestatus"));
        // Calculation comes from the EC row; conversion comes from the calculatestatus of the PC
        // row.
        this.calculate = new Calc(value(ecData, "calculatestatus"));
        this.convert = new Calc(value(pcData, "calculatestatus"));
    }

    public static McStatus getMcStatus(long modelId, long orgId, long scenarioId, long yearId, long periodId) {
        // The batch call covers every given organization, so get(orgId) finds the entry even when
        // the organization has no status rows.
        return batchGetMcStatus(modelId, Collections.singleton(orgId), scenarioId, yearId, periodId).get(orgId);
    }

    /** The state of every given organization, also of those without status rows. */
    public static Map<Long, McStatus> batchGetMcStatus(long modelId, Collection<Long> orgIds, Long scenarioId,
            Long yearId, Long periodId) {
        return MergeStatusService.getInstance().batchGetMcStatus(modelId, scenarioId, yearId, periodId, orgIds, null);
    }

    public Flow getFlow() {
        return flow;
    }

    public Flow getPcFlow() {
        return pcFlow;
    }

    public Archive getArchive() {
        return archive;
    }

    public Calc getCalculate() {
        return calculate;
    }

    public Calc getConvert() {
        return convert;
    }

    private static String value(DynamicObject data, String field) {
        String v = data == null ? null : data.getString(field);
        // Null becomes "", so the checks below never see null. A missing Flow value reads as not
        // submitted.
        return v == null ? "" : v;
    }

    /** Flow state: blank or "A" is in process, any other value submitted. */
    public static class Flow implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String value;

        Flow(String value) {
            this.value = value;
        }

        public boolean isSubmit() {
            // Both "" and "A" give false, any other value true.
            return !value.isEmpty() && !"A".equals(value);
        }

        /** Work on the data is still allowed while the flow is in process. */
        public boolean isNeeded() {
            return !isSubmit();
        }
    }

    /** Archive state: "1" is archived. */
    public static class Archive implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String value;

        Archive(String value) {
            this.value = value;
        }

        public boolean isArchive() {
            return "1".equals(value);
        }
    }

    /** Calculation or conversion state: "C" done, "E" failed, "Z" running, anything else not done. */
    public static class Calc implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String value;

        Calc(String value) {
            this.value = value;
        }

        public boolean isSuccess() {
            // "E" and "Z" are not success, so a failed or a running calculation both count as
            // still needed.
            return "C".equals(value);
        }

        public boolean isNeeded() {
            return !isSuccess();
        }
    }
}
