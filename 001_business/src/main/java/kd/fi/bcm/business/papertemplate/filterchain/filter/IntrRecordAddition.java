/*
 * Adds template ids to the chain's working set instead of narrowing it. It queries
 * bcm_intrreportentity records for the chain's model and this filter's scenario and puts each
 * record's papertemplate id into the incoming set. The template, year, period and entity
 * conditions are added only when their sets are non-empty, so an empty or null set puts no limit
 * on that field. Because isAddFilter returns true, PaperTmplChainFilter runs this filter even when
 * the working set is empty.
 */
package kd.fi.bcm.business.papertemplate.filterchain.filter;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.papertemplate.filterchain.AbstractPaperFilter;
import kd.fi.bcm.business.papertemplate.filterchain.PaperFilterParam;
import kd.fi.bcm.common.util.QFBuilder;

public class IntrRecordAddition extends AbstractPaperFilter {

    /** 原始模板id */
    private Set<Long> originTmplIds;
    /** 限定实体id */
    private Set<Long> orgIds;
    /** 场景 */
    private Long sceneId;
    /** 年 */
    private Set<Long> yearIds;
    /** 期间 */
    private Set<Long> periodIds;

    /**
     * @param orgIds 可能为空
     */
    public IntrRecordAddition(Set<Long> originTmplIds, Set<Long> orgIds, Long sceneId, Set<Long> yearIds, Set<Long> periodIds) {
        // The template ids are copied into a new set, while the org, year and period sets are kept
        // as the caller passed them.
        if(originTmplIds != null){
            this.originTmplIds = new HashSet<>(originTmplIds);
        }
        this.orgIds = orgIds;
        this.sceneId = sceneId;
        this.yearIds = yearIds;
        this.periodIds = periodIds;
    }

    public IntrRecordAddition(Set<Long> originTmplIds, Set<Long> orgIds, Long sceneId, Long yearId, Long periodId) {
        if(originTmplIds != null){
            this.originTmplIds = new HashSet<>(originTmplIds);
        }
        this.orgIds = orgIds;
        this.sceneId = sceneId;
        // Each single id is wrapped in a one-element set; a null id still gives a non-empty set
        // holding null, so the year and period conditions are still added.
        this.yearIds = Sets.newHashSet(yearId);
        this.periodIds = Sets.newHashSet(periodId);
    }

    /**
     * This form leaves the org, year and period sets null, so the query is limited only by model,
     * scenario and, if given, templates.
     */
    public IntrRecordAddition(Set<Long> originTmplIds, Long sceneId) {
        if(originTmplIds != null){
            this.originTmplIds = new HashSet<>(originTmplIds);
        }
        this.sceneId = sceneId;
    }



    @Override
    public boolean isAddFilter() {
        return true;
    }

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public Long getSceneId() {
        return sceneId;
    }

    public Set<Long> getYearIds() {
        return yearIds;
    }

    public Set<Long> getPeriodIds() {
        return periodIds;
    }

    public Set<Long> getOriginTmplIds() {
        return originTmplIds;
    }

    @Override
    public Set<Long> doFilter(Set<Long> tmplIds) {
        PaperFilterParam commonParam = getCommonParam();
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", commonParam.getModelId());
        // The scenario condition is added unconditionally, unlike the four set conditions below.
        qf.add("scenario", "=", getSceneId());
        if(!CollectionUtils.isEmpty(getOriginTmplIds())){
            qf.add("papertemplate", "in", getOriginTmplIds());
        }
        if(!CollectionUtils.isEmpty(getYearIds())){
            qf.add("year", "in", getYearIds());
        }
        if(!CollectionUtils.isEmpty(getPeriodIds())){
            qf.add("period", "in", getPeriodIds());
        }
        if(!CollectionUtils.isEmpty(getOrgIds())){
            qf.add("entity", "in", getOrgIds());
        }
        // Only the papertemplate column is read from the result; the id and entity columns are
        // fetched but not used here.
        DynamicObjectCollection reports = QueryServiceHelper.query("bcm_intrreportentity", "id, entity, papertemplate", qf.toArray());
        for (DynamicObject dyn : reports) {
            // Ids go into the caller's set, which must be non-null and mutable. Example: input {1}
            // plus records with templates 2, 2 and 3 gives {1, 2, 3}, since duplicates collapse.
            tmplIds.add(dyn.getLong("papertemplate"));
        }
        return tmplIds;
    }

}
