/*
 * Holds the report template ids of one model, organization, scenario, year, period and currency,
 * sorted into six lists by edit state. Callers fill the lists through the getters, which hand out
 * the live lists, and the aggregate methods then combine or prune them. The unweave list is
 * handled apart: getExitRecordTemplates and both filter methods skip it, while getAllTemplates,
 * getAllReportCount and isAllCommit include it.
 */
package kd.fi.bcm.business.template.model;

import java.util.ArrayList;
import java.util.List;

public class ReportEditStatus {
    private long modelId;
    private long orgId;
    private long scenarioId;

    private long yearId;

    private long periodId;

    private long currencyId;

    /**
     * Each list is mutable and returned as is, so callers add ids with a getter followed by add.
     */
    private List<Long> unweaveTemplates = new ArrayList<>(16);
    private List<Long> weavingTemplates = new ArrayList<>(16);
    private List<Long> completeTemplates = new ArrayList<>(16);
    private List<Long> commitTemplates = new ArrayList<>(16);
    private List<Long> backTemplates = new ArrayList<>(16);
    private List<Long> backapplyTemplates = new ArrayList<>(16);

    public ReportEditStatus(long modelId, long orgId, long scenarioId, long yearId, long periodId, long currencyId) {
        this.modelId = modelId;
        this.orgId = orgId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
        this.currencyId = currencyId;
    }


    public long getModelId() {
        return modelId;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getScenarioId() {
        return scenarioId;
    }

    public long getYearId() {
        return yearId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public List<Long> getUnweaveTemplates() {
        return unweaveTemplates;
    }

    public List<Long> getWeavingTemplates() {
        return weavingTemplates;
    }

    public List<Long> getCompleteTemplates() {
        return completeTemplates;
    }

    public List<Long> getCommitTemplates() {
        return commitTemplates;
    }

    public List<Long> getBackTemplates() {
        return backTemplates;
    }

    public List<Long> getBackapplyTemplates() {
        return backapplyTemplates;
    }

    public int getAllReportCount() {
        return getUnweaveTemplates().size() + getWeavingTemplates().size() + getCompleteTemplates().size()
                + getCommitTemplates().size() + getBackTemplates().size() + getBackapplyTemplates().size();
    }

    /**
     * Concatenates the lists in a fixed order (unweave, weaving, complete, commit, back,
     * backapply) and keeps ids that appear in more than one list, so its size always equals
     * getAllReportCount.
     */
    public List<Long> getAllTemplates() {
        List<Long> ids = new ArrayList<>(16);
        ids.addAll(getUnweaveTemplates());
        ids.addAll(getWeavingTemplates());
        ids.addAll(getCompleteTemplates());
        ids.addAll(getCommitTemplates());
        ids.addAll(getBackTemplates());
        ids.addAll(getBackapplyTemplates());
        return ids;
    }

    /**
     * Same result as getAllTemplates but without the unweave list.
     */
    public List<Long> getExitRecordTemplates() {
        List<Long> ids = new ArrayList<>(16);
        ids.addAll(getWeavingTemplates());
        ids.addAll(getCompleteTemplates());
        ids.addAll(getCommitTemplates());
        ids.addAll(getBackTemplates());
        ids.addAll(getBackapplyTemplates());
        return ids;
    }

    public void filterTemplates(List<Long> ids) {
        // removeAll drops every occurrence of each given id from the five lists; the unweave list
        // keeps them.
        getWeavingTemplates().removeAll(ids);
        getCompleteTemplates().removeAll(ids);
        getCommitTemplates().removeAll(ids);
        getBackTemplates().removeAll(ids);
        getBackapplyTemplates().removeAll(ids);
    }

    public void filterTemplate(long id) {
        // Removes only the first equal element from each of the five lists, unlike
        // filterTemplates, which removes every copy; the unweave list is left untouched.
        getWeavingTemplates().remove(Long.valueOf(id));
        getCompleteTemplates().remove(Long.valueOf(id));
        getCommitTemplates().remove(Long.valueOf(id));
        getBackTemplates().remove(Long.valueOf(id));
        getBackapplyTemplates().remove(Long.valueOf(id));
    }


    public boolean isAllCommit() {
        // Returns true when every template sits in the commit list, or when all six lists are
        // empty; the commit list is the only one not checked.
        return getUnweaveTemplates().isEmpty()
                && getWeavingTemplates().isEmpty() && getCompleteTemplates().isEmpty()
                && getBackTemplates().isEmpty() && getBackapplyTemplates().isEmpty();
    }
}
